/*
 * Binds a list of special offers to card views for a RecyclerView. Each card shows the offer's
 * normal-size picture, loaded by Picasso with loading and fallback images, plus its company title
 * and description. Each view holder listens for taps on its card and reports the adapter position
 * to a listener set from outside, which may be absent.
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
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import today.hotsale.app.R;
import today.hotsale.app.entities.Specialoffer;

/**
 * Shows special offers as cards from item_specialoffer: picture, company and description. A tap
 * on a card goes to the click listener with the card's position in the list.
 */
public class SpecialoffersArrayAdapter extends RecyclerView.Adapter<SpecialoffersArrayAdapter.SpecialofferViewHolder> {

    private final List<Specialoffer> mItems;
    private final Context mContext;

    /**
     * Read when the tap happens, so a listener set after the cards were bound still receives their
     * taps.
     */
    private ClickInterfaces.ItemClickListener clickListener;

    public void setClickListener(ClickInterfaces.ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The items list must not be null, as getItemCount does not check it.
     */
    public SpecialoffersArrayAdapter(Activity activity, Context context, ArrayList<Specialoffer> items) {
        this.mContext = context;
        // The list is held, not copied; changes to it show only after the caller notifies the
        // adapter.
        this.mItems = items;
    }

    @Override
    public SpecialofferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent so the card gets its layout params, but not attached, since
        // RecyclerView adds it itself.
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_specialoffer, parent, false);
        return new SpecialofferViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SpecialofferViewHolder holder, int position) {
        Specialoffer item = mItems.get(position);

        // A recycled holder reuses its ImageView; Picasso drops any earlier load aimed at the same
        // view, so a fast scroll does not leave another row's picture.
        Picasso.with(mContext)
                .load(item.getPicNormal())
                .error(R.mipmap.no_image)
                .placeholder(R.mipmap.loading)
                .into(holder.image);

        holder.title.setText(item.getCompanyTitle());
        holder.description.setText(item.getDescription());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class SpecialofferViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView image;
        public final TextView title;
        public final TextView description;
        public CardView listLayout;

        public SpecialofferViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.imageView);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.txtDescription);
            listLayout = (CardView) view.findViewById(R.id.list_layout);
            // The whole card is the tap target, not only the picture or text.
            listLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION while the list is being rebuilt: such a tap is dropped.
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onClick(view, getAdapterPosition());
            }
        }
    }
}
