/*
 * Binds Sale entries to list_customview rows in a RecyclerView, and every row uses the inner
 * ListView_Holder. For each row it loads the company logo and the sale picture through one shared
 * Picasso instance. It takes the day count that Utils.getFinishDays gives for the end date and
 * uses it to pick a date label and colour. It then shows or hides the percent, old-price and
 * new-price blocks based on their string values. Taps on the row and on the like area are passed,
 * with the adapter position, to the listeners set through setClickListener and
 * setLikeClickListener.
 */
package today.hotsale.app.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import today.hotsale.app.R;
import today.hotsale.app.entities.Sale;
import today.hotsale.app.ui.DynamicHeightImageView;
import today.hotsale.app.utils.Utils;

public class CategorySalesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String LOG_TAG = "CategorySalesAdapter";

    /**
     * Both listeners are optional, and while one is null the holder ignores that kind of tap.
     */
    private ClickInterfaces.ItemClickListener clickListener;
    private ClickInterfaces.ItemLikeClickListener likeClickListener;

    private ArrayList<Sale> arrayList;
    private Context context;
    /**
     * Read only when the day count is 0, to pick the wording of the last-day label. Values 1 and 2
     * give the same text, and 3 gives a shorter one.
     */
    private int layoutType=1;
    private Picasso mPicasso;
    public CategorySalesAdapter(Context context, ArrayList<Sale> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
        // One Picasso instance is created per adapter and reused for every image load in this
        // list.
        mPicasso = Picasso.with(context);
    }

    /**
     * The value is only read during binding, so rows bound before this call keep their old label
     * until they are bound again.
     */
    public void setLayoutType(int layoutType){
        this.layoutType = layoutType;
    }

    @Override
    public int getItemCount() {
        return arrayList != null ? arrayList.size() : 0;
    }

    @Override
    public ListView_Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_customview, parent, false);
        ListView_Holder viewHolder = new ListView_Holder(viewGroup);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        final Sale model = arrayList.get(position);
        // The cast cannot fail because onCreateViewHolder only creates ListView_Holder instances.
        final ListView_Holder holders = (ListView_Holder) holder;


        // Views such as the logo are checked because findViewById gives null when the layout lacks
        // that id. A null logo URL shows a fixed coin image instead of starting a load.
        if(holders.companyLogo != null){
            if(model.getCompanyLogo() !=null) {
                mPicasso.load(model.getCompanyLogo())
                        .error(R.mipmap.no_image)
                        .placeholder(R.mipmap.loading)
                        .into(holders.companyLogo);
            }else{
                holders.companyLogo.setImageResource(R.mipmap.coin);
            }
        }

        holders.companyTitle.setText(model.getCompanyTitle());

        // A count of 0 writes a last-day label chosen by layoutType, and 1 and 2 write fixed
        // countdown texts, all in green. Any other count falls to the default date-range label.
        switch (Utils.getFinishDays(model.getDateEnd())) {
            case 0: {
                holders.dates.setTextColor(context.getResources().getColor(R.color.md_green_500));
                switch (layoutType) {
                    case 1: {
                        holders.dates.setText("Действует последний день");
                        break;
                    }
                    case 2: {
                        holders.dates.setText("Действует последний день");
                        break;
                    }
                    case 3:{
                        holders.dates.setText("Последний день");
                        break;
                    }
                }
                break;
            }
            case 1: {
                holders.dates.setTextColor(context.getResources().getColor(R.color.md_green_500));
                holders.dates.setText("Осталось 2 дня");
                break;
            }
            case 2: {
                holders.dates.setTextColor(context.getResources().getColor(R.color.md_green_500));
                holders.dates.setText("Осталось 3 дня");
                break;
            }
            default:{
                // Formats the start and end as day plus month name using
                // Utils.myDateFormatSymbols, giving a "dd MMMM - dd MMMM" label in the secondary
                // text colour.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM", Utils.myDateFormatSymbols);
                String dateStart = sdf.format(Utils.convertToDate(model.getDateStart()));
                String dateEnd = sdf.format(Utils.convertToDate(model.getDateEnd()));
                holders.dates.setTextColor(context.getResources().getColor(R.color.text_secondary));
                holders.dates.setText(dateStart+" - "+dateEnd);
            }
        }


        Log.d("LOG!! =>", "imgLInk = " + model.getPicNormal());
        // An exception from Picasso while starting the load is only logged, so the remaining
        // fields of the row still bind.
        try {
            mPicasso.load(model.getPicNormal())
                    .error(R.mipmap.no_image)
                    .placeholder(R.mipmap.loading)
                    .into(holders.image);
        } catch (Exception e) {
            Log.d(LOG_TAG, e.toString());
        }

        holders.description.setText(model.getShortDescription());
        // The percent block is hidden with INVISIBLE rather than GONE, so it keeps its space in
        // the row. A null or zero percent hides it, and 15 would read "- 15 %".
        if (model.getPercent() != null) {
            if (Integer.parseInt(model.getPercent()) == 0) {
                holders.llPercent.setVisibility(View.INVISIBLE);
            } else {
                holders.percent.setText("- " + model.getPercent() + " %");
                holders.llPercent.setVisibility(View.VISIBLE);
            }
        } else {

            holders.llPercent.setVisibility(View.INVISIBLE);
        }

        // A non-zero old price is shown struck through by OR-ing STRIKE_THRU_TEXT_FLAG into the
        // existing paint flags. A null price or one that parses to 0 hides its block.
        if(holders.oldPrice != null) {
            if (model.getOldPrice() != null) {
                if (Float.parseFloat(model.getOldPrice()) != 0) {
                    holders.oldPrice.setText(model.getOldPrice());
                    holders.llOldPrice.setVisibility(View.VISIBLE);
                    holders.oldPrice.setPaintFlags(holders.oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    holders.llOldPrice.setVisibility(View.INVISIBLE);
                }
            } else {
                holders.llOldPrice.setVisibility(View.INVISIBLE);
            }
        }

        // The new price follows the same rule: it is hidden when null or parsed as 0, and
        // otherwise the raw string is shown.
        if (model.getNewPrice() != null) {
            if (Float.parseFloat(model.getNewPrice()) == 0) {
                holders.llNewPrice.setVisibility(View.INVISIBLE);
            } else {
                holders.newPrice.setText(model.getNewPrice());
                holders.llNewPrice.setVisibility(View.VISIBLE);
            }
        } else {
            holders.llNewPrice.setVisibility(View.INVISIBLE);
        }

        if(holders.like != null) {
            // A like value of 0 shows the unlike icon, and any other value shows the like icon.
            if(model.getLike() ==0){holders.like.setImageResource(R.mipmap.unlike);
            }else {holders.like.setImageResource(R.mipmap.like);}
        }
    }

    public void setClickListener(ClickInterfaces.ItemClickListener clickListener){
        this.clickListener = clickListener;
    }
    public void setLikeClickListener(ClickInterfaces.ItemLikeClickListener likeClickListener){
        this.likeClickListener = likeClickListener;
    }

    /**
     * Holds the views of one sale row and serves as the click handler for both the whole row and
     * its like area.
     */
    public class ListView_Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CircleImageView companyLogo;
        public DynamicHeightImageView image;
        public CardView listLayout;
        public TextView dates;
        public TextView companyTitle;
        public TextView percent;
        public TextView description;
        public TextView oldPrice;
        public TextView newPrice;
        public ImageView like;
        public LinearLayout llLike;
        public LinearLayout llPercent;
        public LinearLayout llOldPrice;
        public LinearLayout llNewPrice;

        public ListView_Holder(View itemView) {
            super(itemView);


            companyLogo = itemView.findViewById(R.id.imgCompanyLogo);
            companyTitle = itemView.findViewById(R.id.txtCompanyTitle);
            image = itemView.findViewById(R.id.iv_thumb);
            dates = itemView.findViewById(R.id.txtDates);
            description = itemView.findViewById(R.id.txtDescription);
            percent = itemView.findViewById(R.id.txtPercent);
            oldPrice = itemView.findViewById(R.id.txtOldPrice);
            newPrice = itemView.findViewById(R.id.txtNewPrice);
            like = itemView.findViewById(R.id.like);
            llPercent = itemView.findViewById(R.id.llPercent);
            llOldPrice = itemView.findViewById(R.id.llOldPrice);
            llNewPrice = itemView.findViewById(R.id.llNewPrice);
            listLayout = itemView.findViewById(R.id.list_layout);
            llLike = itemView.findViewById(R.id.lllike);

            // The holder is registered on both views, and onClick tells them apart by view id.
            itemView.setOnClickListener(this);
            llLike.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps on the like area go only to the like listener, and every other tap goes to the
            // item listener. getAdapterPosition can be NO_POSITION (-1) while the adapter is
            // updating, and listeners receive it as is.
            if (view.getId() == R.id.lllike) {
                if (likeClickListener != null)
                    likeClickListener.onLikeClick(view, getAdapterPosition());
            }else{
                if (clickListener != null) clickListener.onClick(view, getAdapterPosition());
            }

        }
    }


}
