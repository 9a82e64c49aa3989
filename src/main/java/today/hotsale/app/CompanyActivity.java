/*
 * Shows one company's sales, split by subcategory. onCreate reads the company id and title from
 * the intent. It takes the city id from the first account of the app's type or, when there is
 * none, from Preferences, and joins an empty pager to the tab strip. loadSubcategories then asks
 * the server for the company's subcategories in that city, and on success setupViewPager adds one
 * CompanyFragment per subcategory with the company, subcategory and city in its arguments. The
 * progress bar is shown for the request and hidden on either outcome, and onDestroy releases the
 * request's subscription.
 */
package today.hotsale.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import rx.Subscription;

import today.hotsale.app.adapters.ViewPagerAdapter;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.Subcategories;
import today.hotsale.app.entities.Subcategory;

/**
 * One company's sales: a tab per subcategory the company has in the current city, each a
 * CompanyFragment. Started with the int extra "ID" (the company id), "companyTitle" and
 * "companyLogo".
 */
public class CompanyActivity extends AppCompatActivity {

    private static final String LOG_TAG = "CompanyActivity";

    private ViewPagerAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Held so onDestroy can stop the request; a result arriving after that would touch the views
     * of a finished screen.
     */
    private Subscription getSubcategoriesSubscription;

    private int companyId;
    private String companyTitle;
    private String cityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company);

        // A missing "ID" extra gives 0, which is still sent as company_id "0".
        companyId = getIntent().getIntExtra("ID", 0);
        companyTitle = getIntent().getStringExtra("companyTitle");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.mipmap.ic_action_back));
        toolbar.setTitle(companyTitle);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The city as the other screens find it: the account's, else the saved one.
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("today.hotsale.app");
        if (accounts.length == 0) {
            MainApp.getPreferences().loadPreferences();
            cityId = MainApp.getPreferences().strCityID;
        } else {
            cityId = accountManager.getUserData(accounts[0], "cityId");
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setupWithViewPager(viewPager);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Runs last because the request's callbacks use progressBar and adapter, both set above.
        loadSubcategories();
    }

    private void loadSubcategories() {
        progressBar.setVisibility(View.VISIBLE);

        // For company 12 the options are company_id "12" and city_id, the city found in onCreate.
        Map<String, String> options = new HashMap<>();
        options.put("company_id", String.valueOf(companyId));
        options.put("city_id", cityId);

        getSubcategoriesSubscription = NetworkRequest.performAsyncRequest(
                RestAPIBuilder.buildRetrofitService().getCompanyCategoriesWithout(options),
                this::setupViewPager,
                (error) -> {
                    // On failure the pager gets no tabs; the screen shows only the message, and
                    // the error is logged.
                    progressBar.setVisibility(View.GONE);
                    showSnackBar(getString(R.string.company_ac_error));
                    Log.e(LOG_TAG, "ERROR >> ", error);
                });
    }

    /**
     * One CompanyFragment per subcategory, with the arguments it reads.
     */
    private void setupViewPager(Subcategories subcategories) {
        progressBar.setVisibility(View.GONE);
        // An empty answer leaves the pager without tabs and tells the user instead.
        if (subcategories.getSubcategories().size() == 0) {
            showSnackBar(getString(R.string.main_ac_no_subcategories));
            return;
        }
        for (Subcategory subcategory : subcategories.getSubcategories()) {
            Bundle args = new Bundle();
            args.putInt("companyId", companyId);
            args.putString("companyTitle", companyTitle);
            // The subcategory id arrives as a string and is stored as an int argument.
            args.putInt("subcategoryId", Integer.parseInt(subcategory.getId()));
            args.putString("cityId", cityId);
            CompanyFragment fragment = new CompanyFragment();
            fragment.setArguments(args);
            adapter.addFragment(fragment, subcategory.getTitle());
        }
        // The fragments are added after the pager already has its adapter, so the adapter must
        // report the change before the new pages and tabs appear.
        adapter.notifyDataSetChanged();
    }

    private void showSnackBar(String message) {
        // The empty "Ok" listener only gives the Snackbar a button, which dismisses it when
        // tapped.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.companyCoordinatorLayout), message, Snackbar.LENGTH_SHORT)
                .setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        // snackbar_text is the support library's id for the message view, so its text can be made
        // white on the primary-colour background.
        TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish follows the default back handling so that the slide animation set next applies to
        // this screen leaving.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The subscription is null when no request was made; only a request still running is
        // stopped.
        if (getSubcategoriesSubscription != null && !getSubcategoriesSubscription.isUnsubscribed()) {
            getSubcategoriesSubscription.unsubscribe();
        }
    }
}
