/*
 * Lists opening weeks in a RecyclerView. onCreate builds the toolbar and the service, creates an
 * adapter over openingweekArrayList and calls loadOpeningWeeks. That method requests the current
 * page, appends a non-empty reply (clearing the list first on page 1), notifies the adapter and
 * advances the page counter. Tapping a row opens OpeningWeekVewActivity with that row's title and
 * id, and onDestroy unsubscribes a pending request.
 */
package today.hotsale.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import today.hotsale.app.adapters.ClickInterfaces;
import today.hotsale.app.adapters.OpeningWeeksAdapter;
import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.Openingweek;
import today.hotsale.app.entities.Openingweeks;

public class OpeningweeksActivity extends AppCompatActivity implements ClickInterfaces.ItemClickListener {
    private static final String LOG_TAG = "OpeningweeksActivity";

    private ApiService service;
    private AccountManager mAccountManager;
    private Account[] accounts;
    private OpeningWeeksAdapter adapter;
    private RecyclerView mRecyclerView;
    private Subscription getOpeningWeeksSubscription;
    /**
     * Filled in place and given to the adapter in onCreate; every change to it is followed by
     * notifyDataSetChanged, and onClick reads rows from it by adapter position.
     */
    private ArrayList<Openingweek> openingweekArrayList = new ArrayList<>();
    private ProgressBar progressBar;
    /**
     * The next page to request; it grows only after a non-empty reply, so after page 1 returns
     * items it becomes 2, while an empty reply leaves it unchanged.
     */
    private int page = 1;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_openingweeks);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(this.getResources().getDrawable(R.mipmap.ic_action_back));
        toolbar.setTitle(this.getString(R.string.openweek_title_ac));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        mAccountManager = AccountManager.get(this);
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");

        service = RestAPIBuilder.buildRetrofitService();
        final int size = accounts.length;
        mRecyclerView = findViewById(R.id.recyclerview);
        // Marks the RecyclerView's own size as not changing with its contents, so new rows do not
        // trigger a full relayout.
        mRecyclerView.setHasFixedSize(true);
        // LayoutManager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Adapter
        adapter = new OpeningWeeksAdapter(this, openingweekArrayList);
        adapter.setClickListener(this);
        mRecyclerView.setAdapter(adapter);
        loadOpeningWeeks();
    }


    private void loadOpeningWeeks() {
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> requestOpt = new HashMap<>();
        requestOpt.put("page", String.valueOf(page));
        Observable<Openingweeks> call = service.getOpeningWeeksWithout(requestOpt);
        getOpeningWeeksSubscription = NetworkRequest.performAsyncRequest(call, new Action1<Openingweeks>() {
            @Override
            public void call(Openingweeks openingweeks) {
                // An empty page changes neither the list nor the page number, but the list is
                // still shown and the spinner hidden below.
                if (openingweeks.getOpeningweeks().size() > 0) {

                    if (page == 1) {
                        // Page 1 replaces whatever the list held; later pages are appended after
                        // it.
                        openingweekArrayList.clear();
                    }
                    openingweekArrayList.addAll(openingweeks.getOpeningweeks());
                    adapter.notifyDataSetChanged();
                    ++page;

                    }
                // The list is made visible on success and on error alike, so earlier rows stay on
                // screen after a failed request.
                mRecyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    // The failure message is shown over rlfragment, while the error itself only
                    // goes to the log.
                    showSnackBar(OpeningweeksActivity.this.getString(R.string.sales_fr_error));
                    Log.e(LOG_TAG, "ERROR>>", throwable);
                    progressBar.setVisibility(View.GONE);
                }
        });
    }


    private void showSnackBar(String text) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.rlfragment), text, Snackbar.LENGTH_SHORT)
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
        if (getOpeningWeeksSubscription != null && !getOpeningWeeksSubscription.isUnsubscribed()) {
            getOpeningWeeksSubscription.unsubscribe();
        }
    }

    @Override
    public void onClick(View view, int position) {
        Intent k = new Intent(this,OpeningWeekVewActivity.class);
        Bundle b = new Bundle();
        b.putString("title",  openingweekArrayList.get(position).getTitle());
        b.putString("id",String.valueOf(openingweekArrayList.get(position).getId()));
        k.putExtras(b);
        startActivity(k);
        // Slides the new screen in from the right, the mirror of the back animation in
        // onBackPressed.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onResume() {
        super.onResume();
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");
    }
}
