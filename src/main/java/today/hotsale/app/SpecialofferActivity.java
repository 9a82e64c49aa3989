/*
 * Shows one special offer fetched from the API. onCreate reads the integer "ID" extra and takes a
 * city id from the first app account, or from saved preferences when there is none. It then binds
 * the views in initViwes and issues a single asynchronous request in getSpecialoffer. On success
 * fillSpecialoffer stores the offer in the specialoffer field and fills the header, description,
 * code and barcode cards, while the addresses are appended to the list the RecyclerView adapter
 * shares. Every click and menu handler except the feedback button checks specialoffer and does
 * nothing until the response has arrived; onDestroy cancels the request if it is still running.
 */
package today.hotsale.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.Subscription;

import today.hotsale.app.adapters.Address_Recycler_Adapter;
import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.Address;
import today.hotsale.app.entities.Specialoffer;
import today.hotsale.app.ui.DynamicHeightImageView;

public class SpecialofferActivity extends AppCompatActivity implements View.OnClickListener {

  private final static String LOG_TAG = "SaleDetailsActivity";

  private RecyclerView listRecyclerView;
  private Address_Recycler_Adapter adapter;
  private LinearLayoutManager mLayoutManager;
  /**
   * This same list instance is handed to the adapter in initViwes, so it must be changed in place
   * (addAll plus notifyDataSetChanged), never replaced by a new list.
   */
  private ArrayList<Address> addressesList = new ArrayList<>();
  private NestedScrollView nestedScrollView;
  private CoordinatorLayout snackbarCoordinatorLayout;

  /**
   * Kept as a string because it only goes into the request's query map; a missing "ID" extra
   * leaves it as "0".
   */
  private String specialofferId = "0";
  private String cityId = "0";
  /**
   * Null until the request succeeds, which is why the click handlers test it before reading any
   * field.
   */
  private Specialoffer specialoffer;

  private DynamicHeightImageView imgHeader;
  private TextView txtDescription;
  private Button btnSite;
  private Button btnFeed;

  private CardView codeCard;
  private TextView code;

  private CardView barcodeCard;
  private DynamicHeightImageView barcode;

  private ApiService service;
  private Subscription getSpecialofferSubscription;
  private AccountManager mAccountManager;
  private Account[] accounts;

  private LinearLayoutCompat llCompat;



  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_specialoffer);

    // SpecialoffersFragment puts this extra with putInt, so it is read as an int with default 0
    // and then turned into a string.
    specialofferId = String.valueOf(getIntent().getIntExtra("ID", 0));

    mAccountManager = AccountManager.get(this);
    // An account of the app's type takes precedence; only its first entry is consulted, and
    // getUserData returns null if that account has no "cityId" data.
    accounts = mAccountManager.getAccountsByType("today.hotsale.app");
    if (accounts.length==0) {
      // loadPreferences is called first so that strCityID holds the stored value rather than
      // whatever the preferences object held before.
      MainApp.getPreferences().loadPreferences();
      cityId = MainApp.getPreferences().strCityID;
    } else {
      cityId = mAccountManager.getUserData(accounts[0], "cityId");
    }

    // The service must exist before getSpecialoffer runs, since the request is built from it.
    service = RestAPIBuilder.buildRetrofitService();

    loadToolbar();

    // The order matters: the success callback of getSpecialoffer writes to adapter, llCompat and
    // the bound views, so they must be set up first.
    initViwes();
    getSpecialoffer();

  }

  private void loadToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setNavigationIcon(ContextCompat.getDrawable(this,R.mipmap.ic_action_back));
    setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // finish runs after super and is followed by a slide-right transition, matching the slide-left
    // used when screens are opened from here.
    finish();
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  private void initViwes() {

    snackbarCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.snackbarCoordinatorLayout);
    snackbarCoordinatorLayout.setBackgroundColor(Color.WHITE);

    nestedScrollView = (NestedScrollView) findViewById(R.id.nestedScrollViewSpec);
    llCompat = (LinearLayoutCompat) findViewById(R.id.llCompat);

    imgHeader = (DynamicHeightImageView) findViewById(R.id.bgheader);
    if (imgHeader!=null) {
      imgHeader.setOnClickListener(this);
    }
    // header height ratio
    if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE) {
      imgHeader.setHeightRatio(0.3);
    } else {
      imgHeader.setHeightRatio(0.5);
    }

    // code
    codeCard = (CardView) findViewById(R.id.code_card);
    barcodeCard = (CardView) findViewById(R.id.barcode_card);
    // Only the barcode card is clickable, opening the barcode image full screen; the text code
    // card has no listener.
    barcodeCard.setOnClickListener(this);
    code = (TextView) findViewById(R.id.code);
    barcode = (DynamicHeightImageView) findViewById(R.id.barcode);

    txtDescription = (TextView) findViewById(R.id.txtDescription);

    btnSite = (Button) findViewById(R.id.btnSite);
    btnSite.setOnClickListener(this);

    btnFeed = (Button) findViewById(R.id.btnFeed);
    btnFeed.setOnClickListener(this);

    Button btnCall = (Button) findViewById(R.id.btnCall);
    btnCall.setOnClickListener(this);

    mLayoutManager = new LinearLayoutManager(this);
    listRecyclerView = (RecyclerView) findViewById(R.id.address_recycler_view);
    listRecyclerView.setHasFixedSize(true);
    listRecyclerView.setLayoutManager(mLayoutManager);
    adapter = new Address_Recycler_Adapter(SpecialofferActivity.this, addressesList);
    listRecyclerView.setAdapter(adapter);
    // With nested scrolling off, the address list scrolls together with the surrounding
    // NestedScrollView instead of on its own.
    listRecyclerView.setNestedScrollingEnabled(false);


    Button btnMap = (Button) findViewById(R.id.btnMap);
    btnMap.setOnClickListener(this);
  }

  private void getSpecialoffer() {
    Map<String, String> map = new HashMap<>();
    // The parameter names "id" and "city_id" are the query keys the API call receives.
    map.put("id", String.valueOf(specialofferId));
    map.put("city_id", cityId);
    // The subscription is kept so onDestroy can cancel a request that is still running.
    getSpecialofferSubscription = NetworkRequest.performAsyncRequest(service.getSpecialofferWithout(map),
        (spec) -> {
          fillSpecialoffer(spec);
          Log.d(LOG_TAG, "===>>> addresses");
          // The request is made once from onCreate, so the list is empty here and addAll fills it
          // rather than adding duplicates.
          addressesList.addAll(spec.getAddresses());
          adapter.notifyDataSetChanged();
          // The content container is made visible only on success; the error path leaves it as it
          // was.
          llCompat.setVisibility(View.VISIBLE);
        }, (error) -> {
          // On failure the offer stays null, so the buttons that depend on it remain inert.
          showSnackBar(getString(R.string.sale_det_ac_error));
          Log.e(LOG_TAG, "ERROR >> ", error);
        });
  }

  private void fillSpecialoffer(Specialoffer spec) {
    // Stored in the field so the click and menu handlers can read the loaded offer later.
    specialoffer = spec;

    CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
    collapsingToolbarLayout.setTitle(specialoffer.getCompanyTitle());
    collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(R.color.colorPrimary));

    // Picasso shows the loading image while the picture downloads and the no_image picture if it
    // fails.
    Picasso.with(this)
        .load(specialoffer.getPicNormal())
        .error(R.mipmap.no_image)        // optional
        .placeholder(R.mipmap.loading)   // optional
        .into(imgHeader);

    txtDescription.setText(specialoffer.getDescription());

    // Only null hides the card; an empty string still shows it with blank text.
    if (specialoffer.getCode()!=null) {
      code.setText(specialoffer.getCode());
      codeCard.setVisibility(View.VISIBLE);
    } else {
      codeCard.setVisibility(View.GONE);
    }

    // The barcode value is treated as an image URL and loaded like the header picture, not drawn
    // from the code text.
    if (specialoffer.getBarcode()!=null) {
      Picasso.with(this)
          .load(specialoffer.getBarcode())
          .error(R.mipmap.no_image)        // optional
          .placeholder(R.mipmap.loading)   // optional
          .into(barcode);
      barcodeCard.setVisibility(View.VISIBLE);
    } else {
      barcodeCard.setVisibility(View.GONE);
    }
    Log.d(LOG_TAG, "===>>> and ddd");

  }

  // Shows an error snackbar.
  private void showSnackBar(String message) {
    // Setting an action, even with an empty listener, gives the snackbar an "Ok" button that
    // dismisses it when tapped.
    Snackbar snackbar = Snackbar.make(findViewById(R.id.snackbarCoordinatorLayout), message,  Snackbar.LENGTH_SHORT)
        .setAction("Ok", new View.OnClickListener() {
          @Override
          public void onClick(View view) {
          }
        });

    snackbar.setActionTextColor(Color.WHITE);
    View snackbarView = snackbar.getView();
    snackbarView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    // The snackbar's text view is found through the design library's id so its colour can be
    // forced to white against the primary-coloured background.
    TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
    textView.setTextColor(Color.WHITE);
    snackbar.show();
  }


  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btnCall:
        if (specialoffer!=null && specialoffer.getPhone()!=null) {
          // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
          // call.
          Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + specialoffer.getPhone()));
          startActivity(intent);
        }
        break;
      case R.id.btnSite:
        if (specialoffer!=null && specialoffer.getSite()!=null) {
          loadCustomTabs(specialoffer.getSite());
        }
        break;

      case R.id.btnMap:
        if (specialoffer!=null) {
          // The three extras here must match those sent from the map menu item in
          // onOptionsItemSelected, since both open the same map screen.
          Intent intent = new Intent(this, SpecialMapActivity.class);
          Bundle bundle = new Bundle();
          bundle.putString("companyId", specialoffer.getCompanyId());
          bundle.putString("specialofferId", specialoffer.getId());
          bundle.putString("companyTitle", specialoffer.getCompanyTitle());
          intent.putExtras(bundle);

          startActivity(intent);
          overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        break;

      case R.id.btnFeed:
        // Unlike the other buttons, feedback does not depend on the offer and works before the
        // response arrives.
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        break;

      case R.id.bgheader:
        if (specialoffer!=null) {
          Intent intPreview = new Intent(this, ViewImageActivity.class);
          Bundle bundle = new Bundle();
          // The header's normal-size picture is passed under the key "picBig", which the viewer
          // reads.
          bundle.putString("picBig", specialoffer.getPicNormal());
          bundle.putString("companyTitle", specialoffer.getCompanyTitle());
          intPreview.putExtras(bundle);
          startActivity(intPreview);
          overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        break;

      case R.id.barcode_card:
        if (specialoffer!=null) {
        Intent intentpr = new Intent(this, ViewImageActivity.class);
        Bundle bundle = new Bundle();
        // The barcode URL is sent under the same "picBig" key so the same image viewer shows it.
        bundle.putString("picBig", specialoffer.getBarcode());
        bundle.putString("companyTitle", specialoffer.getCompanyTitle());
        intentpr.putExtras(bundle);
        startActivity(intentpr);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_specialoffer, menu);
    // Returning true makes the inflated menu visible.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {


    if (item.getItemId() == R.id.menu_item_map) {
      if (specialoffer!=null) {
        Intent intent = new Intent(this, SpecialMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("companyId", specialoffer.getCompanyId());
        bundle.putString("specialofferId", specialoffer.getId());
        bundle.putString("companyTitle", specialoffer.getCompanyTitle());
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
      }
    }

    // Every item, including the map item already handled above, is still passed on to the
    // superclass.
    return super.onOptionsItemSelected(item);
  }

  public void loadCustomTabs(String url) {

    if (!url.startsWith("http://") && !url.startsWith("https://")){
      url = "http://" + url;
    }

    CustomTabsIntent customTabsIntent = buildCustomTabsIntent();
    customTabsIntent.launchUrl(this, Uri.parse(url));
  }

  private CustomTabsIntent buildCustomTabsIntent() {
    CustomTabsIntent.Builder customTabsIntent = new CustomTabsIntent.Builder();


    customTabsIntent.setShowTitle(true);
    customTabsIntent.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));

    // The back-arrow drawable is decoded into a bitmap because the close button icon of Custom
    // Tabs takes a Bitmap.
    customTabsIntent.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_action_back));

    //animations
    customTabsIntent.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left);
    customTabsIntent.setExitAnimations(this, R.anim.slide_in_left, R.anim.slide_out_right);

    return customTabsIntent.build();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Cancelling here stops the callback from writing into views of an activity that has been
    // destroyed.
    if (getSpecialofferSubscription!=null && !getSpecialofferSubscription.isUnsubscribed()) {
      getSpecialofferSubscription.unsubscribe();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    accounts = mAccountManager.getAccountsByType("today.hotsale.app");

  }

}
