/*
 * Tests sign in and walk through the coins screens: the balance and lotteries in CoinsActivity,
 * registration in LotteryViewActivity, the archive, the share chooser and the phone payment dialog
 * opened from the balance. Each screen is reached with follow, which also checks which class the
 * started intent targets. Results are checked by the text on screen and against the server's user
 * record, which holds the payments. row scrolls a position into view before reading its holder,
 * because only rows that are laid out have one.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/** Job 12: the coins screen, its lotteries (register, archive), share and the phone payment. */
public class CoinsTest extends AppTest {

    @Test
    public void coinsShowBalanceAndLotteriesWhereASecondRegistrationIsRefused() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        shadowOf(main).clearNextStartedActivities();   // the coin box that the first resume opens
        clickDrawer(main, 56);
        CoinsActivity coins = follow(main, CoinsActivity.class);
        TextView balance = coins.findViewById(R.id.txtCoins);
        RecyclerView lotteries = coins.findViewById(R.id.recyclerview);
        // The balance text is polled until it reads 100.
        idleUntil("the balance", () -> balance.getText().toString().equals("100"));
        assertEquals(2, lotteries.getAdapter().getItemCount());   // the two not yet drawn
        assertEquals("Розыгрыш смартфона", text(row(lotteries, 1), R.id.txtTitle));

        // Row 1 opens a lottery with 41 participants, and its parent view is polled until it is
        // visible before anything on it is read.
        row(lotteries, 1).performClick();
        LotteryViewActivity lottery = follow(coins, LotteryViewActivity.class);
        View register = lottery.findViewById(R.id.btnRegister);
        idleUntil("the lottery", () -> lottery.findViewById(R.id.parentView).getVisibility() == View.VISIBLE);
        assertEquals("41", ((TextView) lottery.findViewById(R.id.txtParticipants)).getText().toString());
        // The first registration shows the congratulation dialog, and a second tap on the same
        // button brings a refusal message instead.
        register.performClick();
        idleUntil("the congratulation", () -> lottery.getString(R.string.lottery_view_ac_reg_congratulation)
                .equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
        register.performClick();
        idleUntil("the refusal", () -> shows(lottery, "Вы уже участвуете в этом розыгрыше"));

        // The menu items are clicked on the coins activity, so the archive and the chooser are
        // started from it.
        shadowOf(coins).clickMenuItem(R.id.menu_item_archive_list);
        LotteryArchiveActivity archive = follow(coins, LotteryArchiveActivity.class);
        RecyclerView archived = archive.findViewById(R.id.recyclerview);
        idleUntil("the archive", () -> archived.getAdapter().getItemCount() == 2);
        row(archived, 0).performClick();
        LotteryViewActivity drawn = follow(archive, LotteryViewActivity.class);
        idleUntil("the drawn lottery", () -> drawn.findViewById(R.id.parentView).getVisibility() == View.VISIBLE);
        assertTrue(shows(drawn, "Кофемашина"));
        assertTrue(shows(drawn, "Розыгрыш окончен"));
        // A drawn lottery hides its register button entirely.
        assertEquals(View.GONE, drawn.findViewById(R.id.btnRegister).getVisibility());

        shadowOf(coins).clickMenuItem(R.id.menu_item_share);
        Intent chooser = shadowOf(coins).getNextStartedActivity();
        // Share wraps a text intent in a chooser, and the store link is read from the wrapped
        // intent's EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=today.hotsale.app"));
    }

    @Test
    public void aTapOnTheBalancePaysAPhoneWith100CoinsUnlessTheBalanceIsShort() throws Exception {
        signIn();
        CoinsActivity coins = start(CoinsActivity.class);
        TextView balance = coins.findViewById(R.id.txtCoins);
        idleUntil("the balance", () -> balance.getText().toString().equals("100"));

        pay(coins, "12345");
        // A five-digit number gets the prompt to enter a correct phone number.
        idleUntil("the refused number", () -> shows(coins, coins.getString(R.string.coin_ac_enter_correct_phone_number)));

        pay(coins, "9161234567");
        // A ten-digit number spends 100 coins, 100 − 100 = 0, and the server records exactly that
        // one number.
        idleUntil("the payment", () -> balance.getText().toString().equals("0"));
        assertTrue(shows(coins, coins.getString(R.string.coin_ac_good_query)));
        assertEquals("[9161234567]", server.user(EMAIL).payments.toString());

        // A short balance: the server refuses, the wait closes with its reason and nothing is spent.
        pay(coins, "9167654321");
        // The wait dialog is private, so it is read by reflection to check that a refusal closes
        // it.
        Field field = CoinsActivity.class.getDeclaredField("waitDialog");
        field.setAccessible(true);
        MaterialDialog wait = (MaterialDialog) field.get(coins);
        idleUntil("the server's reason", () -> shows(coins, "Недостаточно монет: нужно 100"));
        assertFalse(wait.isShowing());
        assertEquals("0", balance.getText().toString());
    }

    /** Taps the balance, types the number into the payment dialog and confirms. */
    private static void pay(CoinsActivity coins, String number) {
        // llCoin is the tap target that opens the payment dialog, and the title check makes sure
        // the latest dialog is that one.
        coins.findViewById(R.id.llCoin).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(coins.getString(R.string.coin_ac_pay_title), dialog.getTitleView().getText().toString());
        dialog.getInputEditText().setText(number);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling lays out the row, and a 20 ms idle lets the layout pass run before its holder
        // is read.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
