/*
 * Shows one sale and lets the user act on it. onCreate takes the sale id from the intent, finds
 * the city from the first account of the app's type or from Preferences, and builds one
 * ApiService. It then sets up the toolbar and views before getSale requests the sale. A successful
 * answer sets the sale field through fillSale and fills the address list; until then sale is null,
 * and the click and menu handlers check it first. Adding to favourites needs an account, then
 * fetches the user's lists, asks in a dialog which one to use and posts the sale to it. onDestroy
 * cancels all three requests.
 */
package today.hotsale.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscription;

import today.hotsale.app.adapters.Address_Recycler_Adapter;
import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.Address;
import today.hotsale.app.entities.FavoriteList;
import today.hotsale.app.entities.Sale;
import today.hotsale.app.ui.DynamicHeightImageView;
import today.hotsale.app.utils.Utils;

/**
 * Detail screen for one sale, whose id arrives in the "ID" int extra: picture, texts, prices,
 * dates and the shops' addresses, with the shop's site, call, map and feedback buttons, and a
 * menu to add it to one of the user's favourite lists.
 */
public class SaleDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    private final static String LOG_TAG = "SaleDetailsActivity";

    private Address_Recycler_Adapter adapter;
    /**
     * The same list object is handed to the adapter in initViews; getSale appends to it and then
     * notifies the adapter.
     */
    private ArrayList<Address> addressesList = new ArrayList<>();

    /**
     * Keeps the string form of the intent's id, which is sent as "id" and as "sale_id".
     */
    private String saleId = "0";
    private String cityId = "0";
    /**
     * Null until getSale succeeds; onClick and onOptionsItemSelected take a non-null value as the
     * sign that the sale can be acted on.
     */
    private Sale sale;

    private DynamicHeightImageView imgHeader;

    private ApiService service;
    private Subscription getSaleSubscription, getListsSubscription, addToFavoriteSubscription;
    private AccountManager mAccountManager;
    /**
     * Read in onCreate for the city, and read again in chooseFavoriteList because the user may
     * have signed in since then.
     */
    private Account[] accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_details);

        // A missing extra gives 0, so the request then asks for id "0".
        saleId = String.valueOf(getIntent().getIntExtra("ID", 0));

        // The city as SpecialofferActivity finds it: the account's, else the saved one.
        mAccountManager = AccountManager.get(this);
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");
        if (accounts.length == 0) {
            MainApp.getPreferences().loadPreferences();
            cityId = MainApp.getPreferences().strCityID;
        } else {
            cityId = mAccountManager.getUserData(accounts[0], "cityId");
        }

        service = RestAPIBuilder.buildRetrofitService();

        // The order matters: fillSale sets the title through the action bar installed by
        // loadToolbar, and the getSale callbacks use imgHeader and adapter from initViews.
        loadToolbar();
        initViews();
        getSale();
    }

    private void loadToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.mipmap.ic_action_back));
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
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void initViews() {
        imgHeader = (DynamicHeightImageView) findViewById(R.id.bgheader);
        imgHeader.setOnClickListener(this);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            imgHeader.setHeightRatio(0.3);
        } else {
            imgHeader.setHeightRatio(0.5);
        }

        findViewById(R.id.btnSite).setOnClickListener(this);
        findViewById(R.id.btnCall).setOnClickListener(this);
        findViewById(R.id.btnMap).setOnClickListener(this);
        findViewById(R.id.btnFeed).setOnClickListener(this);

        RecyclerView listRecyclerView = (RecyclerView) findViewById(R.id.address_recycler_view);
        listRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Address_Recycler_Adapter(this, addressesList);
        listRecyclerView.setAdapter(adapter);
        // The list moves with the outer NestedScrollView.
        listRecyclerView.setNestedScrollingEnabled(false);
    }

    private void getSale() {
        Map<String, String> map = new HashMap<>();
        map.put("id", saleId);
        map.put("city_id", cityId);
        getSaleSubscription = NetworkRequest.performAsyncRequest(service.getSaleWithout(map),
                (loaded) -> {
                    fillSale(loaded);
                    // Addresses join the shared list only after fillSale has run, and the llSale
                    // block is made visible only once it is filled.
                    addressesList.addAll(loaded.getAddresses());
                    adapter.notifyDataSetChanged();
                    findViewById(R.id.llSale).setVisibility(View.VISIBLE);
                }, (error) -> {
                    // sale stays null, so the buttons and menu items do nothing.
                    showSnackBar(getString(R.string.sale_det_ac_error));
                    Log.e(LOG_TAG, "ERROR >> ", error);
                });
    }

    private void fillSale(Sale loaded) {
        // Set first, so the buttons and the favourite menu item start working with this sale.
        sale = loaded;

        getSupportActionBar().setTitle(sale.getCompanyTitle());

        // Picasso shows the loading image while it fetches and no_image if the load fails.
        Picasso.with(this)
                .load(sale.getPicNormal())
                .error(R.mipmap.no_image)
                .placeholder(R.mipmap.loading)
                .into(imgHeader);

        ((TextView) findViewById(R.id.txtCompanyTitle)).setText(sale.getCompanyTitle());
        ((TextView) findViewById(R.id.txtDescription)).setText(sale.getDescription());

        // A missing or zero price or percent is not shown.
        TextView oldPrice = (TextView) findViewById(R.id.txtOldPrice);
        // "0" or "0.00" hides the old price, while "1500" is shown struck through; the new price
        // below follows the same rule without the strike.
        if (sale.getOldPrice() != null && Float.parseFloat(sale.getOldPrice()) != 0) {
            oldPrice.setText(sale.getOldPrice());
            oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            oldPrice.setVisibility(View.GONE);
        }
        TextView newPrice = (TextView) findViewById(R.id.txtNewPrice);
        if (sale.getNewPrice() != null && Float.parseFloat(sale.getNewPrice()) != 0) {
            newPrice.setText(sale.getNewPrice());
        } else {
            newPrice.setVisibility(View.GONE);
        }
        TextView percent = (TextView) findViewById(R.id.txtPercent);
        // The percent is parsed as a whole number: "15" shows as "- 15 %", and "0" hides the view.
        if (sale.getPercent() != null && Integer.parseInt(sale.getPercent()) != 0) {
            percent.setText("- " + sale.getPercent() + " %");
        } else {
            percent.setVisibility(View.GONE);
        }

        // A two-digit day and the full month name, with month names taken from
        // Utils.myDateFormatSymbols; start and end are joined by " - ".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM", Utils.myDateFormatSymbols);
        ((TextView) findViewById(R.id.txtDates)).setText(
                simpleDateFormat.format(Utils.convertToDate(sale.getDateStart())) + " - "
                        + simpleDateFormat.format(Utils.convertToDate(sale.getDateEnd())));
    }

    private void showSnackBar(String message) {
        // The same white-on-primary bar as the other screens; the empty "Ok" listener only adds a
        // button that dismisses it.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.saleCoordinatorLayout), message, Snackbar.LENGTH_SHORT)
                .setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public void onClick(View view) {
        // Feedback works before the sale has loaded; the rest needs it.
        if (view.getId() == R.id.btnFeed) {
            startActivity(new Intent(this, FeedbackActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            return;
        }
        // Clicks on the other views are ignored before the sale loads, or after its load failed.
        if (sale == null) return;

        switch (view.getId()) {
            case R.id.btnCall:
                // A missing phone or site makes that button do nothing.
                if (sale.getCompanyPhone() != null) {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user places
                    // the call.
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sale.getCompanyPhone())));
                }
                break;
            case R.id.btnSite:
                if (sale.getCompanySite() != null) {
                    loadCustomTabs(sale.getCompanySite());
                }
                break;
            case R.id.btnMap: {
                Intent intent = new Intent(this, MapsActivity.class);
                Bundle bundle = new Bundle();
                // MapsActivity receives the company id as a string extra, converted here from the
                // sale.
                bundle.putString("companyId", String.valueOf(sale.getCompanyId()));
                bundle.putString("companyTitle", sale.getCompanyTitle());
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            }
            case R.id.bgheader: {
                Intent intent = new Intent(this, ViewImageActivity.class);
                Bundle bundle = new Bundle();
                // The header opens the large picture, not the normal one it displays.
                bundle.putString("picBig", sale.getPicBig());
                bundle.putString("companyTitle", sale.getCompanyTitle());
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sale_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than add favourite, and any item tapped before the sale loads, fall through
        // to the default handling.
        if (sale != null) {
            if (item.getItemId() == R.id.menu_item_add_favorite) {
                chooseFavoriteList();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Without an account the user signs in first; with one, the sale goes into the list chosen
     * among the user's lists.
     */
    private void chooseFavoriteList() {
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");
        if (accounts.length == 0) {
            startActivityForResult(new Intent(this, LoginActivity.class), MainActivity.REQUEST_CODE_REGISTER);
            return;
        }

        // No options are sent with this request.
        getListsSubscription = NetworkRequest.performAsyncRequest(service.getFavoriteLists(new HashMap<>()),
                (favoriteLists) -> {
                    final List<FavoriteList> lists = favoriteLists.getFavoriteLists();
                    // With no lists there is nothing to choose from, so no dialog opens.
                    if (lists.size() == 0) {
                        showSnackBar(getString(R.string.sale_details_no_lists));
                        return;
                    }
                    ArrayList<String> titles = new ArrayList<>();
                    for (FavoriteList list : lists) {
                        titles.add(list.getTitle());
                    }
                    // Titles are in the same order as lists, so the tapped position picks the
                    // matching list: position 1 of titles A and B adds the sale to B's id.
                    new MaterialDialog.Builder(this)
                            .title(R.string.sale_details_choose_list)
                            .items(titles)
                            .itemsCallback((dialog, itemView, position, text) -> addToFavorite(lists.get(position).getId()))
                            .show();
                }, (error) -> {
                    showSnackBar(getString(R.string.sale_details_fav_error));
                    Log.e(LOG_TAG, "ERROR >> ", error);
                });
    }

    private void addToFavorite(String listId) {
        Map<String, String> map = new HashMap<>();
        // saleId is the intent's id, the same one used to load the sale.
        map.put("sale_id", saleId);
        map.put("list", listId);
        addToFavoriteSubscription = NetworkRequest.performAsyncRequest(service.addToFavorite(map),
                (result) -> {
                    // A null status fails the comparison and shows the error bar, like any other
                    // status.
                    if ("good".equals(result.getResponse().getStatus())) {
                        showSnackBar(getString(R.string.sale_details_fav_good));
                    } else {
                        showSnackBar(getString(R.string.sale_details_fav_error));
                    }
                }, (error) -> {
                    showSnackBar(getString(R.string.sale_details_fav_error));
                    Log.e(LOG_TAG, "ERROR >> ", error);
                });
    }

    public void loadCustomTabs(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setShowTitle(true);
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        // The back arrow is decoded to a bitmap because the close button takes a Bitmap.
        builder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_action_back));
        // The enter and exit slides match those used for this app's own screen changes.
        builder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left);
        builder.setExitAnimations(this, R.anim.slide_in_left, R.anim.slide_out_right);
        builder.build().launchUrl(this, Uri.parse(url));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each of the three subscriptions is null if its request never started, and each is
        // stopped only while it is still running.
        if (getSaleSubscription != null && !getSaleSubscription.isUnsubscribed()) {
            getSaleSubscription.unsubscribe();
        }
        if (getListsSubscription != null && !getListsSubscription.isUnsubscribed()) {
            getListsSubscription.unsubscribe();
        }
        if (addToFavoriteSubscription != null && !addToFavoriteSubscription.isUnsubscribed()) {
            addToFavoriteSubscription.unsubscribe();
        }
    }
}
