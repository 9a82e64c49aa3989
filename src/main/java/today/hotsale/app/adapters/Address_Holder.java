/*
 * Caches the views of one address row so the adapter can bind data without repeating findViewById
 * lookups. Each field is looked up once in the constructor from the inflated row view.
 */
package today.hotsale.app.adapters;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import today.hotsale.app.R;

public class Address_Holder extends RecyclerView.ViewHolder{

    public ImageView image;
    public TextView street;
    public TextView workTime;
    public CardView listLayout;

    public Address_Holder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.call_image);
        street = itemView.findViewById(R.id.txtStreet);
        workTime = itemView.findViewById(R.id.txtWorkTime);
        listLayout = itemView.findViewById(R.id.list_layout);
    }
}
