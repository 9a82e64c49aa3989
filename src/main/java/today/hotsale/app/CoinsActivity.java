/*
 * Shows the user's coin balance and active lotteries, lets them spend coins to pay a phone number,
 * and opens lottery details or the archive. onCreate builds the Retrofit service, wires the views
 * in fillUI and then calls sendQuery. Pull-to-refresh calls sendQuery again, which refills the
 * shared lottery list and the balance text. Tapping the coin panel opens a phone-number dialog
 * whose input callback stores the number field; a valid 10-digit entry triggers sendPayPhone,
 * which blocks with a wait dialog and lowers the shown balance on success. Both network
 * subscriptions are kept so onDestroy can cancel them.
 */
package today.hotsale.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.iconics.context.IconicsContextWrapper;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.Subscription;

import today.hotsale.app.adapters.ClickInterfaces;
import today.hotsale.app.adapters.LotteriesAdapter;
import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.Coin;
import today.hotsale.app.entities.Lottery;
import today.hotsale.app.ui.SwipeToRefreshLayout;

public class CoinsActivity extends AppCompatActivity implements View.OnClickListener, SwipyRefreshLayout.OnRefreshListener, ClickInterfaces.ItemClickListener {

    private static final String LOG_TAG = "CoinsActivity";
    /**
     * Backing list handed to the adapter in fillUI; sendQuery clears and refills it in place, and
     * item clicks index into it by adapter position.
     */
    private ArrayList<Lottery> lotteryArrayList = new ArrayList<>();
    private ApiService service;
    private RecyclerView mRecyclerView;
    private LotteriesAdapter adapter;
    private TextView txtCoins;
    /**
     * Handles of the balance and payment requests; onDestroy unsubscribes any that are still
     * active so their callbacks no longer touch this activity's views.
     */
    private Subscription getCoinsCountSubscription;
    private Subscription payPhoneSubscription;
    private MaterialDialog showPayForNumber;
    /**
     * Latest text typed into the phone dialog, written by its input callback and read by the
     * positive button and sendPayPhone; starts empty.
     */
    private String number = "";
    /**
     * Modal progress dialog for the payment request; it is not cancelable and does not dismiss
     * itself, so only the hide calls in sendPayPhone's callbacks close it.
     */
    private MaterialDialog waitDialog;
    private SwipeToRefreshLayout swipyrefreshlayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coins);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_action_back));
        toolbar.setTitle(getString(R.string.coin_ac_my_coin));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The service must exist and fillUI must have bound the views and adapter before
        // sendQuery, whose callbacks write to txtCoins, the adapter and the refresh layout.
        service = RestAPIBuilder.buildRetrofitService();
        fillUI();
        sendQuery();

    }

    /**
     * Finishes and plays the opposite slide to the one used when opening child screens, so leaving
     * mirrors entering.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Runs once from onCreate, before any request, binding the views, building the reusable wait
     * dialog and attaching the adapter.
     */
    private void fillUI() {
        txtCoins = (TextView) findViewById(R.id.txtCoins);
        findViewById(R.id.llCoin).setOnClickListener(this);
        waitDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.coin_ac_please_wait))
                .content(getResources().getString(R.string.coin_ac_loading))
                .widgetColorRes(R.color.colorPrimary)
                .progress(true, 0)
                .autoDismiss(false)
                .build();
        waitDialog.setCancelable(false);
        swipyrefreshlayout = (SwipeToRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        swipyrefreshlayout.setOnRefreshListener(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(llm);
        adapter = new LotteriesAdapter(this, lotteryArrayList);
        adapter.setClickListener(this);
        mRecyclerView.setAdapter(adapter);

    }

    /**
     * Loads the balance and lotteries with an empty parameter map; the spinner is shown first and
     * cleared in both the success and the error callback.
     */
    private void sendQuery() {
        swipyrefreshlayout.setRefreshing(true);
        Map<String, String> map = new HashMap<>();
        getCoinsCountSubscription = NetworkRequest.performAsyncRequest(service.getCoins(map),
                (coin) -> {
                    Log.d(LOG_TAG, " >> " + coin.toString());

                    // The balance becomes the text of txtCoins, which sendPayPhone later parses
                    // back to an int.
                    txtCoins.setText(Integer.toString(coin.getCoin()));
                    // An empty lottery list clears the rows from the previous load and shows a
                    // message. The balance is still updated.
                    lotteryArrayList.clear();
                    lotteryArrayList.addAll(coin.getLoterries());
                    adapter.notifyDataSetChanged();
                    if (coin.getLoterries().size() == 0) {
                        showSnackBar(getString(R.string.no_active_lottery));
                    }
                    swipyrefreshlayout.setRefreshing(false);
                },
                (e) -> {
                    swipyrefreshlayout.setRefreshing(false);
                    showSnackBar(getResources().getString(R.string.coin_ac_error_please_try_later));
                    Log.e(LOG_TAG, "ERROR >>", e);
                });
    }

    /**
     * Shows a short white-on-primary snackbar anchored to the coin panel; the Ok action has an
     * empty handler, so tapping it only dismisses the bar.
     */
    private void showSnackBar(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.llCoin), message, Snackbar.LENGTH_SHORT)
                .setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        // The message view is found through the support design library's snackbar_text id so its
        // color can match the white action text.
        TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.llCoin:
                showCoinsDialog();
                break;
        }
    }

    /**
     * A new dialog is built on each tap. alwaysCallInputCallback makes the input callback run on
     * every change, so number tracks the field as typed.
     */
    private void showCoinsDialog() {
        showPayForNumber = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.coin_ac_pay_title))
                .content(R.string.coin_ac_enter_phone_number)
                .positiveColorRes(R.color.colorPrimary)
                .inputType(InputType.TYPE_CLASS_PHONE)
                .positiveText(R.string.coin_ac_pay_phone)
                .alwaysCallInputCallback()
                .input("5550100000", null, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        number = input.toString();
                        // The positive button is re-enabled on each change, so validation happens
                        // in onPositive rather than by disabling the button.
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                    }
                }).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Needs a string that isNumeric accepts and that is exactly 10 characters
                        // long; 5550100000 passes, while 555010000 (9 characters) only shows the
                        // error snackbar and sends nothing.
                        if (isNumeric(number) && number.length() == 10) {
                            sendPayPhone();
                        } else {
                            showSnackBar(getResources().getString(R.string.coin_ac_enter_correct_phone_number));
                        }
                    }
                }).show();
    }

    /**
     * Matches an optional sign, digits and at most one decimal point followed by at least one
     * digit, across the whole string; an empty string fails because a digit is required.
     */
    public boolean isNumeric(String str) {
        return str.matches("[-+]?\\d*\\.?\\d+");
    }

    /**
     * Sends the stored number as the number parameter while the wait dialog blocks input; a status
     * of "good" means success, otherwise the server's description is shown.
     */
    private void sendPayPhone() {
        waitDialog.show();
        Map<String, String> map = new HashMap<>();
        map.put("number", number);
        payPhoneSubscription = NetworkRequest.performAsyncRequest(service.payPhone(map),
                (coin) -> {
                    waitDialog.hide();
                    if (coin.getStatus().equals("good")) {
                        // The shown balance is lowered locally by 100 instead of being reloaded; a
                        // displayed 350 becomes 250. This parses the integer text that sendQuery
                        // put in txtCoins.
                        int coinss = Integer.parseInt(txtCoins.getText().toString()) - 100;
                        txtCoins.setText(String.valueOf(coinss));
                        showSnackBar(getResources().getString(R.string.coin_ac_good_query));
                    } else {
                        showSnackBar(coin.getDescription());
                    }
                },
                (e) -> {
                    waitDialog.hide();
                    showSnackBar(getResources().getString(R.string.coin_ac_error_please_try_later));
                    Log.e(LOG_TAG, "ERROR>>", e);
                });
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        sendQuery();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getCoinsCountSubscription != null && !getCoinsCountSubscription.isUnsubscribed()) {
            getCoinsCountSubscription.unsubscribe();
        }
        if (payPhoneSubscription != null && !payPhoneSubscription.isUnsubscribed()) {
            payPhoneSubscription.unsubscribe();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_coins, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.menu_item_archive_list:
                startActivity(new Intent(this, LotteryArchiveActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            break;
            case R.id.menu_item_share:

                // The app's Play Store link is put into the share text format, and the chooser
                // lets the user pick the target app.
                String shareText = String.format(getString(R.string.coin_ac_share_text), "https://play.google.com/store/apps/details?id=today.hotsale.app");

                Intent txtintent = new Intent(android.content.Intent.ACTION_SEND);
                txtintent.setType("text/plain");
                txtintent.putExtra(android.content.Intent.EXTRA_SUBJECT,getString(R.string.app_name));
                txtintent.putExtra(android.content.Intent.EXTRA_TEXT,shareText);
                startActivity(Intent.createChooser(txtintent,getResources().getString(R.string.coin_ac_share_to)));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view, int position) {
        Intent intent = new Intent(this, LotteryViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", lotteryArrayList.get(position).getTitle());
        bundle.putString("id", String.valueOf(lotteryArrayList.get(position).getId()));
        bundle.putBoolean("archived", false);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
