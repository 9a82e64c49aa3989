/*
 * Shows a list of Openingweek items in a RecyclerView, with one layout for every row.
 * onCreateViewHolder inflates list_opening_weeks_item into a ListView_Holder, and onBindViewHolder
 * sets the title and loads the image through Picasso. Row clicks go, with the adapter position, to
 * the listener set through setClickListener.
 */
package today.hotsale.app.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import today.hotsale.app.R;
import today.hotsale.app.entities.Openingweek;

public class OpeningWeeksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String LOG_TAG = "OpeningWeeksAdapter";

    private Context context;
    private Picasso mPicasso;
    private ArrayList<Openingweek> arrayList;

    private int layoutType = 1;
    private ClickInterfaces.ItemClickListener clickListener;

    public OpeningWeeksAdapter(Context context, ArrayList<Openingweek> data) {
        this.context = context;
        this.arrayList = data;
        mPicasso    = Picasso.with(context);
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public class ListView_Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView  txtTitle;
        public TextView  txtDescription;
        public TextView  txtDate;
        public TextView  txtViews;
        public ImageView image;

        public ListView_Holder(View itemView) {
            super(itemView);

            // Only the title and image views are looked up here; the other view fields stay null.
            txtTitle        = (TextView)        itemView.findViewById(R.id.txtTitle);
            image              = (ImageView)      itemView.findViewById(R.id.image);

            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored until a listener is set; the position can be
            // RecyclerView.NO_POSITION while an update is pending.
            if (clickListener != null) {
                clickListener.onClick(v, getAdapterPosition());
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty instead of failing.
        return (arrayList != null ? arrayList.size():0);
    }

    @NonNull
    @Override
    public ListView_Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType is ignored because every row uses the same layout.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.list_opening_weeks_item, parent, false);

        vh = new ListView_Holder(view);
        return (ListView_Holder) vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Openingweek openingweek = arrayList.get(position);
        ListView_Holder hold = (ListView_Holder) holder;

        hold.txtTitle.setText(openingweek.getTitle());

        // Any exception from the Picasso call is logged and skipped, so the bind finishes; the
        // image view then keeps whatever it showed before.
        try {
            Picasso.with(context).load(openingweek.getImage())
                    .error(R.mipmap.no_image)
                    .placeholder(R.mipmap.loading)
                    .into(hold.image);

        } catch (Exception e) {
            Log.d(LOG_TAG, e.toString());
        }
    }

    public void setClickListener(ClickInterfaces.ItemClickListener itemClickCallback) {
        this.clickListener = itemClickCallback;
    }
}
