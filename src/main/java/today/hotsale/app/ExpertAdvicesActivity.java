/*
 * Lists expert advice items page by page. onCreate sets up a vertical RecyclerView whose
 * ExpertAdviceAdapter shares expertadvicesList with this activity, then loadExpertadvices requests
 * the current page. Each non-empty reply is appended to that shared list, the adapter is notified
 * and the page counter advances. Tapping a row reaches onClick through
 * ClickInterfaces.ItemClickListener, which opens ExpertAdviceViewActivity with the row's title and
 * id.
 */
package today.hotsale.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mikepenz.iconics.context.IconicsLayoutInflater2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.Subscription;
import rx.functions.Action1;

import today.hotsale.app.adapters.ClickInterfaces;
import today.hotsale.app.adapters.ExpertAdviceAdapter;
import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.Expertadvice;
import today.hotsale.app.entities.Expertadvices;

public class ExpertAdvicesActivity extends AppCompatActivity implements ClickInterfaces.ItemClickListener {

    private static final String LOG_TAG = "ExpertAdviceActivity";
    private Account[] accounts;
    private AccountManager mAccountManager;
    private ProgressBar progressBar;
    private RecyclerView mRecyclerView;
    private ExpertAdviceAdapter adapter;

    /**
     * The adapter holds this same list object, so it must be changed in place and followed by a
     * notify call, never replaced.
     */
    private ArrayList<Expertadvice> expertadvicesList = new ArrayList<Expertadvice>();

    private Subscription getExpertAdvicesSubscription;
    private ApiService service;

    /**
     * Page to request next; it stays at 1 until a non-empty reply arrives, and only page 1 clears
     * the list.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // LayoutInflater accepts a factory only once, so the Iconics factory is installed before
        // super.onCreate; it gets the AppCompat delegate so AppCompat widgets still inflate.
        LayoutInflaterCompat.setFactory2(getLayoutInflater(), new IconicsLayoutInflater2(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_advice);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_action_back));
        toolbar.setTitle(getString(R.string.expert_ac_title));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        mAccountManager = AccountManager.get(ExpertAdvicesActivity.this);
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");
        service = RestAPIBuilder.buildRetrofitService();
        int count = accounts.length;
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The activity registers itself as click listener, so row taps come back to onClick with
        // the row position.
        adapter = new ExpertAdviceAdapter(this, expertadvicesList);
        adapter.setClickListener(this);
        mRecyclerView.setAdapter(adapter);

        loadExpertadvices();
    }

    private void loadExpertadvices(){
        // The spinner is shown for each request and hidden in both callbacks.
        progressBar.setVisibility(View.VISIBLE);

        Map<String, String> options = new HashMap<>();
        options.put("page", String.valueOf(page));

        getExpertAdvicesSubscription = NetworkRequest.performAsyncRequest(service.getExpertadvicesWithout(options),
                new Action1<Expertadvices>() {
                    @Override
                    public void call(Expertadvices expertadvices) {
                        // For example, a first reply of ten items clears the list, adds the ten,
                        // notifies the adapter and moves page to 2; an empty reply changes neither
                        // the list nor the page.
                        if(expertadvices.getExpertadvices().size() > 0){
                            if(page == 1){
                                expertadvicesList.clear();
                            }
                            expertadvicesList.addAll(expertadvices.getExpertadvices());
                            adapter.notifyDataSetChanged();
                            page++;
                        }
                        // The list is made visible whatever the reply held, and again on failure,
                        // so an empty result leaves an empty list on screen.
                        mRecyclerView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        showSnackBar(getString(R.string.sales_fr_error));
                        Log.e(LOG_TAG, "ERROR>>", throwable);
                        progressBar.setVisibility(View.GONE);
                    }
                }
        );
    }

    private void showSnackBar(String text) {
        // Anchored on the root layout; the empty Ok listener means tapping Ok only dismisses the
        // snackbar.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.rlfragment), text, Snackbar.LENGTH_SHORT)
            .setAction("Ok", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        snackbar.setActionTextColor(Color.WHITE);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        snackbar.show();
    }

    @Override
    public void onBackPressed() {
        // finish and the slide-out override follow the default back handling so leaving this
        // screen animates to the right.
        super.onBackPressed();
        this.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view, int position) {
        Intent i = new Intent(this, ExpertAdviceViewActivity.class);
        Bundle b = new Bundle();
        // The position indexes expertadvicesList directly, which matches the adapter's rows
        // because both use the same list; ExpertAdviceViewActivity reads these two keys.
        b.putString("title", expertadvicesList.get(position).getTitle());
        b.putString("id", String.valueOf(expertadvicesList.get(position).getId()));
        i.putExtras(b);
        startActivity(i);
        // Slides the detail screen in from the right, mirroring the animation used when it closes.
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a page request still in flight so its callbacks no longer run after the activity
        // is gone.
        if (getExpertAdvicesSubscription != null && !getExpertAdvicesSubscription.isUnsubscribed()) {
            getExpertAdvicesSubscription.unsubscribe();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The account list is read again each time the activity returns to the foreground.
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");
    }
}
