/*
 * Shows a single opening-week entry, loaded by the id that OpeningweeksActivity puts in the
 * intent. onCreate builds the toolbar from the "title" extra, binds the views and starts
 * loadOpeningWeek. That method hides the content behind a spinner and requests the entry, then on
 * a non-null reply fills the views through setViewsData and shows them. A failed request shows a
 * snackbar and leaves the content hidden, and onDestroy unsubscribes any pending request.
 */
package today.hotsale.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mikepenz.iconics.context.IconicsContextWrapper;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.Openingweek;
import today.hotsale.app.utils.Utils;

public class OpeningWeekVewActivity extends AppCompatActivity {
    private static final String LOG_TAG = "OpeningWeekVewActivity";

    private ApiService service;
    private AccountManager mAccountManager;
    private Account[] accounts;
    /**
     * Taken from the "id" extra in onCreate and sent as the "id" request parameter.
     */
    private String id = "0";

    //Element Views
    private TextView txtTitle;
    private TextView txtText;
    private ImageView imageView;
    private CardView cardView1;
    private CardView cardView2;
    private CardView cardView3;
    private TextView txtDate;
    private TextView txtViews;
    private ProgressBar progressBar;
    private Subscription getOpeningWeekSubscription;


    /**
     * Every view field must be bound before loadOpeningWeek, because showLoadingView touches them
     * right away.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opening_week_vew);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_action_back));
        // The "title" extra is set by OpeningweeksActivity.onClick from the tapped entry.
        toolbar.setTitle(getIntent().getStringExtra("title"));
        // setSupportActionBar comes after setTitle, so the toolbar opens with the entry's title.
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        imageView = (ImageView) findViewById(R.id.image);
        cardView1 = (CardView) findViewById(R.id.cardView1);
        cardView2 = (CardView) findViewById(R.id.cardView2);
        cardView3 = (CardView) findViewById(R.id.cardView3);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtText = (TextView) findViewById(R.id.txtText);
        txtDate = (TextView) findViewById(R.id.txtDate);
        txtViews = (TextView) findViewById(R.id.txtViews);
        mAccountManager = AccountManager.get(this);
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");

        service = RestAPIBuilder.buildRetrofitService();
        id = getIntent().getStringExtra("id");
        loadOpeningWeek();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every view in this activity is inflated through the Iconics library's context wrapper.
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    private void loadOpeningWeek() {
        // Content is hidden before the request starts, so stale or empty views are never shown
        // while waiting.
        showLoadingView(true);
        Map<String, String> requestOpt = new HashMap<>();
        requestOpt.put("id", id);
        Observable<Openingweek> call = service.getOpeningWeekWithout(requestOpt);

        getOpeningWeekSubscription = NetworkRequest.performAsyncRequest(call, new Action1<Openingweek>() {
            @Override
            public void call(Openingweek openingweek) {
                // A null reply skips filling and showing the content, and the line below still
                // hides the spinner, leaving a blank screen with no message.
                if (openingweek != null) {
                    setViewsData(openingweek);
                    showLoadingView(false);
                }
                progressBar.setVisibility(View.GONE);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // On error the content views stay INVISIBLE, so only the snackbar tells the user
                // what happened.
                showSnackBar(OpeningWeekVewActivity.this.getString(R.string.sales_fr_error));
                Log.e(LOG_TAG, "ERROR>>", throwable);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Content uses INVISIBLE rather than GONE, so the layout keeps its space while loading; the
     * spinner uses GONE when done.
     */
    private void showLoadingView(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.INVISIBLE);
            cardView1.setVisibility(View.INVISIBLE);
            cardView2.setVisibility(View.INVISIBLE);
            cardView3.setVisibility(View.INVISIBLE);

        } else {
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            cardView1.setVisibility(View.VISIBLE);
            cardView2.setVisibility(View.VISIBLE);
            cardView3.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Image loading sits in a try block, so an exception from Picasso is logged at debug level and
     * the text fields are still filled.
     */
    private void setViewsData(Openingweek openingweek) {
        try {
            Picasso.with(this)
                    .load(openingweek.getImage())
                    .error(R.mipmap.no_image)
                    .placeholder(R.mipmap.loading)
                    .into(imageView);
        } catch (Exception e) {
            Log.d(LOG_TAG, e.toString());
        }
        txtTitle.setText(openingweek.getTitle());
        txtText.setText(openingweek.getText());

        // The date is shown as two-digit day, two-digit month and four-digit year, separated by
        // dots, using the symbols from Utils.myDateFormatSymbols.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Utils.myDateFormatSymbols);
        // Utils.convertToDate parses the created value, and the formatter above turns the result
        // into text for the date field.
        Date resultdate = Utils.convertToDate(openingweek.getCreated());
        String pDate = sdf.format(resultdate);
        txtDate.setText(pDate);

        txtViews.setText(Integer.toString(openingweek.getViews()));
    }


    private void showSnackBar(String text) {
        // The bar is anchored to snackbarCoordinatorLayout; the "Ok" action only dismisses it.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.snackbarCoordinatorLayout), text, Snackbar.LENGTH_SHORT)
                .setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
        snackbar.setActionTextColor(Color.WHITE);

        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getOpeningWeekSubscription != null && !getOpeningWeekSubscription.isUnsubscribed()) {
            // Stops a pending reply from touching views of a destroyed activity.
            getOpeningWeekSubscription.unsubscribe();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");
    }
}
