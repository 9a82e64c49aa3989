/*
 * Exercises LoginActivity against StubServer. Registration and sign-in each finish the screen with
 * RESULT_OK and leave exactly one account of the app's type. Refusals keep the screen open with a
 * message. The saved access token is the one later API calls send, and a 401 makes the app trade
 * the refresh token for a new one. submit fills all three fields on every call, and the account
 * helpers read the platform AccountManager.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;


import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.AccessToken;
import today.hotsale.app.entities.Preferences;

/** Job 20: sign in and registration through LoginActivity, the account, and the tokens on 401. */
public class LoginTest extends AppTest {
    private static final String DEMO = "demo@hotsale.example";

    /**
     * Without an account, the favourites drawer item opens LoginActivity for
     * REQUEST_CODE_REGISTER, and the test starts that same intent. Registration stores the city in
     * the account's user data and saves an access token. Signing in again after the account is
     * removed must bring the account back with a different token.
     */
    @Test
    public void favouritesWithoutAccountOpenLoginWhoseRegistrationAndSignInAddTheAccount() throws Exception {
        MainActivity main = start(MainActivity.class);
        clickDrawer(main, 61);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_CODE_REGISTER, opened.requestCode);
        assertEquals(LoginActivity.class.getName(), opened.intent.getComponent().getClassName());
        LoginActivity login = start(LoginActivity.class, opened.intent);

        submit(login, EMAIL, PASSWORD, "Тестер", R.id.btnRegister);
        idleUntil("the registration", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Account account = theAccount();
        assertEquals(EMAIL, account.name);
        assertEquals("4400", accounts().getUserData(account, "cityId"));
        assertEquals("Москва", accounts().getUserData(account, "cityTitle"));
        assertEquals("Тестер", server.user(EMAIL).nickname);
        String registered = MainApp.getPreferences().strAccessToken;
        assertFalse(registered.isEmpty());

        // The same user signs in again on a device without the account.
        accounts().removeAccountExplicitly(account);
        login = start(LoginActivity.class);
        submit(login, EMAIL, PASSWORD, "", R.id.btnSignIn);
        idleUntil("the sign-in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(EMAIL, theAccount().name);
        // A fresh token is issued on each sign-in, so it must differ from the one registration
        // saved.
        assertNotEquals(registered, MainApp.getPreferences().strAccessToken);

        // The token goes with /apiv2 requests: the coins screen shows this user's balance.
        CoinsActivity coins = start(CoinsActivity.class);
        TextView balance = coins.findViewById(R.id.txtCoins);
        idleUntil("the balance", () -> balance.getText().toString().equals("100"));
    }

    /**
     * Four refusals in turn on one screen: empty fields, registration without a nickname, a wrong
     * password and an email already taken. Each shows its own string, and afterwards the screen is
     * still open, no account exists and no access token was stored.
     */
    @Test
    public void refusalsShowAMessageAndKeepTheScreenWithoutAccount() {
        LoginActivity login = start(LoginActivity.class);
        submit(login, "", "", "", R.id.btnSignIn);
        idleUntil("the empty fields", () -> shows(login, login.getString(R.string.login_empty_fields)));
        submit(login, "new@example.com", PASSWORD, "", R.id.btnRegister);
        idleUntil("the empty nickname", () -> shows(login, login.getString(R.string.login_empty_nickname)));
        submit(login, DEMO, "wrong", "", R.id.btnSignIn);
        idleUntil("the wrong password", () -> shows(login, login.getString(R.string.login_refused)));
        submit(login, DEMO, PASSWORD, "Другой", R.id.btnRegister);
        idleUntil("the taken email", () -> shows(login, login.getString(R.string.login_register_refused)));

        assertFalse(login.isFinishing());
        assertEquals(0, accounts().getAccountsByType("today.hotsale.app").length);
        assertEquals("", MainApp.getPreferences().strAccessToken);
    }

    /**
     * After expireTokens the coins request must be rejected with 401, get a new access token
     * through the refresh token and retry, so the balance shows and the saved token changes.
     */
    @Test
    public void anExpiredAccessTokenIsRefreshedOn401() {
        signIn();
        Preferences preferences = MainApp.getPreferences();
        String expired = preferences.strAccessToken;
        server.expireTokens();

        CoinsActivity coins = start(CoinsActivity.class);
        TextView balance = coins.findViewById(R.id.txtCoins);
        idleUntil("the balance", () -> balance.getText().toString().equals("100"));
        // Re-reads storage, so the check sees the token that was saved and not only the field in
        // memory.
        preferences.loadPreferences();
        assertFalse(preferences.strAccessToken.isEmpty());
        assertNotEquals(expired, preferences.strAccessToken);
    }

    /**
     * With a refresh token the server does not know, the refresh fails as well: the coins screen
     * shows its error, the balance stays at 0 and the expired access token is kept.
     */
    @Test
    public void anUnknownRefreshTokenGivesUpWithTheError() {
        signIn();
        Preferences preferences = MainApp.getPreferences();
        String expired = preferences.strAccessToken;
        server.expireTokens();
        preferences.strRefreshToken = "unknown";
        preferences.savePreferences();

        CoinsActivity coins = start(CoinsActivity.class);
        idleUntil("the error", () -> shows(coins, coins.getString(R.string.coin_ac_error_please_try_later)));
        assertEquals("0", ((TextView) coins.findViewById(R.id.txtCoins)).getText().toString());
        assertEquals(expired, preferences.strAccessToken);
    }

    @Test
    public void thePasswordGrantAnswersAsAnObservableToo() {
        // Uses the RxJava form of the password grant; toBlocking().first() waits for the first
        // token emitted.
        AccessToken token = RestAPIBuilder.buildRetrofitService().getAccessTokenObservable(DEMO, "demo123",
                RuntimeEnvironment.getApplication().getString(R.string.api_client_id),
                RuntimeEnvironment.getApplication().getString(R.string.api_client_secret)).toBlocking().first();
        assertFalse(token.getAccessToken().isEmpty());
    }

    /**
     * Every field is written on each call so nothing from an earlier submit carries over; button
     * picks sign-in or registration.
     */
    private static void submit(LoginActivity login, String email, String password, String nickname, int button) {
        ((EditText) login.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        ((EditText) login.findViewById(R.id.edtNickname)).setText(nickname);
        login.findViewById(button).performClick();
    }

    private static AccountManager accounts() {
        return AccountManager.get(RuntimeEnvironment.getApplication());
    }

    private static Account theAccount() {
        // Fails unless exactly one account of the app's type exists, then returns it.
        Account[] all = accounts().getAccountsByType("today.hotsale.app");
        assertEquals(1, all.length);
        return all[0];
    }
}
