/*
 * Shows a paged list of finished lotteries fetched from the API and opens the detail screen for a
 * tapped one. onCreate sets up the toolbar and sends the user to login when the device holds no
 * account of the app's type. It then builds the RecyclerView over lotteryArrayList and starts
 * loadLotteries. The adapter and the request callbacks share that one list, so the callbacks
 * change it in place and then notify the adapter. The pending request's subscription is kept in a
 * field and cancelled in onDestroy.
 */
package today.hotsale.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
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

import com.mikepenz.iconics.context.IconicsContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.Subscription;

import today.hotsale.app.adapters.ClickInterfaces;
import today.hotsale.app.adapters.LotteriesAdapter;
import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.Lotteries;
import today.hotsale.app.entities.Lottery;

public class LotteryArchiveActivity extends AppCompatActivity implements ClickInterfaces.ItemClickListener {

    private static final String LOG_TAG = "ExpertAdviceActivity";
    private LotteriesAdapter adapter;
    private ProgressBar progressBar;
    private RecyclerView mRecyclerView;
    private Subscription getLotteriesSubscription;
    /**
     * Handed to the adapter by reference: loadLotteries appends to it and onClick reads from it by
     * adapter position, so both work on the same items.
     */
    private ArrayList<Lottery> lotteryArrayList = new ArrayList<>();
    /**
     * Next page to request, starting at 1; it only advances after a non-empty response, so an
     * empty or failed page leaves it unchanged.
     */
    private int page = 1;
    private AccountManager mAccountManager;
    private Account[] accounts;
    private ApiService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery_archive);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_action_back));
        toolbar.setTitle(getString(R.string.lotteryarchive_ac_title));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mAccountManager = AccountManager.get(this);
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");
        service = RestAPIBuilder.buildRetrofitService();
        // With no account of this type the login screen is started for a result, but onCreate
        // carries on, so the list is requested before login finishes.
        if (accounts.length == 0) {
            startActivityForResult(new Intent(this, LoginActivity.class), MainActivity.REQUEST_CODE_REGISTER);
        }
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        adapter = new LotteriesAdapter(this, lotteryArrayList);
        adapter.setClickListener(this);
        mRecyclerView.setAdapter(adapter);
        loadLotteries();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    /**
     * Shows the spinner, requests the page held in page, and on success appends the results and
     * advances page. For example, a first call that returns 10 items moves page from 1 to 2 and
     * leaves 10 items in the list.
     */
    private void loadLotteries() {
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        getLotteriesSubscription = NetworkRequest.performAsyncRequest(service.getLotteriesArchive(params), (Lotteries lotteries) -> {
            if (lotteries.getLotteries().size() > 0) {
                // Page 1 replaces whatever the list held instead of appending to it.
                if (page == 1) {
                    lotteryArrayList.clear();
                }
                lotteryArrayList.addAll(lotteries.getLotteries());
                adapter.notifyDataSetChanged();
                page++;
            } else if (page == 1) {
                showSnackBar(getString(R.string.no_archive_lottery));
            }
            mRecyclerView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }, (Throwable throwable) -> {
            mRecyclerView.setVisibility(View.VISIBLE);
            showSnackBar(getString(R.string.sales_fr_error));
            Log.e(LOG_TAG, "ERROR>>", throwable);
            progressBar.setVisibility(View.GONE);
        });
    }

    /**
     * Snackbar anchored to R.id.rlfragment, with a primary-colour background and white text and
     * action; the action listener is empty, so Ok only dismisses it.
     */
    private void showSnackBar(String text) {
        Snackbar snack = Snackbar.make(findViewById(R.id.rlfragment), text, Snackbar.LENGTH_SHORT).setAction("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        snack.setActionTextColor(Color.WHITE);
        View snackbarLayout = snack.getView();
        snackbarLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        TextView textView = (TextView) snackbarLayout.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snack.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Calling overridePendingTransition right after finish makes the screen leave with the
        // reverse of the slide used when detail is opened.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Opens LotteryViewActivity with the title, the id as a string and archived set to true, which
     * makes the detail screen hide its register button.
     */
    @Override
    public void onClick(View view, int position) {
        Intent intent = new Intent(this, LotteryViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", lotteryArrayList.get(position).getTitle());
        bundle.putString("id", String.valueOf(lotteryArrayList.get(position).getId()));
        bundle.putBoolean("archived", true);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling a pending request stops its callbacks from touching the views of a destroyed
        // activity.
        if (getLotteriesSubscription != null && !getLotteriesSubscription.isUnsubscribed()) {
            getLotteriesSubscription.unsubscribe();
        }
    }
}
