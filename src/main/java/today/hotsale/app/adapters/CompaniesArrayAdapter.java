/*
 * Shows Company entries in a RecyclerView using item_company rows. Binding sets the title, loads
 * the logo with Picasso and toggles the favourite and type labels. It also gives the card a tap
 * handler that opens CompanyActivity with the company id, title and logo as extras and a slide
 * transition. The Activity passed to the constructor starts that screen, while the separate
 * Context is used for inflating and image loading.
 */
package today.hotsale.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import today.hotsale.app.CompanyActivity;
import today.hotsale.app.R;
import today.hotsale.app.entities.Company;

public class CompaniesArrayAdapter extends RecyclerView.Adapter<CompaniesArrayAdapter.CompanyViewHolder> {

        /**
         * The list is kept as given, and getItemCount calls size() on it directly, so it must not
         * be null.
         */
        private final List<Company> mItems;
        private final Context mContext;
        private ClickInterfaces.ItemClickListener clickListener;
        private Activity mActivity;
    public CompaniesArrayAdapter(Activity activity, ArrayList<Company> items, Context mContext) {
        this.mContext = mContext;
        this.mItems = items;
        this.mActivity = activity;
    }

    @Override
    public CompanyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View featureView = LayoutInflater.from(mContext).inflate(R.layout.item_company, viewGroup, false);
        return new CompanyViewHolder(featureView);
    }

        @Override
        public void onBindViewHolder(final CompanyViewHolder holder, int position) {
            final Company company = mItems.get(position);
            // Only a favorite value of 1 shows the label, and likewise only a type of 1 shows the
            // type label. Other values use GONE so the row gives up that space, and both branches
            // are set because holders are reused.
            if(company.getFavorite() == 1){
                holder.txtFavorite.setVisibility(View.VISIBLE);
            }else{
                holder.txtFavorite.setVisibility(View.GONE);
            }
            Picasso.with(mContext).load(company.getLogo())
                    .error(R.mipmap.no_image)
                    .placeholder(R.mipmap.loading)
                    .into(holder.image);


            holder.title.setText(company.getTitle());
            // A new listener is attached on every bind, so a recycled card opens the company it
            // now shows, captured through the final company variable.
            holder.listLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mActivity, CompanyActivity.class);
                    Bundle bundle = new Bundle();
                    // Company ids are strings, so the id is parsed to an int for the "ID" key. A
                    // non-numeric id throws NumberFormatException at tap time.
                    bundle.putInt("ID", Integer.parseInt(company.getId()));
                    bundle.putString("companyTitle", company.getTitle());
                    bundle.putString("companyLogo", company.getLogo());
                    intent.putExtras(bundle);
                    mActivity.startActivity(intent);
                    // This runs right after startActivity so the slide pair replaces the default
                    // transition.
                    mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
            if (company.getType() == 1){
                holder.txtType.setVisibility(View.VISIBLE);
            }else{
                holder.txtType.setVisibility(View.GONE);
            }
        }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

        public class CompanyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final TextView title;
            public CardView listLayout;
            public TextView txtFavorite;
            public TextView txtType;
    private final ImageView image;

            public CompanyViewHolder(View view){
        super(view);
        image = view.findViewById(R.id.imageView);
        title = view.findViewById(R.id.title);
        listLayout = view.findViewById(R.id.list_layout);
                txtFavorite = view.findViewById(R.id.txtFavorite);
                txtType = view.findViewById(R.id.txtType);
            }

        @Override
        public void onClick(View view) {
            if (clickListener != null) clickListener.onClick(view, getAdapterPosition());
        }
    }
}
