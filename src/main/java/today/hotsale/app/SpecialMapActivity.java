/*
 * Shows a map with markers at the addresses of one special offer, with the company title in the
 * toolbar. When the map is ready it centres on a fixed default point, then starts two independent
 * requests: a geo-IP lookup that moves the camera to the position in its response, and an app API
 * request for the offer's addresses, each of which becomes a marker. The responses may arrive in
 * either order and do not depend on each other. The intent extras companyTitle, companyId and
 * specialofferId supply the inputs.
 */
package today.hotsale.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Subscription;
import rx.functions.Action1;

import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.Address;
import today.hotsale.app.entities.GeoIp;

public class SpecialMapActivity extends FragmentActivity implements OnMapReadyCallback {
    private static final String LOG_TAG = "SpecialMapActivity";

    /**
     * The defaults are overwritten in onCreate by intent extras, which are null when an extra is
     * absent.
     */
    private String companyTitle = "";
    private String specilaofferId = "";
    private String companyId = "0";

    private ApiService service;

    private Subscription getAddressesSubscription;
    private Call<GeoIp> getLocationCall;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_map);
        setContentView(R.layout.activity_maps);

        companyTitle = getIntent().getStringExtra("companyTitle");
        // loadToolbar calls concat on the title, so the companyTitle extra must be present.
        loadToolbar(companyTitle);

        companyId = getIntent().getStringExtra("companyId");
        specilaofferId = getIntent().getStringExtra("specialofferId");

        service = RestAPIBuilder.buildRetrofitService();

        // onMapReady is called with the map once it is available, and that callback starts all
        // network work.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    private void loadToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_action_back));
        toolbar.setTitleTextColor(getResources().getColor(R.color.md_white_1000));
        // For example, a title of "Shoes" yields "Shoes " followed by the map_ac_map_string text.
        toolbar.setTitle(title.concat(" ").concat(getString(R.string.map_ac_map_string)));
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
     * Failures are only logged, so the map then keeps no offer markers.
     */
    private void getCoordinates(String specialoffer_id, final GoogleMap googleMap) {
        Map<String,String> params = new HashMap<>();
        params.put("specialoffer_id",specialoffer_id);

        getAddressesSubscription = NetworkRequest.performAsyncRequest(service.getSpecialofferCoordinates(params),new Action1<ArrayList<Address>>() {
            @Override
            public void call(ArrayList<Address> addresses) {
                setUpMap(addresses, googleMap);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e(LOG_TAG, "ERROR", throwable);
            }
        });
    }

    /**
     * coor_x is used as latitude and coor_y as longitude, and every marker is titled companyTitle.
     * For example, "10.5" and "20.25" give a marker at LatLng(10.5, 20.25). Entries with an empty
     * coordinate are skipped, and a parse failure is caught for that entry alone, so the remaining
     * addresses are still added.
     */
    public void setUpMap(ArrayList<Address> addresses, GoogleMap googleMap) {
        if(addresses.size()!=0){
            LatLng loc;
            for (int i = 0; i < addresses.size(); i++) {
                if(!TextUtils.isEmpty(addresses.get(i).getCoor_x())&&!TextUtils.isEmpty(addresses.get(i).getCoor_y())){
                    try {
                        double coor_x = Double.parseDouble(addresses.get(i).getCoor_x());
                        double coor_y = Double.parseDouble(addresses.get(i).getCoor_y());
                        loc = new LatLng(coor_x, coor_y);

                        googleMap.addMarker(new MarkerOptions().position(loc).title(companyTitle));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Plays the slide-left exit transition after finishing.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right );
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Zoom 13 view shown until the geo-IP response moves the camera; it stays if that lookup
        // fails.
        LatLng moscow = new LatLng(55.7494733, 37.3523200);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(moscow, 13));

        // Both requests start here because each needs the ready map.
        getLocation(googleMap);
        getCoordinates(specilaofferId, googleMap);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels both requests so neither setUpMap nor the camera move runs after the activity
        // is gone.
        if(getAddressesSubscription!=null&&!getAddressesSubscription.isUnsubscribed())getAddressesSubscription.unsubscribe();
        if(getLocationCall!=null)getLocationCall.cancel();
    }

    /**
     * Uses a separate Retrofit instance pointed at the public geo-IP service instead of the app's
     * API. The call is enqueued directly and kept in a field, so onDestroy can cancel it.
     */
    private void getLocation(final GoogleMap googleMap) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.geoip_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

        ApiService service = retrofit.create(ApiService.class);

        // getLocation here comes from the local service, which shadows the field built for the
        // app's API.
        getLocationCall = service.getLocation();

        getLocationCall.enqueue(new Callback<GeoIp>() {
            @Override
            public void onResponse(Call<GeoIp> call, Response<GeoIp> response) {
                // Only a 2xx response moves the camera, again at zoom 13; other statuses are
                // ignored without a log entry.
                if(response.isSuccessful()){
                    GeoIp geoIp = response.body();
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(geoIp.getLat(), geoIp.getLon()), 13));
                }
            }

            @Override
            public void onFailure(Call<GeoIp> call, Throwable t) {
                Log.e("!!> ", "ERROR >>", t);
            }
        });
    }
}
