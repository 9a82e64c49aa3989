/*
 * Shows Expertadvice items as rows inflated from list_expert_advice_item, each with a title, a
 * description, the creation date as day.month.year, a view count and a picture. Rows are created
 * by onCreateViewHolder and filled by onBindViewHolder. A tap anywhere on a row is passed with its
 * adapter position to clickListener when one is set.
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
import today.hotsale.app.entities.Expertadvice;
import today.hotsale.app.utils.Utils;

public class ExpertAdviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final String LOG_TAG = "ExpertAdviceAdapter";

    private Context context;
    /**
     * Kept by reference; a null list gives zero rows, and any change to it needs an adapter
     * notification.
     */
    private ArrayList<Expertadvice> arrayList;
    private Picasso mPicasso;

    private ClickInterfaces.ItemClickListener clickListener;
    private int layoutType = 1;

    public ExpertAdviceAdapter(Context context, ArrayList<Expertadvice> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
        mPicasso = Picasso.with(context);
    }

    public void setLayoutType(int layoutType){
        this.layoutType = layoutType;
    }

    @Override
    public int getItemCount() {
        return arrayList != null ? arrayList.size() : 0;
    }

    @NonNull
    @Override
    public ListView_Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup mainLayout = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_expert_advice_item, parent, false);
        return new ListView_Holder(mainLayout);
    }

    public class ListView_Holder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView txtTitle, txtDescription, txtDate, txtViews;
        public ImageView image;

        public ListView_Holder(View view){
            super(view);

            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            txtDescription = (TextView) view.findViewById(R.id.txtDescription);
            txtDate = (TextView) view.findViewById(R.id.txtDate);
            txtViews = (TextView) view.findViewById(R.id.txtViews);
            image = (ImageView) view.findViewById(R.id.image);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // With no listener set the tap is dropped. The position may be NO_POSITION (-1) while
            // an update is pending.
            if(clickListener != null)
                clickListener.onClick(view, getAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Expertadvice expertadvice = arrayList.get(position);

        // The cast holds because onCreateViewHolder only creates ListView_Holder.
        ListView_Holder listViewHolder = (ListView_Holder) holder;
        listViewHolder.txtTitle.setText(expertadvice.getTitle());
        listViewHolder.txtDescription.setText(expertadvice.getDescription());

        // The dd.MM.yyyy pattern gives a zero-padded day and month with a four-digit year; a new
        // formatter is built on every bind rather than shared.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Utils.myDateFormatSymbols);
        String dateTatus = simpleDateFormat.format(Utils.convertToDate(expertadvice.getCreated()));

        listViewHolder.txtDate.setText(dateTatus);
        // String.valueOf gives setText a CharSequence rather than a bare number.
        listViewHolder.txtViews.setText(String.valueOf(expertadvice.getViews()));

        // Exceptions thrown while starting the image load (e.g. an empty path) are logged, and the
        // row shows the error image instead of the previous item's picture.
        try{
            Picasso.with(context)
                    .load(expertadvice.getImage())
                    .error(R.mipmap.no_image)
                    .placeholder(R.mipmap.loading)
                    .into(listViewHolder.image);

        }catch(Exception e){
            Log.d(LOG_TAG, e.toString());
            // Cancelling first stops an earlier request for this recycled view from later
            // overwriting the fallback image.
            Picasso.with(context).cancelRequest(listViewHolder.image);
            listViewHolder.image.setImageResource(R.mipmap.no_image);
        }

    }


    /**
     * Replaces any earlier listener; null turns off row taps.
     */
    public void setClickListener(ClickInterfaces.ItemClickListener clickListener){
        this.clickListener = clickListener;
    }
}
