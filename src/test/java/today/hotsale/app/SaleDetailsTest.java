/*
 * Opens SaleDetailsActivity for sales on the stub server and checks its text, its buttons, its
 * favourites menu and its handling of missing data. The helper open saves the city before starting
 * the screen, then idles until the sale layout becomes visible. That gives every check a loaded
 * sale. Clicks are checked by taking the next started intent off the activity's shadow queue, one
 * intent per click and in order. Dates are built by day with the same symbols the screen uses, so
 * the expected strings follow today's date.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import today.hotsale.app.utils.Utils;
import today.hotsale.server.StubServer;

/** Job 6: SaleDetailsActivity shows one sale, its shops and its actions. */
public class SaleDetailsTest extends AppTest {

    @Test
    public void showsTheSaleAndItsActionsOpenSiteCallMapFeedbackAndPicture() {
        // Sale 1 belongs to the company "Модный квартал"; the screen titles its action bar with
        // the company, not the sale.
        SaleDetailsActivity details = open(1);
        assertEquals("Модный квартал", details.getSupportActionBar().getTitle().toString());
        // The period reads as two days joined by " - ", here from five days ago to ten days ahead,
        // each formatted by day.
        assertTrue(texts(details.findViewById(R.id.llSale)).containsAll(Arrays.asList("Модный квартал",
                "Скидка на все летние платья новой коллекции, размеры с 40 по 54.", "4990", "2990", "- 40 %",
                day(-5) + " - " + day(10))));
        TextView oldPrice = details.findViewById(R.id.txtOldPrice);
        // The old price is struck through by a paint flag rather than by text, so the test checks
        // that bit of the paint flags.
        assertTrue((oldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // the company's shops in the city (Moscow), not its shop in St Petersburg
        RecyclerView addresses = details.findViewById(R.id.address_recycler_view);
        assertEquals(2, addresses.getAdapter().getItemCount());

        details.findViewById(R.id.btnSite).performClick();
        // getNextStartedActivity removes the intent from the queue, so each click's check sees
        // only that click's intent.
        Intent site = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://modkvartal.example", site.getDataString());
        details.findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+74950000101", call.getDataString());
        details.findViewById(R.id.btnMap).performClick();
        // The map screen gets the company id as the string "1", not as an int.
        Intent map = next(details, MapsActivity.class);
        assertEquals("1", map.getStringExtra("companyId"));
        assertEquals("Модный квартал", map.getStringExtra("companyTitle"));
        details.findViewById(R.id.btnFeed).performClick();
        next(details, FeedbackActivity.class);
        details.findViewById(R.id.bgheader).performClick();
        // Tapping the header picture opens it full size, and the sale's picture address travels in
        // "picBig".
        assertEquals("http://localhost:8090/pics/sale1.png", next(details, ViewImageActivity.class).getStringExtra("picBig"));
    }

    @Test
    public void aSignedInUserAddsTheSaleToAChosenList() {
        signIn();
        SaleDetailsActivity details = open(3);
        // The first tap comes before the user has any favourite lists, so the screen only reports
        // that there are none.
        details.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_add_favorite));
        idleUntil("no lists yet", () -> shows(details, details.getString(R.string.sale_details_no_lists)));

        // Adding a list on the stub server between the taps is what makes the second tap show a
        // choice dialog.
        StubServer.FavList list = new StubServer.FavList();
        list.id = 77;
        list.title = "Дача";
        server.user(EMAIL).lists.add(list);
        details.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_add_favorite));
        // The lists load in the background, so the test waits until the latest dialog is the list
        // picker.
        idleUntil("the lists", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Дача", dialog.getItems().get(0).toString());
        // A dialog's RecyclerView has no rows until it is laid out, which row does before the
        // click.
        row(dialog.getRecyclerView(), 0).performClick();
        // The favourite is matched on both ids, so the sale must land in list 77 and not just in
        // any list.
        idleUntil("the sale in the list", () -> server.user(EMAIL).favs.stream().anyMatch(f -> f.sale == 3 && f.list == 77));
        idleUntil("the thanks", () -> shows(details, details.getString(R.string.sale_details_fav_good)));
    }

    @Test
    public void missingPricesAreHidden_noAccountGoesToLogin_unknownSaleShowsError() {
        // Sale 18 has a new price of 490 and no old price, so both the old price and the percent
        // views are hidden.
        SaleDetailsActivity details = open(18);   // no old price, so no percent either
        assertEquals(View.GONE, details.findViewById(R.id.txtOldPrice).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.txtPercent).getVisibility());
        assertEquals("490", ((TextView) details.findViewById(R.id.txtNewPrice)).getText().toString());
        // The adapter's type is not known here, so it is cast to a raw holder type in order to
        // create and bind a row by hand.
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> shops = ((RecyclerView) details.findViewById(R.id.address_recycler_view)).getAdapter();
        RecyclerView.ViewHolder row = shops.createViewHolder(details.findViewById(R.id.address_recycler_view), 0);
        // Row 1 has no phone, so its call icon is hidden.
        shops.bindViewHolder(row, 1);   // ул. Профсоюзная, 56 has no phone
        assertEquals(View.GONE, row.itemView.findViewById(R.id.call_image).getVisibility());
        // Binding row 0 into the same holder checks that the call icon comes back when a reused
        // row has a phone.
        shops.bindViewHolder(row, 0);   // the row reused for Ленинский пр., 70
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.call_image).getVisibility());
        details.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_add_favorite));
        // Without a signed-in user, adding a favourite starts LoginActivity for a result, with
        // MainActivity's register request code.
        ShadowActivity.IntentForResult login = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_CODE_REGISTER, login.requestCode);
        shadowOf(details).clearNextStartedActivities();

        // No sale has id 9999, so this screen gets an error instead of a sale.
        SaleDetailsActivity unknown = start(SaleDetailsActivity.class, intent(9999));
        idleUntil("the error", () -> shows(unknown, unknown.getString(R.string.sale_det_ac_error)));
        assertFalse(unknown.findViewById(R.id.llSale).getVisibility() == View.VISIBLE);
        // With no sale loaded there is no phone number, so the call button starts nothing.
        unknown.findViewById(R.id.btnCall).performClick();   // nothing to call
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }

    private static Intent intent(int id) {
        return new Intent(RuntimeEnvironment.getApplication(), SaleDetailsActivity.class).putExtra("ID", id);
    }

    /** The sale in Moscow, loaded. */
    private static SaleDetailsActivity open(int id) {
        // City "4400" is Moscow, which limits the listed shops to the company's Moscow addresses.
        MainApp.getPreferences().strCityID = "4400";
        MainApp.getPreferences().savePreferences();
        SaleDetailsActivity details = start(SaleDetailsActivity.class, intent(id));
        // Waiting for llSale to show means the server's answer has arrived and been bound.
        idleUntil("the sale", () -> details.findViewById(R.id.llSale).getVisibility() == View.VISIBLE);
        return details;
    }

    private static Intent next(SaleDetailsActivity from, Class<?> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** A day counted from today, as the sale screen writes it. */
    private static String day(int offset) {
        // The offset is added to today, so for example -5 gives the day five days back, with month
        // boundaries handled by Calendar.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, offset);
        // "dd" pads the day to two digits, and the month is written out with
        // Utils.myDateFormatSymbols, as on the sale screen.
        return new SimpleDateFormat("dd MMMM", Utils.myDateFormatSymbols).format(day.getTime());
    }

    /** The row at the position, the list laid out first. */
    private static View row(RecyclerView list, int position) {
        // An exact 1080 by 1920 measure and layout make the RecyclerView bind the visible rows;
        // before that, findViewHolderForAdapterPosition has no holder to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
