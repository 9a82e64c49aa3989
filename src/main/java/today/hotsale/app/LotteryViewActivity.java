/*
 * Loads one lottery by the id passed in the intent, fills the detail views and lets the user sign
 * up for it. onCreate binds the views, keeps the content hidden, prepares a non-cancelable
 * progress dialog and calls loadLottery. On success, setViewsData stores the VK wall link and
 * picks between the register button and the status label. Tapping the button runs registerLottery,
 * which on a good status also reposts the stored wall link through the VK SDK. Both request
 * subscriptions are kept in fields and cancelled in onDestroy.
 */
package today.hotsale.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.iconics.context.IconicsContextWrapper;
import com.squareup.picasso.Picasso;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import rx.Subscription;

import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.Coin;
import today.hotsale.app.entities.Lottery;
import today.hotsale.app.utils.Utils;

public class LotteryViewActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String LOG_TAG = "LotteryViewActivity";
    private ImageView imageView;
    private ConstraintLayout parentView;
    private TextView txtTitle, txtText, txtDate, txtCoins, txtParticipants, txtRegistered;
    private Button btnRegister;
    private ProgressBar progressBar;
    private Subscription getLotterySubscription, registerLotterySubscription;
    private ApiService service;
    private Account[] accounts;
    private MaterialDialog dialog;
    private AccountManager mAccountManager;
    /**
     * Lottery id as a string, taken from the intent and sent as the id parameter of both the load
     * and the register request.
     */
    private String id = "0";
    /**
     * VK wall object of the loaded lottery; set by setViewsData and used as the repost target, and
     * it stays "0" until a lottery has loaded.
     */
    private String wallId = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_action_back));
        toolbar.setTitle(getIntent().getStringExtra("title"));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        imageView = (ImageView) findViewById(R.id.image);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtText = (TextView) findViewById(R.id.txtText);
        txtDate = (TextView) findViewById(R.id.txtDate);
        txtCoins = (TextView) findViewById(R.id.txtCoins);
        txtParticipants = (TextView) findViewById(R.id.txtParticipants);
        txtRegistered = (TextView) findViewById(R.id.txtRegistered);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(this);
        parentView = (ConstraintLayout) findViewById(R.id.parentView);
        // The content stays invisible until a lottery arrives; showLoadingView(false) then reveals
        // it.
        parentView.setVisibility(View.INVISIBLE);
        mAccountManager = AccountManager.get(this);
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");
        service = RestAPIBuilder.buildRetrofitService();
        // The login screen is started for a result when no account exists, but loading continues
        // without waiting for it.
        if (accounts.length == 0) {
            startActivityForResult(new Intent(this, LoginActivity.class), MainActivity.REQUEST_CODE_REGISTER);
        }
        // Replaces the default "0"; getStringExtra yields null when the intent carries no id
        // extra.
        id = getIntent().getStringExtra("id");
        // Built once here and reused by registerLottery; cancelable(false) keeps the user from
        // closing it while the request runs.
        dialog = new MaterialDialog.Builder(this)
                .title(R.string.loading)
                .progress(true, 0)
                .cancelable(false)
                .progressIndeterminateStyle(true)
                .build();
        loadLottery();
    }

    private void loadLottery() {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        getLotterySubscription = NetworkRequest.performAsyncRequest(service.getLottery(params), (Lottery lottery) -> {
            // A null lottery only hides the spinner, so the content stays invisible and no message
            // appears.
            if (lottery != null) {
                setViewsData(lottery);
                showLoadingView(false);
            }
            progressBar.setVisibility(View.GONE);

        }, (Throwable throwable) -> {
            // On failure the content also stays hidden; the snackbar is the only feedback.
            showSnackBar(getString(R.string.sales_fr_error));
            Log.e(LOG_TAG, "ERROR>>", throwable);
            progressBar.setVisibility(View.GONE);
        });
    }

    private void setViewsData(Lottery item) {
        wallId = item.getVkLink();
        // Exceptions from setting up the image load are logged and swallowed, so the text fields
        // below are still filled.
        try {
            Picasso.with(this).load(item.getImage())
                    .error(R.mipmap.no_image)
                    .placeholder(R.mipmap.loading)
                    .into(imageView);

        } catch (Exception e) {
            Log.d(LOG_TAG, e.toString());
        }

        txtTitle.setText(item.getTitle());
        txtText.setText(item.getDescription());

        // The draw date is turned into a Date by Utils.convertToDate and shown as two-digit day,
        // two-digit month and four-digit year with dots between them, using the app's date
        // symbols.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Utils.myDateFormatSymbols);
        String date = dateFormat.format(Utils.convertToDate(item.getDateOfDraw()));
        txtDate.setText(date);
        txtCoins.setText(item.getCost());
        txtParticipants.setText(item.getParticipantsCount());
        // The archived extra takes priority over the server's registration flag: an archived
        // lottery never shows the button, only a fixed label in txtRegistered.
        if (getIntent().getBooleanExtra("archived", false)) {
            btnRegister.setVisibility(View.GONE);
            txtRegistered.setText("Розыгрыш окончен");
            txtRegistered.setVisibility(View.VISIBLE);
        } else {
            // For an open lottery exactly one of the label and the button is visible, chosen by
            // isRegistered.
            if (item.isRegistered()) {
                txtRegistered.setVisibility(View.VISIBLE);
                btnRegister.setVisibility(View.GONE);
            } else {
                txtRegistered.setVisibility(View.GONE);
                btnRegister.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    /**
     * true shows the spinner and hides the content; false does the reverse.
     */
    private void showLoadingView(boolean value) {
        if (value) {
            progressBar.setVisibility(View.VISIBLE);
            parentView.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            parentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the register button is handled here; clicks from any other view do nothing.
        switch (view.getId()) {
            case R.id.btnRegister:
                registerLottery();
                break;
        }
    }

    /**
     * Shows the blocking dialog, posts the registration for id, then branches on the status string
     * in the reply.
     */
    private void registerLottery() {
        dialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        registerLotterySubscription = NetworkRequest.performAsyncRequest(service.registerLottery(params), (Coin coin) -> {
            if (coin != null) {
                // A status of fail shows the server's description, good triggers the repost and
                // the congratulation, and any other status shows nothing. getStatus must not
                // return null here, since equals is called on it.
                if (coin.getStatus().equals("fail")) {
                    showSnackBar(coin.getDescription());
                } else if (coin.getStatus().equals("good")) {
                    VKParameters params1 = new VKParameters();
                    params1.put("object", wallId);
                    VKRequest req = VKApi.wall().repost(params1);
                    // The repost runs asynchronously and its listener only logs, so its result
                    // never reaches the user and the congratulation below appears without waiting
                    // for it.
                    req.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            Log.d(LOG_TAG, "onComplete >>" + response.json.toString());
                        }

                        @Override
                        public void onError(VKError error) {
                            super.onError(error);
                            Log.d(LOG_TAG, "VKError >>" + error.toString());
                        }
                    });
                    showCongratulation();
                }
                // Reveals the content for any non-null reply, whatever its status.
                showLoadingView(false);
            }
            // The dialog is dismissed after every successful reply, including a null coin, so the
            // screen never stays blocked.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }, (Throwable throwable) -> {
            showSnackBar(getString(R.string.sales_fr_error));
            Log.e(LOG_TAG, "ERROR>>", throwable);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }

    /**
     * A new dialog is built on each call, with the app icon and a single OK button.
     */
    private void showCongratulation() {
        new MaterialDialog.Builder(this)
                .title(R.string.lottery_view_ac_reg_congratulation)
                .content(R.string.lottery_view_ac_reg_congratulation_desc)
                .icon(ContextCompat.getDrawable(this, R.mipmap.ic_launcher))
                .positiveText("OK")
                .positiveColorRes(R.color.colorPrimary)
                .show();
    }

    /**
     * Same styling as the archive screen's snackbar, but anchored to
     * R.id.snackbarCoordinatorLayout.
     */
    private void showSnackBar(String text) {
        Snackbar snack = Snackbar.make(findViewById(R.id.snackbarCoordinatorLayout), text, Snackbar.LENGTH_SHORT).setAction("Ok", new View.OnClickListener() {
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
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each request is checked and cancelled on its own, since either one may still be pending
        // when the screen is destroyed.
        if (getLotterySubscription != null && !getLotterySubscription.isUnsubscribed()) {
            getLotterySubscription.unsubscribe();
        }
        if (registerLotterySubscription != null && !registerLotterySubscription.isUnsubscribed()) {
            registerLotterySubscription.unsubscribe();
        }
    }
}
