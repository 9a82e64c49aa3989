/*
 * Runs the app's main screen: a toolbar titled with the current city, a tab strip over a ViewPager
 * whose pages are swapped by drawer clicks, an ad banner, and several one-off prompts. The city is
 * kept in two places: in the user data of the first account of type "today.hotsale.app" when one
 * exists, and in the MainApp preferences otherwise. Every subcategory request reads the city from
 * the same place that account check picks. onCreate sets the title, pager, header image and
 * drawer, in that order, then the share and rating prompts and ads. Building the drawer fires its
 * initially selected item, so the companies page loads at once. onResume re-reads the accounts
 * and, with an account, registers the push token and may open the one-time coin box screen.
 * Pending network subscriptions are held in fields and cancelled in onDestroy.
 */
package today.hotsale.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsContextWrapper;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.squareup.picasso.Picasso;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import rx.Subscription;

import today.hotsale.app.adapters.ViewPagerAdapter;
import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.db.DBContenetProvider;
import today.hotsale.app.entities.Subcategories;
import today.hotsale.app.entities.Subcategory;
import today.hotsale.app.ui.ZoomOutPageTransformer;
import today.hotsale.app.utils.ChangeCityDialog;

/**
 * The activity owns one ViewPagerAdapter for its whole life; each drawer choice clears it and
 * refills it with new fragments instead of creating a new adapter.
 */
public class MainActivity
        extends AppCompatActivity {
    /**
     * Tag for every Log call in this class, including the ones in lambdas and in LoadCityTask.
     */
    private static final String LOG_TAG = "MainActivity";
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    private ApiService service;
    /**
     * Handles of pending requests. getSubcategoriesSubscription is shared by loadSubcategories and
     * loadSpecail, so starting either cancels the other's request. onDestroy unsubscribes all
     * four.
     */
    private Subscription getSubcategoriesSubscription, sendCitySubscription, checkVersionSubscription, sendPushSubscription;
    private ProgressBar progressBar;
    /**
     * Fetched in onCreate and fetched again in loadSubcategories and loadSpecail. The account
     * lookups and user-data reads all go through it.
     */
    private AccountManager mAccountManager;
    private AdView mAdView;
    /**
     * Request code passed with every LoginActivity start, from the coins and favorites drawer
     * items.
     */
    public static final int REQUEST_CODE_REGISTER = 1233;
    /**
     * Snapshot of this app's accounts, reloaded in onResume, the tablet drawer branch, the
     * subcategory loads, changeCity and LoadCityTask. Only index 0 is ever read, and only after a
     * length check in the same method or callback.
     */
    Account[] accounts;
    /**
     * Drawer header built by buildDrawerHeader. It holds a single profile with identifier 1, which
     * updateAccountHeader later replaces.
     */
    AccountHeader headerResult;
    /**
     * Most recent title lookup started by changeCity. A new task is created per city change,
     * because an AsyncTask instance can be executed only once.
     */
    LoadCityTask loadCityTask;
    DrawerBuilder drawerBuilder;
    /**
     * Chosen by getRandomHeaderImage in onCreate before the drawer is built. buildDrawerHeader
     * reads it, so it must be set first.
     */
    Drawable headerBackground;
    /**
     * Either a sliding drawer or, on two-column layouts in landscape, a view embedded in the
     * nav_tablet container.
     */
    private Drawer mainDrawer;
    /**
     * Built once in loadAds and reused for the banner and for every interstitial load.
     */
    private AdRequest adRequest;
    /**
     * Replaced by a new instance on each click of the ads area, so each click loads a fresh
     * interstitial.
     */
    private InterstitialAd interstitial;
    /**
     * Non-cancelable progress dialog, built once in loadAds and shown while an interstitial loads.
     * Only the interstitial callbacks dismiss it.
     */
    private MaterialDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.app_name));
        setSupportActionBar(toolbar);
        service = RestAPIBuilder.buildRetrofitService();

        // With no account of this type, the city and its title come from preferences; otherwise
        // the title comes from the first account's "cityTitle" user data.
        mAccountManager = AccountManager.get(getBaseContext());
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");
        if (accounts.length == 0) {
            Log.d(LOG_TAG, "set default city");
            // Preferences are loaded before the check, so strCityID reflects what an earlier
            // session saved.
            MainApp.getPreferences().loadPreferences();
            if (!TextUtils.isEmpty(MainApp.getPreferences().strCityID)) {
                Log.d(LOG_TAG, "load default city");

                // Loaded again before the title is read from strCityTitle.
                MainApp.getPreferences().loadPreferences();

                getSupportActionBar().setTitle(MainApp.getPreferences().strCityTitle);

            } else {
                // First run without an account and without a saved city. A fallback city is saved
                // so later requests always have a city_id to send, and the share and rating
                // prompts are first due 7 and 3 days after it.
                MainApp.getPreferences().strCityID = "4400";
                MainApp.getPreferences().strCityTitle = "Москва";
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Calendar due = Calendar.getInstance();
                due.add(Calendar.DATE, 3);
                MainApp.getPreferences().strSetFeedBackDate = sdf.format(due.getTime());
                due.add(Calendar.DATE, 4);
                MainApp.getPreferences().strShareFriendDate = sdf.format(due.getTime());
                MainApp.getPreferences().savePreferences();
                getSupportActionBar().setTitle(MainApp.getPreferences().strCityTitle);
                Log.d(LOG_TAG, "save default city");
            }
        } else {
            // Only the title is set here. The account's "cityId" is read later, by each
            // subcategory request.
            getSupportActionBar().setTitle(mAccountManager.getUserData(accounts[0], "cityTitle"));
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Passing true draws pages in reverse order, as the ZoomOutPageTransformer overlaps
        // neighbouring pages while it scales them.
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        // The adapter starts empty. The drawer's initial click, fired during createMainDrawer,
        // fills it with the companies page.
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Binding the tabs to the pager makes the TabLayout rebuild its tabs each time the adapter
        // is notified. loadFavorite relies on this when it reads tabs by index.
        tabLayout.setupWithViewPager(viewPager);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Must run before createMainDrawer, because buildDrawerHeader uses headerBackground.
        headerBackground = getRandomHeaderImage();

        // Needs the adapter, tabLayout and progressBar already assigned, because the initial
        // drawer click runs loadCompaniesFragment right away.
        createMainDrawer(toolbar);

        // Both prompts are checked once per creation, so a screen rotation that recreates the
        // activity checks them again.
        checkFeedBack();

        loadAds();

    }


    /**
     * Prepares two kinds of ads. The banner loads at once and is made visible only after its ad
     * arrives. The interstitial loads only when the ads area is tapped.
     */
    private void loadAds() {
        // Built without being shown. showAdInterstitial shows it each time an interstitial starts
        // loading, and cancelable(false) keeps it up until a load callback dismisses it.
        dialog = new MaterialDialog.Builder(this)
                .title(R.string.loading)
                .progress(true, 0)
                .cancelable(false)
                .progressIndeterminateStyle(true)
                .build();


        mAdView = (AdView) findViewById(R.id.adView);
        adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        // Setting the banner to VISIBLE on load means it stays at whatever visibility the layout
        // gives it until an ad is actually filled.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }
        });

        // The whole ads container reacts to taps, so a tap anywhere in it starts an interstitial
        // load.
        RelativeLayout rlAds = (RelativeLayout) findViewById(R.id.rlAds);

        rlAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdInterstitial();
            }
        });
    }

    /**
     * Shows the progress dialog, builds a new interstitial with the "want more" unit id, and loads
     * it with the shared adRequest. The listener shows the ad once it loads and removes the dialog
     * on success or failure.
     */
    private void showAdInterstitial() {


        // Shown before the load starts, so there is progress feedback while the request runs.
        dialog.show();

        interstitial = new InterstitialAd(MainActivity.this);
        interstitial.setAdUnitId(getString(R.string.admob_want_more_interstitial_id));
        interstitial.loadAd(adRequest);


        // Each callback checks isShowing before dismissing, so dismiss is never called on a dialog
        // that is already gone.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad is shown only when isLoaded confirms it is ready. The dialog is dismissed
                // first so it does not sit over the ad.
                if (interstitial.isLoaded()) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    interstitial.show();
                }
            }

            // On a failed load only the dialog is closed. No ad appears and nothing else is
            // retried.
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

    }


    /**
     * nextInt(5) returns 0 to 4, and each value has a case, so the drawer_header drawable loaded
     * first is always replaced. For example, 2 selects header3 and 4 selects header5.
     */
    private Drawable getRandomHeaderImage() {
        Random random = new Random();
        int randomValue = random.nextInt(5);
        Log.d(LOG_TAG, " ===>>> Random = " + randomValue);

        Drawable background = ContextCompat.getDrawable(this, R.mipmap.drawer_header);

        switch (randomValue) {
            case 0:
                background = ContextCompat.getDrawable(this, R.mipmap.header1);
                break;
            case 1:
                background = ContextCompat.getDrawable(this, R.mipmap.header2);
                break;
            case 2:
                background = ContextCompat.getDrawable(this, R.mipmap.header3);

                break;
            case 3:
                background = ContextCompat.getDrawable(this, R.mipmap.header4);
                break;
            case 4:
                background = ContextCompat.getDrawable(this, R.mipmap.header5);
                break;

        }
        return background;
    }

    /**
     * Accounts are re-read on every resume, so a login finished in another activity is seen as
     * soon as the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");

        accounts = mAccountManager.getAccountsByType("today.hotsale.app");
        // Push registration and the coin box screen both run only when an account of this type
        // exists.
        if (accounts.length != 0) {
            checkSendPush();
            checkBoxCoin();
            Log.d(LOG_TAG, " accounts count = 0");
        } else {
            Log.d(LOG_TAG, " accounts count = " + accounts.length);
        }
    }

    /**
     * Sends the Firebase token to the server only while no registration id is stored (the stored
     * string is empty). The id is saved only after the server answers status "good". Any other
     * status or an error leaves it unset, so the send repeats on the next resume.
     */
    private void checkSendPush() {
        MainApp.getPreferences().loadPreferences();
        if ("".equals(MainApp.getPreferences().strPushRegID)) {
            Map<String, String> options = new HashMap<>();
            // getToken may return null before the token is ready. The map then carries null for
            // "push".
            options.put("push", FirebaseInstanceId.getInstance().getToken());

            sendPushSubscription = NetworkRequest.performAsyncRequest(service.updatePush(options), (result) -> {
                // Preferences are reloaded right before the write so other fields saved meanwhile
                // are not overwritten with stale values. The token is then read again rather than
                // taken from the request.
                if (result.getResponse().getStatus().equals("good")) {
                    MainApp.getPreferences().loadPreferences();
                    MainApp.getPreferences().strPushRegID = FirebaseInstanceId.getInstance().getToken();
                    MainApp.getPreferences().savePreferences();
                }
            }, (error) -> {
                // Errors are only logged. Nothing is stored, which leaves the next resume to
                // retry.
                Log.e(LOG_TAG, "ERROR !!", error);
            });

        }

    }

    /**
     * Wrapping the base context with IconicsContextWrapper lets icon-font glyphs in inflated
     * layouts render. It has to happen here, before any views are inflated.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    /**
     * Shows the single companies page for drawer item 55. The pager gets one untitled
     * CompaniesFragment and the tab strip is hidden.
     */
    private void loadCompaniesFragment() {
        // The clear is notified on its own before the new page is added, so the pager sees the
        // page count change twice rather than a same-size swap.
        adapter.clear();
        adapter.notifyDataSetChanged();
        adapter.addFragment(new CompaniesFragment(), "");
        adapter.notifyDataSetChanged();

        // The progress bar is hidden as well, in case an earlier subcategory load left it visible.
        tabLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Builds the header, then the drawer. Each item carries a numeric identifier that the click
     * listener dispatches on: 55 companies, 56 coins, 57 settings, 58 help, 59 contact, 60 cities,
     * 61 favorites, 63 personal, 64 opening weeks, 65 expert advice. The remaining ids (1 to 19)
     * are category ids passed straight to loadSubcategories. Item 55 starts selected and
     * withFireOnInitialOnClick runs its click during build.
     */
    private void createMainDrawer(Toolbar toolbar) {

        // build header
        buildDrawerHeader();

        // Changing or reusing an identifier here changes the request sent. A category item's
        // identifier becomes the category_id parameter, and a clash with 55 to 65 would route the
        // item to that action instead.
        drawerBuilder = new DrawerBuilder()
                .withActivity(this)
                .withTranslucentStatusBar(false)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withHeader(R.layout.header)
                .withAccountHeader(headerResult)
                .withActionBarDrawerToggleAnimated(true)
                .addDrawerItems(
                        new SectionDrawerItem().withName(getResources().getString(R.string.drawer_item_actual)),

                        new PrimaryDrawerItem().withName(getResources().getString(R.string.drawer_item_shops))
                                .withIcon(GoogleMaterial.Icon.gmd_style).withIdentifier(55).withSelectable(true).withSelectedTextColorRes(R.color.colorPrimary)
                                .withSelectedIconColorRes(R.color.colorPrimary),

                        new PrimaryDrawerItem().withName(getResources().getString(R.string.draver_item_favorite))
                                .withIcon(GoogleMaterial.Icon.gmd_favorite).withIdentifier(61).withSelectable(true).withSelectedTextColorRes(R.color.colorPrimary)
                                .withSelectedIconColorRes(R.color.colorPrimary),

                        new PrimaryDrawerItem().withName(getResources().getString(R.string.draver_item_personal))
                                .withIcon(GoogleMaterial.Icon.gmd_face).withIdentifier(63).withSelectable(true).withSelectedTextColorRes(R.color.colorPrimary)
                                .withSelectedIconColorRes(R.color.colorPrimary),

                        new PrimaryDrawerItem().withName(getResources().getString(R.string.draver_open_week))
                                .withIcon(GoogleMaterial.Icon.gmd_loyalty).withIdentifier(64).withSelectable(false).withSelectedTextColorRes(R.color.colorPrimary)
                                .withSelectedIconColorRes(R.color.colorPrimary),

                        new PrimaryDrawerItem().withName(getResources().getString(R.string.draver_advice_expert))
                                .withIcon(GoogleMaterial.Icon.gmd_extension).withIdentifier(65).withSelectable(false).withSelectedTextColorRes(R.color.colorPrimary)
                                .withSelectedIconColorRes(R.color.colorPrimary),

                        new PrimaryDrawerItem().withName(getResources().getString(R.string.drawer_item_coins))
                                .withIcon(GoogleMaterial.Icon.gmd_brightness_1).withIdentifier(56).withSelectable(false),

                        new SectionDrawerItem().withName(getResources().getString(R.string.drawer_item_category)),

                        new PrimaryDrawerItem().withName(getResources().getString(R.string.drawer_item_cloth)).withIcon(R.mipmap.ic_food)
                                .withIdentifier(1).withSelectedTextColorRes(R.color.colorPrimary)
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),
                        new PrimaryDrawerItem()
                                .withName(getResources().getString(R.string.drawer_item_cloth2))
                                .withDescription(getResources().getString(R.string.drawer_item_cloth2_desc))
                                .withIcon(R.mipmap.ic_clothes_shoes).withIdentifier(3)
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)).withSelectedTextColorRes(R.color.colorPrimary),

                        new PrimaryDrawerItem().withName(getResources().getString(R.string.drawer_item_bags))
                                .withIcon(R.mipmap.ic_card_travel_black_24dp).withIdentifier(4)
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)).withSelectedTextColorRes(R.color.colorPrimary),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.drawer_item_kids)).withIcon(R.mipmap.ic_beauty)
                                .withIdentifier(14).withSelectable(true).withSelectedTextColorRes(R.color.colorPrimary)
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.drawer_item_travel))
                                .withDescription(getResources().getString(R.string.drawer_item_acssesuare)).withIcon(R.mipmap.ic_gifts)
                                .withIdentifier(16).withSelectable(true).withSelectedTextColorRes(R.color.colorPrimary)
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),
                        new PrimaryDrawerItem()
                                .withName(getResources().getString(R.string.drawer_item_cloth3))
                                .withDescription(getResources().getString(R.string.drawer_item_cloth3_desc))
                                .withIcon(R.mipmap.ic_clothes_shoes).withIdentifier(2)
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)).withSelectedTextColorRes(R.color.colorPrimary),

                        new PrimaryDrawerItem().withName(getResources().getString(R.string.drawer_item_learn)).withIcon(R.mipmap.ic_kids)
                                .withIdentifier(11).withSelectable(true).withSelectedTextColorRes(R.color.colorPrimary)
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),


                        new PrimaryDrawerItem().withName(getResources().getString(R.string.drawer_item_child_clo))
                                .withIcon(R.mipmap.ic_kids)
                                .withIdentifier(12).withSelectable(true).withSelectedTextColorRes(R.color.colorPrimary)
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.drawer_item_present)).withIcon(R.mipmap.ic_study)
                                .withIdentifier(13).withSelectable(true).withSelectedTextColorRes(R.color.colorPrimary)
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.drawer_item_office)).withIcon(R.mipmap.ic_animals)
                                .withIdentifier(15).withSelectable(true).withSelectedTextColorRes(R.color.colorPrimary)
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.drawer_item_food)).withIcon(R.mipmap.ic_travel)
                                .withIdentifier(17).withSelectable(true).withSelectedTextColorRes(R.color.colorPrimary)
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),

                        new PrimaryDrawerItem().withName(getResources().getString(R.string.drawer_item_rest)).withIcon(R.mipmap.ic_travel)
                                .withIdentifier(7).withSelectable(true).withSelectedTextColorRes(R.color.colorPrimary)
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.drawer_item_book)).withIcon(R.mipmap.ic_sports)
                                .withIdentifier(6).withSelectable(true).withSelectedTextColorRes(R.color.colorPrimary)
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.drawer_item_health)).withIcon(R.mipmap.ic_soft)
                                .withIdentifier(8).withSelectable(true).withSelectedTextColorRes(R.color.colorPrimary)
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.drawer_item_tech)).withIcon(R.mipmap.ic_electronics)
                                .withIdentifier(5).withSelectedTextColorRes(R.color.colorPrimary)
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.drawer_item_home)).withIcon(R.mipmap.ic_home)
                                .withIdentifier(9).withSelectable(true).withSelectedTextColorRes(R.color.colorPrimary)
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.drawer_item_repairs)).withIcon(R.mipmap.ic_rem)
                                .withIdentifier(10).withSelectable(true).withSelectedTextColorRes(R.color.colorPrimary)
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.drawer_item_animal)).withIcon(R.mipmap.ic_book)
                                .withIdentifier(19).withSelectable(true).withSelectedTextColorRes(R.color.colorPrimary)
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.drawer_item_sport)).withIcon(R.mipmap.ic_auto)
                                .withIdentifier(18).withSelectable(true).withSelectedTextColorRes(R.color.colorPrimary)
                                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),


                        new SectionDrawerItem().withName(getResources().getString(R.string.drawer_item_optional)),
                        new SecondaryDrawerItem()
                                .withName(getResources().getString(R.string.drawer_item_cities))
                                .withIcon(GoogleMaterial.Icon.gmd_location_city).withIdentifier(60).withSelectable(false),
                        new SecondaryDrawerItem()
                                .withName(getResources().getString(R.string.drawer_item_settings))
                                .withIcon(GoogleMaterial.Icon.gmd_settings).withIdentifier(57).withSelectable(false),
                        new SecondaryDrawerItem().withName(getResources().getString(R.string.drawer_item_help))
                                .withIcon(GoogleMaterial.Icon.gmd_style).withIdentifier(58).withSelectable(false),
                        new SecondaryDrawerItem().withName(getResources().getString(R.string.drawer_item_contact))
                                .withIcon(GoogleMaterial.Icon.gmd_mail_outline).withIdentifier(59).withSelectable(false)
                )
                .withSelectedItem(55)
                .withFireOnInitialOnClick(true)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    // Section items fail the Nameable check or have no matching id, so clicks on
                    // them fall through without action. Returning false leaves the event
                    // unconsumed, so the drawer does its default handling.
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                        if (drawerItem != null && drawerItem instanceof Nameable) {

                            Intent intent;
                            // Coins and favorites both need an account. Without one, LoginActivity
                            // is started with REQUEST_CODE_REGISTER instead. The accounts snapshot
                            // used here is the one last refreshed, normally in onResume.
                            if (drawerItem.getIdentifier() == 56) {
                                if (accounts.length == 0) {
                                    intent = new Intent(MainActivity.this, LoginActivity.class);
                                    startActivityForResult(intent, REQUEST_CODE_REGISTER);
                                } else {
                                    intent = new Intent(MainActivity.this, CoinsActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }
                            } else if (drawerItem.getIdentifier() == 57) {
                                intent = new Intent(MainActivity.this, PreferenceActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            } else if (drawerItem.getIdentifier() == 58) {
                                // Help opens the advertising dialog rather than a new activity.
                                showReclamodatel();
                            } else if (drawerItem.getIdentifier() == 59) {

                                intent = new Intent(MainActivity.this, AboutActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            } else if (drawerItem.getIdentifier() == 60) {
                                // Opens the city picker. Its positive button updates the stored
                                // city, notifies the pages and relabels the toolbar.
                                changeCity();
                            } else if (drawerItem.getIdentifier() == 61) {
                                if (accounts.length == 0) {
                                    intent = new Intent(MainActivity.this, LoginActivity.class);
                                    startActivityForResult(intent, REQUEST_CODE_REGISTER);
                                } else {
                                    loadFavorite();
                                }
                            } else if (drawerItem.getIdentifier() == 63) {
                                // The "personal" item loads the special-offers tabs.
                                loadSpecail();
                            } else if (drawerItem.getIdentifier() == 64) {
                                intent = new Intent(MainActivity.this, OpeningweeksActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            } else if (drawerItem.getIdentifier() == 65) {
                                intent = new Intent(MainActivity.this, ExpertAdvicesActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                            } else {
                                // The -1 check skips items without an identifier. The int cast is
                                // what narrows the drawer's long identifier to the category id
                                // type.
                                if (drawerItem.getIdentifier() != -1) {
                                    if ((int) drawerItem.getIdentifier() == 55) {
                                        loadCompaniesFragment();
                                    } else {
                                        loadSubcategories((int) drawerItem.getIdentifier());
                                    }
                                }
                            }
                        }
                        return false;
                    }
                });

        // The grid_columns dimension is read as a pixel value and cast to int. A value of 2 marks
        // the wide layout that can hold an embedded drawer.
        int mColumnCount = (int) getResources().getDimension(R.dimen.grid_columns);

        if (mColumnCount == 2) {

            accounts = mAccountManager.getAccountsByType("today.hotsale.app");
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                // buildView creates the drawer's view without attaching it as a sliding drawer.
                // Adding its slider to nav_tablet keeps the menu permanently on screen in
                // landscape.
                mainDrawer = drawerBuilder.buildView();
                ViewGroup container = (ViewGroup) findViewById(R.id.nav_tablet);
                container.addView(mainDrawer.getSlider());

            } else {
                // build drawer
                mainDrawer = drawerBuilder.build();
            }

        } else {
            // build drawer
            mainDrawer = drawerBuilder.build();
        }
        // Runs after the drawer exists, so the VK profile it fetches can replace the placeholder
        // profile in headerResult.
        updateAccountHeader();
    }


    /**
     * Replaces the pager content with two fixed tabs, the favorite companies and the favorite
     * list. Both pages are built locally, so the progress bar is shown and hidden within this
     * call.
     */
    private void loadFavorite() {
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        progressBar.setVisibility(View.VISIBLE);

        adapter.clear();
        String myShops = getString(R.string.main_ac_my_shops);
        String listShop = getString(R.string.main_ac_my_sale);
        adapter.addFragment(new FavoriteCompaniesFragment(), myShops);
        adapter.addFragment(new FavoriteListFragment(), listShop);

        // The notify must come before getTabAt. The tabs exist only after setupWithViewPager's
        // listener rebuilds them from the adapter; before that getTabAt(0) and getTabAt(1) would
        // return null.
        adapter.notifyDataSetChanged();

        tabLayout.getTabAt(0).setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_favorite_border_white_48dp));
        tabLayout.getTabAt(1).setIcon(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_shopping_cart).color(Color.WHITE).sizeDp(24));

        // No request is made here; each fragment loads its own data.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows the city picker. On confirm, the chosen value is stored as the city id, the open pages
     * are told about it, and a LoadCityTask looks up the city's title to relabel the toolbar.
     */
    private void changeCity() {
        new ChangeCityDialog.Builder(MainActivity.this)
                .onPositive((dialog, which) -> {

                    // The selected index from the dialog is what gets stored and sent as the city
                    // id.
                    int cityId = dialog.getSelectedIndex();

                    // Without an account only preferences change, so later anonymous requests read
                    // strCityID. With an account the id also goes into the account's "cityId" and
                    // to the server.
                    if (accounts.length == 0) {
                        MainApp.getPreferences().strCityID = String.valueOf(cityId);
                        MainApp.getPreferences().savePreferences();
                    } else {
                        // Accounts are re-read before accounts[0] is written, in case the snapshot
                        // was taken before an account was removed or added.
                        accounts = mAccountManager.getAccountsByType("today.hotsale.app");

                        mAccountManager.setUserData(accounts[0], "cityId",
                                String.valueOf(cityId));

                        MainApp.getPreferences().strCityID = String.valueOf(cityId);
                        MainApp.getPreferences().savePreferences();

                        Map<String, String> options = new HashMap<>();
                        options.put("city_id", String.valueOf(cityId));

                        // Fire and forget, with only a success callback; the city is already saved
                        // locally whatever the server answers.
                        sendCitySubscription = NetworkRequest.performAsyncRequest(service.updateCity(options), (result) -> {
                            Log.d(LOG_TAG, "Update city =" + cityId);
                        });
                    }

                    // Pages already in the adapter are told first, then the title lookup runs in
                    // the background.
                    changeCityEvent();

                    loadCityTask = new LoadCityTask();
                    loadCityTask.execute(String.valueOf(cityId));

                })
                .build()
                .show();
    }

    /**
     * Walks every fragment the adapter currently holds and calls onCityChange on
     * FavoriteCompaniesFragment, CompaniesFragment and SalesFragment instances. Any exception is
     * swallowed per fragment, so one failing page does not stop the rest. Other fragment types,
     * such as SpecialoffersFragment and FavoriteListFragment, are not called.
     */
    private void changeCityEvent() {
        for (int i = 0; i < adapter.getCount(); i++) {
            Fragment fr = adapter.getItem(i);
            if (fr instanceof FavoriteCompaniesFragment) {
                try {
                    ((FavoriteCompaniesFragment) fr).onCityChange();
                } catch (Exception e) {
                }
            }

            if (fr instanceof CompaniesFragment) {
                try {
                    ((CompaniesFragment) fr).onCityChange();
                } catch (Exception e) {
                }
            }

            if (fr instanceof SalesFragment) {
                try {
                    ((SalesFragment) fr).onCityChange();
                } catch (Exception e) {
                }
            }
        }

    }


    /**
     * Sets the drawer's global image loader and then builds the account header with a single
     * placeholder profile whose identifier is 1.
     */
    private void buildDrawerHeader() {

        // The drawer library gets profile icons given by URI from this loader. Picasso loads them
        // and cancels a pending load when the view is reused. Without it, the URL icon set in
        // updateAccountHeader would not load.
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder) {
                Picasso.with(imageView.getContext()).load(uri).placeholder(placeholder).into(imageView);
            }

            @Override
            public void cancel(ImageView imageView) {
                Picasso.with(imageView.getContext()).cancelRequest(imageView);
            }
        });

        // Create the AccountHeader
        headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(headerBackground)
                .withSelectionListEnabledForSingleProfile(false)
                .addProfiles(
                        new ProfileDrawerItem().withIdentifier(1).withName("Загрузка ...").withIcon(R.mipmap.no_avatar)
                )
                .build();

    }

    /**
     * When a VK session exists, fetches the current user with the photo_200 field. It then swaps
     * the header's placeholder for a profile with the user's full name and photo. Without a
     * session the placeholder stays.
     */
    private void updateAccountHeader() {

        if (VKSdk.isLoggedIn()) {


            VKApi.users().get(VKParameters.from("fields", "photo_200")).executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    // The parsed model of users.get is a list; element 0 is the current user when
                    // no user ids are passed.
                    VKList vkList = (VKList) response.parsedModel;
                    VKApiUser user = (VKApiUser) vkList.get(0);

                    // Identifier 1 matches the placeholder from buildDrawerHeader, which is what
                    // lets updateProfile replace that entry instead of doing nothing.
                    ProfileDrawerItem iProfile = new ProfileDrawerItem().withIdentifier(1).withName(user.first_name + " " + user.last_name).withIcon(user.photo_200);

                    headerResult.updateProfile(iProfile);
                }

                @Override
                public void onError(VKError error) {
                    // On error only a log line is written and the placeholder profile stays.
                    Log.d(LOG_TAG, ">> onError");
                }
            });
        }
    }


    /**
     * Shows the subcategory tabs of one category. It clears the pager, shows progress, cancels the
     * previous page request, then asks the server for the category's subcategories using the city
     * chosen by the account check. setupViewPager fills the tabs on success; an error shows a
     * snackbar and hides progress.
     */
    private void loadSubcategories(int categoryId) {

        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        adapter.clear();
        adapter.notifyDataSetChanged();
        // Progress stays visible until setupViewPager or the error callback hides it.
        progressBar.setVisibility(View.VISIBLE);
        // A request of the page shown before is cancelled, so its tabs cannot join these.
        if (getSubcategoriesSubscription != null && !getSubcategoriesSubscription.isUnsubscribed()) {
            getSubcategoriesSubscription.unsubscribe();
        }

        // The account manager is fetched again with this activity as context, and the accounts
        // snapshot refreshed, so the endpoint choice reflects the current login state.
        mAccountManager = AccountManager.get(this);
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");
        // Anonymous requests use the "Without" endpoint and the city id from preferences, after
        // reloading them.
        if (accounts.length == 0) {
            MainApp.getPreferences().loadPreferences();
            Map<String, String> options = new HashMap<>();
            options.put("city_id", MainApp.getPreferences().strCityID);
            options.put("category_id", String.valueOf(categoryId));

            // The subscription is stored so the next page change or onDestroy can cancel it.
            getSubcategoriesSubscription = NetworkRequest.performAsyncRequest(service.getSalesSubcategoriesWithout(options), (subcategories) -> {
                MainActivity.this.setupViewPager(subcategories);
            }, (error) -> {
                showSnackBar(getString(R.string.main_ac_error));
                progressBar.setVisibility(View.GONE);
                Log.e(LOG_TAG, "ERROR !!", error);
            });
        } else {
            // Logged-in requests take the city from the account's "cityId" user data, which
            // changeCity keeps in step with preferences.
            Account account = accounts[0];

            String id = mAccountManager.getUserData(account, "cityId");

            Map<String, String> options = new HashMap<>();
            options.put("city_id", id);
            options.put("category_id", String.valueOf(categoryId));

            getSubcategoriesSubscription = NetworkRequest.performAsyncRequest(service.getSalesSubcategories(options), (subcategories) -> {
                MainActivity.this.setupViewPager(subcategories);
            }, (error) -> {
                showSnackBar(getString(R.string.main_ac_error));
                progressBar.setVisibility(View.GONE);
                Log.e(LOG_TAG, "ERROR !!", error);
            });
        }
    }

    /**
     * Works like loadSubcategories but for special offers. It sends only city_id, uses the
     * special-offers endpoints, and passes the result to setupViewPagerSpecail.
     */
    private void loadSpecail() {

        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        adapter.clear();
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.VISIBLE);
        // A request of the page shown before is cancelled, so its tabs cannot join these.
        if (getSubcategoriesSubscription != null && !getSubcategoriesSubscription.isUnsubscribed()) {
            getSubcategoriesSubscription.unsubscribe();
        }

        mAccountManager = AccountManager.get(this);
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");
        // Same split as loadSubcategories: preferences and the "Without" endpoint when there is no
        // account, the account's cityId otherwise.
        if (accounts.length == 0) {
            MainApp.getPreferences().loadPreferences();
            Map<String, String> options = new HashMap<>();
            options.put("city_id", MainApp.getPreferences().strCityID);

            getSubcategoriesSubscription = NetworkRequest.performAsyncRequest(service.getSpecialoffersSubcategoriesWithout(options), (subcategories) -> {
                MainActivity.this.setupViewPagerSpecail(subcategories);
            }, (error) -> {
                showSnackBar(getString(R.string.main_ac_error));
                progressBar.setVisibility(View.GONE);
                Log.e(LOG_TAG, "ERROR !!", error);
            });
        } else {
            Account account = accounts[0];

            String id = mAccountManager.getUserData(account, "cityId");

            Map<String, String> options = new HashMap<>();
            options.put("city_id", id);

            getSubcategoriesSubscription = NetworkRequest.performAsyncRequest(service.getSpecialoffersSubcategories(options), (subcategories) -> {
                MainActivity.this.setupViewPagerSpecail(subcategories);
            }, (error) -> {
                showSnackBar(getString(R.string.main_ac_error));
                progressBar.setVisibility(View.GONE);
                Log.e(LOG_TAG, "ERROR !!", error);
            });
        }
    }

    /**
     * Adds one SpecialoffersFragment tab per returned subcategory, titled with its title, and
     * passes the id under the key "categoryId". Tabs are appended to whatever the adapter holds,
     * which is empty because the load method cleared it.
     */
    private void setupViewPagerSpecail(Subcategories subcategories) {
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // An empty list still hides progress but adds no tabs and shows the no-subcategories
        // snackbar instead.
        if (subcategories.getSubcategories().size() > 0) {
            for (Subcategory subcategory : subcategories.getSubcategories()) {
                Bundle args = new Bundle();
                // The id arrives as a string and is parsed here. A non-numeric id throws
                // NumberFormatException from parseInt, inside the request's success callback.
                args.putInt("categoryId", Integer.parseInt(subcategory.getId()));
                SpecialoffersFragment fragm = new SpecialoffersFragment();
                fragm.setArguments(args);
                adapter.addFragment(fragm, subcategory.getTitle());

            }
            // A single notify after the loop rebuilds the tabs once. For ids "12" and "15" the
            // pager ends with two pages in that order.
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            showSnackBar(getString(R.string.main_ac_no_subcategories));
        }
    }


    /**
     * Same as setupViewPagerSpecail, but builds SalesFragment pages and passes the id under
     * "subcategoryId". These are the pages changeCityEvent can later reach through onCityChange.
     */
    private void setupViewPager(Subcategories subcategories) {
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        if (subcategories.getSubcategories().size() > 0) {
            for (Subcategory subcategory : subcategories.getSubcategories()) {
                Bundle args = new Bundle();
                args.putInt("subcategoryId", Integer.parseInt(subcategory.getId()));
                SalesFragment fragm = new SalesFragment();
                fragm.setArguments(args);
                adapter.addFragment(fragm, subcategory.getTitle());

            }
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            // No tabs are added, so the pager stays empty from the earlier clear.
            showSnackBar(getString(R.string.main_ac_no_subcategories));
        }
    }



    /**
     * Shows the advertising dialog from the help item. autoDismiss(false) means only the negative
     * button closes it. The positive button opens the partner page in a browser and leaves the
     * dialog open.
     */
    private void showReclamodatel() {

        // Each button callback is responsible for its own dismissal because autoDismiss is off.
        new MaterialDialog.Builder(MainActivity.this)
                .title(R.string.drawer_item_help)
                .content(R.string.main_ac_rekl_description)
                .positiveText(getResources().getString(R.string.main_ac_rekl_go))
                .negativeText(android.R.string.cancel)
                .autoDismiss(false)
                .positiveColorRes(R.color.colorPrimary)
                .negativeColorRes(R.color.colorPrimary)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://shop-partner.example"));
                        startActivity(intent);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true lets the inflated menu appear in the action bar.
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Each pending request is unsubscribed so no result callback runs against the views of a
     * destroyed activity. The null and isUnsubscribed checks cover requests that never started or
     * already finished.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getSubcategoriesSubscription != null && !getSubcategoriesSubscription.isUnsubscribed()) {
            getSubcategoriesSubscription.unsubscribe();
        }
        if (sendCitySubscription != null && !sendCitySubscription.isUnsubscribed()) {
            sendCitySubscription.unsubscribe();
        }
        if (checkVersionSubscription != null && !checkVersionSubscription.isUnsubscribed()) {
            checkVersionSubscription.unsubscribe();
        }

        if (sendPushSubscription != null && !sendPushSubscription.isUnsubscribed()) {
            sendPushSubscription.unsubscribe();
        }
    }

    /**
     * Shows a short snackbar in the app's primary colour with white text. Its "Ok" action has an
     * empty listener; tapping an action closes a snackbar by default, so the button only dismisses
     * it.
     */
    private void showSnackBar(String message) {
        // The snackbar is attached to the constraintLayout view, so that id must exist in
        // activity_main.
        Snackbar snack = Snackbar.make(findViewById(R.id.constraintLayout), message, Snackbar.LENGTH_SHORT)
                .setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        snack.setActionTextColor(Color.WHITE);
        View sbView = snack.getView();
        sbView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        // The text view is looked up by the design library's snackbar_text id to recolour the
        // message.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snack.show();
    }


    /**
     * Resolves a city id to its title from the local cities content provider off the main thread.
     * The UI-thread step then writes the title to the toolbar, the account's "cityTitle" if there
     * is an account, and preferences.
     */
    class LoadCityTask extends AsyncTask<String, Void, String> {

        /**
         * Queries the row with the given _id, reading only _id and title. With several matching
         * rows the last title wins; with none, the initial value is returned unchanged.
         */
        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            String[] projection = {"_id",
                    "title"
            };

            String where =
                    "_id = ?";

            String[] whereArgs = new String[]{
                    strings[0]
            };

            // The id is passed as a selection argument instead of being joined into the where
            // string.
            Cursor c1 = getContentResolver().query(DBContenetProvider.CITIES_CONTENT_URI, projection, where,
                    whereArgs, null);

            // A null cursor means the provider returned nothing usable; the method then returns
            // its initial value.
            if (c1 != null) {
                if (c1.getCount() > 0) {
                    if (c1.moveToFirst()) {
                        do {
                            // Column 1 is title because of the order in projection.
                            String title = c1.getString(1);
                            result = title;

                        } while (c1.moveToNext());
                    }
                }
                c1.close();
            }
            return result;
        }

        /**
         * Runs on the UI thread, which is why it can set the toolbar title and write preferences
         * directly.
         */
        @Override
        protected void onPostExecute(String title) {
            super.onPostExecute(title);

            if (title != "") {
                getSupportActionBar().setTitle(title);
                // Accounts are re-read because the login state may have changed while the query
                // ran.
                accounts = mAccountManager.getAccountsByType("today.hotsale.app");
                if (accounts.length != 0) {
                    mAccountManager.setUserData(accounts[0], "cityTitle",
                            title);

                    MainApp.getPreferences().strCityTitle = String.valueOf(title);
                    MainApp.getPreferences().savePreferences();

                } else {

                    MainApp.getPreferences().strCityTitle = String.valueOf(title);
                    MainApp.getPreferences().savePreferences();
                }
            }
        }
    }

    /**
     * Decides on launch whether to show the share prompt and the rating prompt. Each has a due
     * time stored as text in the yyyy/MM/dd HH:mm:ss pattern. A prompt appears only when the
     * current time is after its due time. Both checks use the same current time, so both dialogs
     * can open together.
     */
    private void checkFeedBack() {
        MainApp.getPreferences().loadPreferences();


        // The same formatter parses the stored dates and, captured by the button callbacks,
        // formats the new ones, so both sides always use one pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Calendar curr = Calendar.getInstance();
        Calendar nextDay = Calendar.getInstance();
        Calendar nextDate = Calendar.getInstance();

        try {
            // A stored value that does not fit the pattern throws ParseException. The catch then
            // skips only this prompt, and the rating check still runs.
            nextDate.setTime(sdf.parse(MainApp.getPreferences().strShareFriendDate));


            // With the first-run values from onCreate, the share prompt becomes due seven days
            // after first launch and appears on the first launch after that moment.
            if (curr.after(nextDate)) {


                new MaterialDialog.Builder(MainActivity.this)
                        .title(getString(R.string.main_ac_share_us_title))
                        .content(getString(R.string.main_ac_share_us_content))
                        .icon(ContextCompat.getDrawable(MainActivity.this, R.mipmap.ic_launcher))
                        .positiveText(getString(R.string.main_ac_share_us_btn_positive))
                        .negativeText(getString(R.string.main_ac_share_us_btn_later))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            // Either button pushes the next share prompt seven days past the
                            // moment of the click. Sharing does not stop future prompts.
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                Calendar nexDate = Calendar.getInstance();
                                nexDate.add(Calendar.DATE, 7);

                                MainApp.getPreferences().strShareFriendDate = sdf.format(nexDate.getTime());
                                MainApp.getPreferences().savePreferences();

                                // A plain-text send intent through a chooser, with the app name as
                                // subject and the store link formatted into the share text.
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                                sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.main_ac_share_us_text), "https://play.google.com/store/apps/details?id=today.hotsale.app"));
                                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.main_ac_share_to)));
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                Calendar nexDay = Calendar.getInstance();
                                nexDay.add(Calendar.DATE, 7);

                                MainApp.getPreferences().strShareFriendDate = sdf.format(nexDay.getTime());
                                MainApp.getPreferences().savePreferences();

                            }
                        })
                        .show();
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            // The rating prompt has its own due time and also needs boolSetFeedBack to be false.
            // Once it is true the prompt never appears again.
            nextDate.setTime(sdf.parse(MainApp.getPreferences().strSetFeedBackDate));


            if (curr.after(nextDate)) {
                if (!MainApp.getPreferences().boolSetFeedBack) {

                    new MaterialDialog.Builder(MainActivity.this)
                            .title(getString(R.string.main_ac_like_us_title))
                            .content(getString(R.string.main_ac_like_us_content))
                            .icon(ContextCompat.getDrawable(MainActivity.this, R.mipmap.ic_launcher))
                            .positiveText(getString(R.string.main_ac_like_us_btn_positive))
                            .negativeText(getString(R.string.main_ac_like_us_btn_later))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // The market: URI opens the store app. If no activity handles
                                    // it, ActivityNotFoundException is caught and the web page for
                                    // the same package is opened instead.
                                    final String appPackageName = MainActivity.this.getPackageName();
                                    try {
                                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                    // The flag is set after either path, so the prompt is retired
                                    // whether the store app or the browser opened.
                                    MainApp.getPreferences().boolSetFeedBack = true;
                                    MainApp.getPreferences().savePreferences();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // "Later" moves the rating prompt three days past the moment
                                    // of the click.
                                    Calendar nexDay = Calendar.getInstance();
                                    nexDay.add(Calendar.DATE, 3);

                                    MainApp.getPreferences().strSetFeedBackDate = sdf.format(nexDay.getTime());
                                    MainApp.getPreferences().savePreferences();

                                }
                            })
                            .show();
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens BoxCoinActivity once while the boolBoxUserInFirst preference is true, then clears and
     * saves it. It is called only from onResume with an account, so the screen first appears on
     * the first resume after an account exists.
     */
    private void checkBoxCoin() {

        try {

            MainApp.getPreferences().loadPreferences();

            if (MainApp.getPreferences().boolBoxUserInFirst) {
                Intent intent = new Intent(this, BoxCoinActivity.class);
                startActivity(intent);
                // The flag is cleared right after startActivity, before this activity resumes
                // again, so the next onResume does not open the screen a second time.
                MainApp.getPreferences().boolBoxUserInFirst = false;
                MainApp.getPreferences().savePreferences();
            }

        } catch (Exception e) {
            // Any exception from the preference access or the start is only printed; the flag then
            // keeps whatever value it had.
            e.printStackTrace();
        }


    }


}
