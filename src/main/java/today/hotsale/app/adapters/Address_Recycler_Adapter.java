/*
 * Shows a list of Address entries in a RecyclerView, with one list_address row per entry held in
 * an Address_Holder. Binding sets the street, shows a dial icon only when the phone is not the
 * empty string, and writes either an all-day label or a start-to-end time range built through
 * Utils.
 */
package today.hotsale.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

import today.hotsale.app.R;
import today.hotsale.app.entities.Address;
import today.hotsale.app.utils.Utils;

public class Address_Recycler_Adapter extends RecyclerView.Adapter<Address_Holder> {

    private ArrayList<Address> arrayList;
    private Context context;

    public Address_Recycler_Adapter(Context context, ArrayList<Address> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty list instead of throwing.
        return arrayList != null ? arrayList.size() : 0;
    }

    @Override
    public void onBindViewHolder(Address_Holder holder, int position) {
        final Address model = arrayList.get(position);

        // The literal is put first so a null phone does not throw here.
        if(!"".equals(model.getPhone())){
            IconicsDrawable icon = new IconicsDrawable(context)
                    .icon(GoogleMaterial.Icon.gmd_phone_forwarded)
                    .color(Color.GREEN)
                    .sizeDp(36);
            holder.image.setImageDrawable(icon);
            // Visibility is set in both branches because a recycled holder keeps whatever state
            // its previous row left.
            holder.image.setVisibility(View.VISIBLE);

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getId() == R.id.call_image){
                        // ACTION_DIAL only opens the dialer with the number filled in, so the user
                        // still has to start the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + model.getPhone()));
                        context.startActivity(intent);
                    }
                }
            });
        }else{
            holder.image.setVisibility(View.GONE);
        }

        holder.street.setText(model.getStreet());
        // When Utils.checkFullTimeDate accepts the start/end pair, a fixed string resource
        // replaces the time range.
        if(Utils.checkFullTimeDate(model.getWorkingTimeStart(),model.getWorkingTimeEnd())) {
            holder.workTime.setText(context.getString(R.string.sale_det_ac_work_all_time));
        }else{
            String startTime = Utils.convertToTime(model.getWorkingTimeStart());
            String endTime = Utils.convertToTime(model.getWorkingTimeEnd());
            // The label is built as the resource text, a space, the start time, " - " and the end
            // time.
            holder.workTime.setText(context.getString(R.string.sale_det_ac_work_time)+" "+startTime+" - "+endTime);
        }

    }

    @Override
    public Address_Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup)LayoutInflater.from(parent.getContext()).inflate(R.layout.list_address, parent, false);
        return new Address_Holder(view);
    }
}
