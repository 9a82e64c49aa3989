/*
 * Shows one company's shops as markers on a Google map. onCreate reads the company title and id
 * from the intent, builds the API service and asks for the map. onMapReady then places the camera
 * at a fixed start point, starts a geo-IP lookup that may move it, and requests the company's
 * addresses. setUpMap stores the addresses and adds a marker for each one with usable coordinates,
 * writing that address's list index into the marker snippet. getInfoContents reads the index back
 * to build the info window, and onDestroy cancels both pending requests.
 */
package today.hotsale.app;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.Address;
import today.hotsale.app.entities.GeoIp;
import today.hotsale.app.utils.Utils;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.InfoWindowAdapter {
    private static final String LOG_TAG = "MapsActivity";
    private ApiService service;
    private ProgressBar progressBar;
    /**
     * Replaced in onCreate by the "companyTitle" extra, which must be present because loadToolbar
     * calls concat on it; it also titles every marker and every info window.
     */
    private String companyTitle = "";
    /**
     * Replaced in onCreate by the "companyId" extra and sent as the company_id request parameter
     * once the map is ready.
     */
    private String companyId = "0";
    private Subscription getAddressesSubscription;
    private Call<GeoIp> getLocationCall;
    /**
     * Every address received, in server order, including those without coordinates; marker
     * snippets hold indexes into this list, so getInfoContents can only work after setUpMap has
     * filled it.
     */
    private ArrayList<Address> addressesList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        companyTitle = getIntent().getStringExtra("companyTitle");
        loadToolbar(companyTitle);

        companyId = getIntent().getStringExtra("companyId");

        service = RestAPIBuilder.buildRetrofitService();

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        // SRC_IN keeps the spinner's shape but paints it fully in the accent colour.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.accent), android.graphics.PorterDuff.Mode.SRC_IN);

        // Obtain the MapFragment and get notified when the map is ready to be used.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // Map work and both network requests wait for onMapReady, because the GoogleMap object
        // does not exist until this callback returns it.
        mapFragment.getMapAsync(this);
    }

    private void loadToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(this.getResources().getDrawable(R.mipmap.ic_action_back));
        toolbar.setTitleTextColor(this.getResources().getColor(R.color.md_white_1000));
        // The title is the company title, a space, then the map string resource, so a
        // "companyTitle" of "Shop" gives "Shop " followed by that string.
        toolbar.setTitle(title.concat(" ").concat(this.getString(R.string.map_ac_map_string)));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sends the id as the company_id entry of a query map; success hides the spinner and hands the
     * list to setUpMap, failure hides it and logs. The subscription is kept so onDestroy can stop
     * a reply arriving after the activity is gone.
     */
    private void getCoordinates(String id, final GoogleMap googleMap) {
        Map<String, String> request = new HashMap<>();
        request.put("company_id", id);

        Observable<ArrayList<Address>> call = service.getCoordinatesWithout(request);
        getAddressesSubscription = NetworkRequest.performAsyncRequest(call, new Action1<ArrayList<Address>>() {
            @Override
            public void call(ArrayList<Address> addresses) {
                progressBar.setVisibility(View.GONE);
                setUpMap(addresses, googleMap);

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                progressBar.setVisibility(View.GONE);
                Log.e(LOG_TAG, "ERROR", throwable);
            }
        });
    }

    /**
     * The snippet index i counts positions in the received list, and it matches this.addressesList
     * only because that list is empty before the first addAll; a second call would append and
     * shift the positions.
     */
    public void setUpMap(ArrayList<Address> addressesList, GoogleMap googleMap) {

        if (addressesList.size() != 0){
            // Stored before any marker is added, so a marker tapped at once already finds its
            // address.
            this.addressesList.addAll(addressesList);
            for (int i = 0; i < addressesList.size(); i++) {
                // Entries with an empty coordinate get no marker but stay in the list, so the
                // indexes of later entries still match.
                if (!TextUtils.isEmpty(addressesList.get(i).getCoor_x()) &&
                        !TextUtils.isEmpty(addressesList.get(i).getCoor_y())) {

                    try {
                        // coor_x is used as latitude and coor_y as longitude; a value that does
                        // not parse, such as "abc", throws NumberFormatException, which the catch
                        // below turns into a skipped marker for that entry only.
                        double coor_x = Double.parseDouble(addressesList.get(i).getCoor_x());
                        double coor_y = Double.parseDouble(addressesList.get(i).getCoor_y());

                        // The snippet carries the index as text, so the third address gets "2",
                        // and getInfoContents parses it back.
                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(coor_x, coor_y))
                                .title(companyTitle)
                                .snippet(Integer.toString(i)));


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }else {
            // An empty reply adds no markers and only shows this message.
            showSnackBar(this.getString(R.string.no_shop_on_map));
        }



    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Runs after finish so the closing activity slides out to the right, the reverse of the
        // opening animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng moscow = new LatLng(55.7494733, 37.3523200);
        // This fixed point at zoom 13 stays on screen until the geo-IP reply moves the camera, and
        // remains if that lookup fails.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(moscow, 13));
        // With this adapter, getInfoWindow returning null keeps the map's own window frame and
        // getInfoContents supplies what goes inside it.
        googleMap.setInfoWindowAdapter(this);

        // The two requests run side by side and touch separate things: the lookup only moves the
        // camera, the address request only adds markers.
        getLocation(googleMap);
        getCoordinates(companyId, googleMap);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getAddressesSubscription != null && !getAddressesSubscription.isUnsubscribed()) {
            // Unsubscribing drops a pending address reply, so setUpMap never runs on a destroyed
            // activity.
            getAddressesSubscription.unsubscribe();
        }
        if (getLocationCall != null) {
            getLocationCall.cancel();
        }

    }

    /**
     * Builds its own Retrofit instance pointed at the geo-IP base URL with a Gson converter; the
     * local service shadows the field, which stays on the main API.
     */
    private void getLocation(final GoogleMap googleMap) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.geoip_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();


        ApiService service = retrofit.create(ApiService.class);

        getLocationCall = service.getLocation();
        // Retrofit delivers enqueue callbacks on the Android main thread, so moving the camera
        // here is allowed. onDestroy cancels the call, so no reply moves a destroyed map.
        getLocationCall.enqueue(new Callback<GeoIp>() {
            @Override
            public void onResponse(Call<GeoIp> call, Response<GeoIp> response) {
                // Only a successful HTTP status moves the camera, to the body's latitude and
                // longitude at the same zoom 13 as the start point; other statuses leave the
                // camera where it is.
                if (response.isSuccessful()) {
                    GeoIp geoIpClass = response.body();
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(geoIpClass.getLat(), geoIpClass.getLon()), 13));
                }
            }

            @Override
            public void onFailure(Call<GeoIp> call, Throwable t) {
                // A failed lookup is only logged, so the map keeps the fixed start point.
                Log.e("!!> ", "ERROR >>", t);
            }
        });

    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(final Marker marker) {
        // Builds the inside of the info window for a tapped marker from the address its snippet
        // points to; it returns null only when the stored list is null.
        View view = null;
        Address address = null;
        if (addressesList != null) {

            // Reverses the snippet written in setUpMap, so snippet "2" selects the third stored
            // address.
            int index = Integer.parseInt(marker.getSnippet());
            address = addressesList.get(index);
            LayoutInflater thisInflater = (LayoutInflater) new ContextThemeWrapper(this.getApplicationContext(), R.style.TransparentBackground)
                    .getSystemService(LAYOUT_INFLATER_SERVICE);

            // Inflated with no parent because the map, not a view hierarchy, draws the returned
            // view.
            view = thisInflater.inflate(R.layout.map_custom_window, null);
            TextView companyTitleText = (TextView) view.findViewById(R.id.companyTitle);
            companyTitleText.setText(companyTitle);

            ImageView companyLogo = (ImageView) view.findViewById(R.id.companyLogo);
            // The map draws the returned view once, so a logo loaded later shows the window again.
            // A cached logo is set before the view is returned and needs no second window.
            final boolean[] returned = {false};
            Picasso.with(this)
                    .load(address.getLogo())
                    .error(R.mipmap.no_image)
                    .placeholder(R.mipmap.loading)
                    .into(companyLogo, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            // Showing the window again makes the map call getInfoContents once
                            // more and redraw it; the check skips this when the window has been
                            // closed in the meantime.
                            if (returned[0] && marker.isInfoWindowShown()) marker.showInfoWindow();
                        }

                        @Override
                        public void onError() {
                        }
                    });
            // Set only after into() returns, so an onSuccess that runs inside into() sees false
            // and does not show the window again.
            returned[0] = true;

            TextView regionAndCity = (TextView) view.findViewById(R.id.regionAndCity);
            regionAndCity.setText(address.getRegion() + ", " + address.getCity());

            TextView addressText = (TextView) view.findViewById(R.id.address);
            addressText.setText(address.getAddress());

            TextView workTime = (TextView) view.findViewById(R.id.workTime);
            // Utils.checkFullTimeDate chooses between the round-the-clock text and a start-to-end
            // range built from the two converted times.
            boolean isFullDay = Utils.checkFullTimeDate(address.getWorkingTimeStart(), address.getWorkingTimeEnd());

            if (isFullDay) {
                workTime.setText(this.getString(R.string.sale_det_ac_work_all_time));
            } else {
                String start_time = Utils.convertToTime(address.getWorkingTimeStart());
                String end_time = Utils.convertToTime(address.getWorkingTimeEnd());
                // The line reads as the label, a space, the start time, " - ", then the end time.
                workTime.setText(this.getString(R.string.sale_det_ac_work_time) + " " + start_time + " - " + end_time);
            }

            TextView phone = (TextView) view.findViewById(R.id.phone);
            TextView tel = (TextView) view.findViewById(R.id.tel);

            // An empty phone hides both the number and its label, so the window shows no empty
            // phone row.
            if (address.getPhone().length() != 0) {
                phone.setText(address.getPhone());
            } else {
                phone.setVisibility(View.GONE);
                tel.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Anchored to rootView; the "Ok" action does nothing itself and only adds a button that
     * dismisses the bar, drawn white on the primary colour.
     */
    private void showSnackBar(String text) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.rootView), text, Snackbar.LENGTH_SHORT)
                .setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
        snackbar.setActionTextColor(Color.WHITE);

        View sbView = snackbar.getView();
        sbView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

}
