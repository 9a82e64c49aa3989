/*
 * Shows favourite companies as cards inflated from item_company, each with a logo, a title, a
 * favourite marker and a type label. A tap on the rlFav area goes to onFavoriteClick and any other
 * tap on the card goes to onClick. A long press goes to onLongClick. All three use one
 * onItemClickListener and pass the adapter position.
 */
package today.hotsale.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import today.hotsale.app.R;
import today.hotsale.app.entities.Company;

public class FavoriteCompaniesArrayAdapter extends RecyclerView.Adapter<FavoriteCompaniesArrayAdapter.CompanyViewHolder>{

    /**
     * Must be non-null, since getItemCount and onBindViewHolder use it without a check. It is kept
     * by reference, so the owner notifies the adapter after editing it.
     */
    private final List<Company> mItems;
    private final Context mContext;
    private Activity mActivity;

    private ClickInterfaces.onItemClickListener clickListener;

    public void setClickListener(ClickInterfaces.onItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public FavoriteCompaniesArrayAdapter(Activity mActivity, ArrayList<Company> items, Context context) {
        this.mContext = context;
        this.mItems = items;
        this.mActivity = mActivity;
    }

    @Override
    public CompanyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with mContext rather than the parent's context, and attachToRoot is false so
        // RecyclerView attaches the card itself.
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_company, parent, false);
        return new CompanyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CompanyViewHolder holder, int position) {
        Company item = mItems.get(position);

        // Set on every bind, so the marker shows on each row, including recycled ones.
        holder.txtFavorite.setVisibility(View.VISIBLE);

        Picasso.with(mContext)
                .load(item.getLogo())
                .error(R.mipmap.no_image)
                .placeholder(R.mipmap.loading)
                .into(holder.image);

        holder.title.setText(item.getTitle());

        // Only type 1 shows the label. GONE removes its space, so cards of other types lay out as
        // if the label were absent.
        if (item.getType() == 1) {
            holder.txtType.setVisibility(View.VISIBLE);
        } else {
            holder.txtType.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class CompanyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        private final ImageView image;
        public final TextView title;
        public CardView listLayout;
        public TextView txtType, txtFavorite;
        public RelativeLayout rlFav;

        public CompanyViewHolder(View view){
            super(view);

            image = (ImageView) view.findViewById(R.id.imageView);
            title = (TextView) view.findViewById(R.id.title);
            listLayout = (CardView) itemView.findViewById(R.id.list_layout);

            txtFavorite = (TextView) itemView.findViewById(R.id.txtFavorite);
            txtType = (TextView) itemView.findViewById(R.id.txtType);

            rlFav = (RelativeLayout) itemView.findViewById(R.id.rlFav);
            // A tap on rlFav is consumed there and does not also reach the card's own listener.
            rlFav.setOnClickListener(this);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Both branches skip the call when no listener is set; the position may be NO_POSITION
            // (-1) during a pending update.
            if(v.getId() == R.id.rlFav){
                if (clickListener != null) {
                    clickListener.onFavoriteClick(v, getAdapterPosition());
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

            // Returning true consumes the long press, so no click follows it, even when no
            // listener is set.
            return true;
        }
    }
}
