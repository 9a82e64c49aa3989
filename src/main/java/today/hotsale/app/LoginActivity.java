/*
 * Signs a user in or registers one, and records the result. onClick reads the fields and rejects a
 * missing email or password, or a missing nickname when registering. It then builds a deferred
 * call to one of the two getAccessToken overloads, using the client id and secret from resources
 * and, for registration, the city from Preferences. NetworkRequest runs that call: a null token
 * means the server refused, and an exception means an error. A token goes to saveAccount, which
 * adds the account and writes the tokens and user details into Preferences, and then the screen
 * returns RESULT_OK.
 */
package today.hotsale.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rx.Observable;
import rx.Subscription;

import today.hotsale.app.adapters.ViewPagerAdapter;
import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.AccessToken;
import today.hotsale.app.entities.Preferences;

/**
 * Sign in (email and password) or registration (email, password and nickname, in the current
 * city). On success the account of this app's type is added, named by the email, with the city in
 * its user data, the tokens are kept in Preferences and the screen closes with RESULT_OK.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String LOG_TAG = "LoginActivity";
    /**
     * Must equal the type that the other screens look up with getAccountsByType.
     */
    private static final String ACCOUNT_TYPE = "today.hotsale.app";

    private EditText edtEmail;
    private EditText edtPassword;
    private EditText edtNickname;
    private ProgressBar progressBar;

    /**
     * Built once in onCreate and reused for every tap of either button.
     */
    private ApiService service;
    private Subscription loginSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loadToolbar();

        // The three intro pages of RegisterViewPagerFragment above the form.
        ViewPager viewPager = (ViewPager) findViewById(R.id.loginViewPager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Pages 0, 1 and 2, each added with an empty title.
        for (int page = 0; page < 3; page++) {
            adapter.addFragment(RegisterViewPagerFragment.newInstance(page), "");
        }
        viewPager.setAdapter(adapter);

        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        edtNickname = (EditText) findViewById(R.id.edtNickname);
        progressBar = (ProgressBar) findViewById(R.id.loginProgressBar);
        findViewById(R.id.btnSignIn).setOnClickListener(this);
        findViewById(R.id.btnRegister).setOnClickListener(this);

        service = RestAPIBuilder.buildRetrofitService();
    }

    private void loadToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.mipmap.ic_action_back));
        toolbar.setTitle(getString(R.string.login_title));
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

    @Override
    public void onClick(View view) {
        final String email = edtEmail.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces are part of it.
        final String password = edtPassword.getText().toString();
        final String nickname = edtNickname.getText().toString().trim();
        // Both buttons share this listener; the clicked view's id alone chooses between
        // registration and sign-in.
        final boolean register = view.getId() == R.id.btnRegister;

        // Checked before anything else, so an incomplete form never shows the progress bar or
        // reaches the server.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            showSnackBar(getString(R.string.login_empty_fields));
            return;
        }
        // A nickname is required only for registration; sign-in accepts an empty one.
        if (register && TextUtils.isEmpty(nickname)) {
            showSnackBar(getString(R.string.login_empty_nickname));
            return;
        }

        MainApp.getPreferences().loadPreferences();
        // The city sent with a registration is the one saved in Preferences.
        final String cityId = MainApp.getPreferences().strCityID;
        final String clientId = getString(R.string.api_client_id);
        final String clientSecret = getString(R.string.api_client_secret);

        // The token calls are synchronous (null on the server's refusal), so they run on io
        // through NetworkRequest like the other requests.
        Observable<AccessToken> request = Observable.fromCallable(() -> register
                ? service.getAccessToken(email, password, nickname, cityId, clientId, clientSecret)
                : service.getAccessToken(email, password, clientId, clientSecret));

        // Shown only after validation has passed; both outcomes below hide it again.
        progressBar.setVisibility(View.VISIBLE);
        loginSubscription = NetworkRequest.performAsyncRequest(request, (token) -> {
            progressBar.setVisibility(View.GONE);
            if (token == null) {
                // The refusal message names the action that was tried: registration or sign-in.
                showSnackBar(getString(register ? R.string.login_register_refused : R.string.login_refused));
                return;
            }
            // Signing in gives no nickname, so the email stands for the user name then.
            saveAccount(email, TextUtils.isEmpty(nickname) ? email : nickname, token);
            // RESULT_OK lets a screen that started this one for a result, such as
            // SaleDetailsActivity, know that an account now exists.
            setResult(RESULT_OK);
            finish();
        }, (error) -> {
            progressBar.setVisibility(View.GONE);
            showSnackBar(getString(R.string.login_error));
            Log.e(LOG_TAG, "ERROR >> ", error);
        });
    }

    /**
     * The account carries the city the screens read ("cityId", "cityTitle"); Preferences keeps the
     * tokens that ApiHeaders and ApiAuthenticator send and refresh.
     */
    private void saveAccount(String email, String userName, AccessToken token) {
        Preferences preferences = MainApp.getPreferences();
        // Loaded first so that the strCityID and strCityTitle copied into the account are the
        // stored values.
        preferences.loadPreferences();

        AccountManager accountManager = AccountManager.get(this);
        Account account = new Account(email, ACCOUNT_TYPE);
        // The account gets no password and no initial user data. addAccountExplicitly returns
        // false when the account already exists, and the user data below is still written to it.
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setUserData(account, "cityId", preferences.strCityID);
        accountManager.setUserData(account, "cityTitle", preferences.strCityTitle);

        preferences.strAccessToken = token.getAccessToken();
        preferences.strRefreshToken = token.getRefreshToken();
        preferences.strTokenType = token.getTokenType();
        // Kept as text; an expiry of 3600 is stored as "3600".
        preferences.strExpiresIn = String.valueOf(token.getExpiresIn());
        preferences.strScope = token.getScope();
        // The moment of saving, in a fixed pattern with Locale.US, so the digits do not depend on
        // the device's locale.
        preferences.strDateRefresh = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        preferences.strEmail = email;
        preferences.strUserName = userName;
        preferences.savePreferences();
    }

    private void showSnackBar(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.loginCoordinatorLayout), message, Snackbar.LENGTH_SHORT)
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
    public void onDestroy() {
        super.onDestroy();
        // Stops a token request still in flight so that its callbacks do not touch this destroyed
        // screen.
        if (loginSubscription != null && !loginSubscription.isUnsubscribed()) {
            loginSubscription.unsubscribe();
        }
    }
}
