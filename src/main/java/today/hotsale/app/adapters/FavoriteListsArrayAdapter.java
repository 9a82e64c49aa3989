/*
 * Lists FavoriteList entries as rows inflated from favlist_item, each with a title, a sales count
 * and a sales price. A tap on the rlFav area calls onMenuClick, any other tap calls onClick, and a
 * long press calls onLongClick. Each call goes through the shared onItemClickListener with the
 * adapter position.
 */
package today.hotsale.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import today.hotsale.app.R;
import today.hotsale.app.entities.FavoriteList;

public class FavoriteListsArrayAdapter extends RecyclerView.Adapter<FavoriteListsArrayAdapter.FavoriteListViewHolder>{

    /**
     * Must be non-null, because getItemCount and onBindViewHolder read it directly. It is kept by
     * reference, so edits need an adapter notification.
     */
    private final List<FavoriteList> mItems;
    private final Context mContext;
    private Activity mActivity;

    private ClickInterfaces.onItemClickListener clickListener;

    public void setClickListener(ClickInterfaces.onItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public FavoriteListsArrayAdapter(Activity mActivity, ArrayList<FavoriteList> items, Context context) {
        this.mContext = context;
        this.mItems = items;
        this.mActivity = mActivity;
    }

    @Override
    public FavoriteListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.favlist_item, parent, false);
        return new FavoriteListViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FavoriteListViewHolder holder, int position) {
        FavoriteList favoriteList = mItems.get(position);


        holder.title.setText(favoriteList.getTitle());


        // String.valueOf writes the plain value: if the price is a float such as 1234.5, it shows
        // as "1234.5" with no grouping or currency.
        holder.salesCount.setText(String.valueOf(favoriteList.getSalesCount()));
        holder.salesPrice.setText(String.valueOf(favoriteList.getSalesPrice()));

    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class FavoriteListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        public final TextView title, salesCount, salesPrice;
        public final RelativeLayout rlFav;

        public FavoriteListViewHolder(View view){
            super(view);

            title = (TextView) view.findViewById(R.id.title);

            salesCount = (TextView) itemView.findViewById(R.id.txtSalesCount);
            salesPrice = (TextView) itemView.findViewById(R.id.txtSalesPrice);

            rlFav = (RelativeLayout) itemView.findViewById(R.id.rlFav);
            // A tap on rlFav is handled there and opens the menu callback, not the row callback.
            rlFav.setOnClickListener(this);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With no listener set, neither branch does anything. The position passed may be
            // NO_POSITION (-1) while an update is pending.
            if(v.getId() == R.id.rlFav){
                if (clickListener != null) {
                    clickListener.onMenuClick(v, getAdapterPosition());
                }
            }else{
                if (clickListener != null){
                    clickListener.onClick(v, getAdapterPosition());
                }
            }

        }

        @Override
        public boolean onLongClick(View v) {
            if (clickListener != null)
                clickListener.onLongClick(v, getAdapterPosition());

            // Returning true consumes the long press, so a click does not also fire afterwards.
            return true;
        }
    }
}
