/*
 * Shows a list of Lottery items in a RecyclerView, with one layout for every row.
 * onCreateViewHolder inflates list_lottery_item into a ListView_Holder, and onBindViewHolder fills
 * in the title, draw date, cost and image. Row clicks go, with the adapter position, to the
 * listener set through setClickListener.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import today.hotsale.app.R;
import today.hotsale.app.entities.Lottery;
import today.hotsale.app.utils.Utils;

public class LotteriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String LOG_TAG = "LotteriesAdapter";

    private Context context;
    private Picasso mPicasso;
    private ArrayList<Lottery> arrayList;

    private int layoutType = 1;
    private ClickInterfaces.ItemClickListener clickListener;

    public LotteriesAdapter(Context context, ArrayList<Lottery> data) {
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
        public TextView  txtCost;
        public ImageView image;

        public ListView_Holder(View itemView) {
            super(itemView);

            // Looks up the row's views once, so binding only sets their contents.
            txtTitle        = (TextView)  itemView.findViewById(R.id.txtTitle);
            txtDescription  = (TextView)  itemView.findViewById(R.id.txtDescription);
            txtDate         = (TextView)  itemView.findViewById(R.id.txtDate);
            txtCost         = (TextView)  itemView.findViewById(R.id.txtCost);
            image           = (ImageView) itemView.findViewById(R.id.image);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // Clicks are ignored until a listener is set; the position can be
                // RecyclerView.NO_POSITION while an update is pending.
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
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.list_lottery_item, parent, false);

        vh = new ListView_Holder(view);
        return (ListView_Holder) vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Lottery lottery = arrayList.get(position);
        ListView_Holder hold = (ListView_Holder) holder;

        hold.txtTitle.setText(lottery.getTitle());

        // The draw date is turned into a Date by Utils.convertToDate, then written as a two-digit
        // day, a two-digit month and a four-digit year separated by dots, using the symbols in
        // Utils.myDateFormatSymbols.
        String date =  new SimpleDateFormat ("dd.MM.yyyy",  Utils.myDateFormatSymbols).format(Utils.convertToDate(lottery.getDateOfDraw()));
        hold.txtDate.setText(date);

        // Cost is shown exactly as the entity returns it, with no formatting.
        hold.txtCost.setText(lottery.getCost());

        Log.d(LOG_TAG, " >> " + lottery.toString());

        // Any exception from the Picasso call is logged and skipped, so the bind finishes; the
        // image view then keeps whatever it showed before.
        try {
            Picasso.with(context).load(lottery.getImage())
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
