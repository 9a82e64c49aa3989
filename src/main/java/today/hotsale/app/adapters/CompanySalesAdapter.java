/*
 * Binds a list of Sale records into cards inflated from list_company_sale, and every row uses the
 * same holder type. onBindViewHolder fills each card in a fixed order: a date label chosen from
 * Utils.getFinishDays, an optional old price, the picture, the description, an optional discount,
 * an optional new price and the like icon. Taps are routed through the holder: a tap on the like
 * area goes to likeClickListener, and any other tap on the card goes to clickListener, both with
 * the adapter position. The list is kept by reference, so whoever changes it must notify the
 * adapter afterwards.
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

public class CompanySalesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final String LOG_TAG = "CompanySalesAdapter";

    /**
     * Kept by reference and read on every bind; a null list gives zero rows, so onBindViewHolder
     * is never reached with it.
     */
    private ArrayList<Sale> arrayList;
    private Context context;
    private ClickInterfaces.ItemClickListener clickListener;
    private ClickInterfaces.ItemLikeClickListener likeClickListener;

    /**
     * Only read for the last-day label. Values 1 and 2 give the long wording and 3 the short one;
     * any other value sets no text and leaves the view's previous text.
     */
    private int layoutType = 1;

    public CompanySalesAdapter(Context context, ArrayList<Sale> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
        Log.d(LOG_TAG, "CompanySalesAdapter");
    }

    @Override
    public int getItemCount() {
        Log.d(LOG_TAG, "getItemCount = " + (arrayList != null ? arrayList.size() : 0));
        return arrayList != null ? arrayList.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Log.d(LOG_TAG, "onBindViewHolder");
        int finishdays = -1;


            Sale sale = arrayList.get(position);

            // The cast holds because onCreateViewHolder only ever creates CompanySale_Holder.
            CompanySale_Holder saleHolder = (CompanySale_Holder) holder;

            // The day count picks the label: 0, 1 and 2 each give a fixed green text, and any
            // other value, negatives included, shows the date range. Every branch sets the colour,
            // and every branch except an unmatched layoutType also sets the text, so a recycled
            // card does not keep the previous sale's label.
            finishdays = Utils.getFinishDays(sale.getDateEnd());
            switch (finishdays){
                case 0:
                    saleHolder.dates.setTextColor(context.getResources().getColor(R.color.md_green_500));
                    switch (layoutType){
                        case 1:
                            saleHolder.dates.setText("Действует последний день");
                            break;
                        case 2:
                            saleHolder.dates.setText("Действует последний день");
                            break;
                        case 3:
                            saleHolder.dates.setText("Последний день");
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    saleHolder.dates.setTextColor(context.getResources().getColor(R.color.md_green_500));
                    saleHolder.dates.setText("Осталось 2 дня");
                    break;
                case 2:
                    saleHolder.dates.setTextColor(context.getResources().getColor(R.color.md_green_500));
                    saleHolder.dates.setText("Осталось 3 дня");
                    break;
                default:
                    // Example: with finishdays 5 the label becomes the start date, a spaced dash
                    // and the end date, each written as a two-digit day and a full month name
                    // taken from Utils.myDateFormatSymbols.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM", Utils.myDateFormatSymbols);
                    String strStart = simpleDateFormat.format(Utils.convertToDate(sale.getDateStart()));
                    String strEnd = simpleDateFormat.format(Utils.convertToDate(sale.getDateEnd()));
                    saleHolder.dates.setTextColor(context.getResources().getColor(R.color.text_secondary));
                    saleHolder.dates.setText(strStart + " - " + strEnd);
                    break;
            }


            // When the holder has no old price view, this whole block is skipped and llOldPrice
            // keeps whatever visibility it had before.
            if (saleHolder.oldPrice != null) {
                if (sale.getOldPrice() != null) {
                    // The string must parse as a float, or parseFloat throws NumberFormatException
                    // out of the bind; "0" and "0.00" both count as no old price.
                    if (Float.parseFloat(sale.getOldPrice()) != 0) {
                        saleHolder.oldPrice.setText(sale.getOldPrice());
                        saleHolder.llOldPrice.setVisibility(View.VISIBLE);
                        // OR-ing in the strike-through flag keeps the view's other paint flags,
                        // and setting it again on a re-bind changes nothing.
                        saleHolder.oldPrice.setPaintFlags(saleHolder.oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        // INVISIBLE rather than GONE keeps the block's space, so cards line up
                        // whether or not a price is present. Both branches set visibility because
                        // a reused holder would otherwise keep the previous row's state.
                        saleHolder.llOldPrice.setVisibility(View.INVISIBLE);
                    }

                } else {
                    saleHolder.llOldPrice.setVisibility(View.INVISIBLE);
                }

            }


            saleHolder.image.setHeightRatio(0.56f);

            // Picasso replaces any pending request for this recycled ImageView, shows the loading
            // image meanwhile and falls back to no_image if the load fails.
            Picasso.with(context)
                    .load(sale.getPicNormal())
                    .error(R.mipmap.no_image)
                    .placeholder(R.mipmap.loading)
                    .into(saleHolder.image);

            saleHolder.description.setText(sale.getShortDescription());

            if (sale.getPercent() != null){

                // The percent string must parse as an integer: "15" shows as "- 15 %", while "0"
                // or a null value hides the badge.
                if (Integer.parseInt(sale.getPercent()) != 0)
                {
                    saleHolder.percent.setText("- " + sale.getPercent()+ " %");
                    saleHolder.llPercent.setVisibility(View.VISIBLE);
                }
                else
                {
                    saleHolder.llPercent.setVisibility(View.INVISIBLE);
                }

            }
            else
            {
                saleHolder.llPercent.setVisibility(View.INVISIBLE);
            }

            // Follows the same rule as the old price, except that the view is not null-checked and
            // no strike-through is applied.
            if (sale.getNewPrice() != null) {
                if (Float.parseFloat(sale.getNewPrice()) != 0) {
                    saleHolder.newPrice.setText(sale.getNewPrice());
                    saleHolder.llNewPrice.setVisibility(View.VISIBLE);
                } else {
                    saleHolder.llNewPrice.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                saleHolder.llNewPrice.setVisibility(View.INVISIBLE);
            }

            // Only 0 shows the unliked icon; any other value shows the liked one.
            if(sale.getLike() == 0){
                saleHolder.like.setImageResource(R.mipmap.unlike);

            }else {
                saleHolder.like.setImageResource(R.mipmap.like);
            }

    }



    @NonNull
    @Override
    public CompanySale_Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(LOG_TAG, "onCreateViewHolder");
        Log.d(LOG_TAG, "onCreateViewHolder viewType = " + viewType);

        // Passing false for attachToRoot lets RecyclerView attach the card itself, while parent
        // still supplies the layout params.
        ViewGroup mainLayout = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_company_sale, parent, false);
        return new CompanySale_Holder(mainLayout);

    }

    /**
     * Looks up the card's views once per inflate, so each bind reuses these fields instead of
     * searching the view tree again.
     */
    public class CompanySale_Holder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public CardView listLayout;
        public CircleImageView companyLogo;
        public TextView companyTitle, dates, description, percent, oldPrice, newPrice;
        public DynamicHeightImageView image;
        public LinearLayout llPercent, llOldPrice, llNewPrice;

        public ImageView like;
        public LinearLayout llLike;

        public CompanySale_Holder(View view){
            super(view);

            companyLogo = (CircleImageView) view.findViewById(R.id.imgCompanyLogo);
            companyTitle = (TextView) view.findViewById(R.id.txtCompanyTitle);
            image = (DynamicHeightImageView) view.findViewById(R.id.iv_thumb);
            dates = (TextView) view.findViewById(R.id.txtDates);
            description = (TextView) view.findViewById(R.id.txtDescription);
            percent = (TextView) view.findViewById(R.id.txtPercent);
            oldPrice = (TextView) view.findViewById(R.id.txtOldPrice);
            newPrice = (TextView) view.findViewById(R.id.txtNewPrice);
            like = (ImageView) view.findViewById(R.id.like);
            llPercent = (LinearLayout) view.findViewById(R.id.llPercent);
            llOldPrice = (LinearLayout) view.findViewById(R.id.llOldPrice);
            llNewPrice = (LinearLayout) view.findViewById(R.id.llNewPrice);
            llLike = (LinearLayout) view.findViewById(R.id.lllike);

            // The holder listens on both the card and the like area. A tap on llLike is consumed
            // by that child view and does not also fire the card's listener.
            view.setOnClickListener(this);
            llLike.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while an update is
            // pending, and the listeners receive it unchanged.
            if (view.getId() == R.id.lllike) {
                if (likeClickListener != null)
                    likeClickListener.onLikeClick(view, getAdapterPosition());
            } else {
                if (clickListener != null)
                    clickListener.onClick(view, getAdapterPosition());
            }
        }

    }

    /**
     * Either listener may be left null; taps of that kind are then ignored.
     */
    public void setClickListener(ClickInterfaces.ItemClickListener clickListener){
        this.clickListener = clickListener;
    }

    public void setLikeClickListener(ClickInterfaces.ItemLikeClickListener likeClickListener) {
        this.likeClickListener = likeClickListener;
    }

}
