/*
 * Drives the favourites screens end to end against StubServer. Each test signs the seeded user in
 * through the login screen, then opens either the drawer's favourites item or a list's screen
 * directly. It acts on rows and MaterialDialogs and polls with idleUntil until both the views and
 * the server's user record show the result. The helpers row, positive, input and choose read the
 * latest laid-out row or the latest shown dialog, so each must follow the click that produced it.
 * Tests that confirm two actions inside requestsAtOnce then check that each reply removed the row
 * it was made for.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import today.hotsale.server.StubServer;

/** Job 9: the drawer's favourites (shops and lists) and a list's screen with its totals. */
public class FavouritesTest extends AppTest {
    /**
     * Email of the seeded account; server.user(DEMO) is the server's record for it, which tests
     * read to check results and change to set up a case.
     */
    private static final String DEMO = "demo@hotsale.example";

    /**
     * Seed: one favourite shop. Clicking the row opens that shop's CompanyActivity; clicking its
     * heart and confirming removes it, so the counter goes from 1 to 0, the adapter empties and
     * the server's set is empty too.
     */
    @Test
    public void shopsTabListsOpensAndRemovesAFavouriteShop() throws Exception {
        MainActivity main = favourites();
        View shops = fragment(main, FavoriteCompaniesFragment.class);
        TextView count = shops.findViewById(R.id.companiesCount);
        idleUntil("the favourite shops", () -> count.getText().toString().equals("1"));
        RecyclerView list = shops.findViewById(R.id.companies_list);
        assertEquals("ТехноМир", text(row(list, 0), R.id.title));

        row(list, 0).performClick();
        CompanyActivity company = follow(main, CompanyActivity.class);
        assertTrue(shows(company, "ТехноМир"));

        // rlFav is the row's favourite toggle; it opens a confirmation, and positive() accepts it
        // because it is the latest dialog shown.
        row(list, 0).findViewById(R.id.rlFav).performClick();
        positive();
        idleUntil("the removal", () -> count.getText().toString().equals("0"));
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(server.user(DEMO).fav_companies.isEmpty());
    }

    /**
     * Clearing the server's set before confirming makes the removal fail; the failure path must
     * still stop the pull-to-refresh spinner and show the fav_comp_fr_error text.
     */
    @Test
    public void aRefusedShopRemovalStopsTheSpinnerAndSaysSo() throws Exception {
        MainActivity main = favourites();
        View shops = fragment(main, FavoriteCompaniesFragment.class);
        TextView count = shops.findViewById(R.id.companiesCount);
        idleUntil("the favourite shops", () -> count.getText().toString().equals("1"));
        server.user(DEMO).fav_companies.clear();   // removed elsewhere, so the server refuses
        row(shops.findViewById(R.id.companies_list), 0).findViewById(R.id.rlFav).performClick();
        positive();
        SwipeRefreshLayout spinner = shops.findViewById(R.id.swipyrefreshlayout);
        idleUntil("the spinner stopped", () -> !spinner.isRefreshing());
        assertTrue(shows(main, main.getString(R.string.fav_comp_fr_error)));
    }

    /**
     * Three favourite shops after adding ids 1 and 4; removing rows 0 and 1 together must leave
     * the third row on screen and exactly {4} on the server.
     */
    @Test
    public void twoShopRemovalsConfirmedTogetherRemoveTheirOwnShops() throws Exception {
        server.user(DEMO).fav_companies.addAll(List.of(1, 4));   // Модный квартал, ТехноМир, Электрон
        MainActivity main = favourites();
        View shops = fragment(main, FavoriteCompaniesFragment.class);
        TextView count = shops.findViewById(R.id.companiesCount);
        idleUntil("the favourite shops", () -> count.getText().toString().equals("3"));
        RecyclerView list = shops.findViewById(R.id.companies_list);
        // Both toggles are looked up before any click, so the second click hits the row that was
        // second at the start.
        View first = row(list, 0).findViewById(R.id.rlFav), second = row(list, 1).findViewById(R.id.rlFav);
        requestsAtOnce(() -> {
            first.performClick();
            positive();
            second.performClick();
            positive();
        });
        idleUntil("both removals", () -> count.getText().toString().equals("1"));
        assertEquals("Электрон", text(row(list, 0), R.id.title));
        assertEquals(Set.of(4), server.user(DEMO).fav_companies);
    }

    /**
     * One list holding 2 sales is seeded. The fab adds a list through an input dialog. A long
     * click opens a choice where index 0 renames, asking for the new title, and index 1 deletes. A
     * plain click opens FavoriteListsActivity on the remaining list.
     */
    @Test
    public void listsTabCreatesRenamesDeletesAndOpensAList() throws Exception {
        MainActivity main = favourites();
        View lists = fragment(main, FavoriteListFragment.class);
        RecyclerView list = lists.findViewById(R.id.companies_list);
        idleUntil("the lists", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Подарки", text(row(list, 0), R.id.title));
        assertEquals("2", text(row(list, 0), R.id.txtSalesCount));

        lists.findViewById(R.id.fab).performClick();
        input("Продукты");
        idleUntil("the new list", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("Продукты", server.user(DEMO).lists.get(1).title);

        row(list, 1).performLongClick();
        choose(0);
        input("Продукты на неделю");
        idleUntil("the new title", () -> "Продукты на неделю".equals(server.user(DEMO).lists.get(1).title));
        // The server record and the bound row are awaited separately, so the new title must reach
        // both.
        idleUntil("the renamed row", () -> text(row(list, 1), R.id.title).equals("Продукты на неделю"));

        row(list, 1).performLongClick();
        choose(1);
        idleUntil("the deletion", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, server.user(DEMO).lists.size());

        row(list, 0).performClick();
        FavoriteListsActivity screen = follow(main, FavoriteListsActivity.class);
        RecyclerView sales = screen.findViewById(R.id.recyclerview);
        // The list screen groups sales by company: rows 0 to 2 are the first company's header, its
        // sale and its totals row, and rows 3 to 5 the same for the second company, so 2 sales
        // give 6 rows.
        idleUntil("the list's sales", () -> sales.getAdapter().getItemCount() == 6);
        assertEquals("Модный квартал", text(row(sales, 0), R.id.title));
        assertEquals("Блузки из шёлка", text(row(sales, 1), R.id.txtDescription));
        // 4900.0 is 2 × 2450, the first company's only sale at quantity 2.
        assertEquals("4900.0", text(row(sales, 2), R.id.total));
        assertEquals("ТехноМир", text(row(sales, 3), R.id.title));
        assertEquals("21990.0", text(row(sales, 5), R.id.total));
    }

    /**
     * Two extra lists make three in all; deleting rows 0 and 1 in one batch must leave only the
     * third list.
     */
    @Test
    public void twoListDeletionsConfirmedTogetherDeleteTheirOwnLists() throws Exception {
        for (String title : List.of("Продукты", "Дом")) {
            StubServer.FavList extra = new StubServer.FavList();
            // size() is read before each add, so with one seeded list the new ids come out 2 and
            // then 3.
            extra.id = server.user(DEMO).lists.size() + 1;
            extra.title = title;
            server.user(DEMO).lists.add(extra);
        }
        MainActivity main = favourites();
        RecyclerView list = fragment(main, FavoriteListFragment.class).findViewById(R.id.companies_list);
        idleUntil("the lists", () -> list.getAdapter().getItemCount() == 3);
        View first = row(list, 0), second = row(list, 1);
        requestsAtOnce(() -> {
            first.performLongClick();
            choose(1);
            second.performLongClick();
            choose(1);
        });
        idleUntil("both deletions", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Дом", text(row(list, 0), R.id.title));
    }

    /**
     * Opens FavoriteListsActivity directly on list 1 and checks that each company's totals row
     * follows only its own sales through quantity changes, the bought status, the share text and a
     * removal.
     */
    @Test
    public void listScreenKeepsEachCompanysTotalsThroughQuantityStatusAndRemoval() {
        signInAsDemo();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FavoriteListsActivity.class)
                .putExtra("list", 1).putExtra("title", "Подарки");
        FavoriteListsActivity screen = start(FavoriteListsActivity.class, intent);
        RecyclerView sales = screen.findViewById(R.id.recyclerview);
        idleUntil("the list's sales", () -> sales.getAdapter().getItemCount() == 6);
        StubServer.User demo = server.user(DEMO);

        // Sale 2 (2 × 2450) up: its company's Bottom is 3 for 7350, the other company's stays.
        row(sales, 1).findViewById(R.id.txtQuantityUp).performClick();
        // These assertions run before any idling, so the sale's quantity and its company's totals
        // row must update at once; the server's quantity is awaited afterwards.
        assertEquals("3", text(row(sales, 1), R.id.txtQuantity));
        assertEquals("3", text(row(sales, 2), R.id.qauntity));
        assertEquals("7350.0", text(row(sales, 2), R.id.total));
        assertEquals("21990.0", text(row(sales, 5), R.id.total));
        idleUntil("the quantity 3", () -> demo.favs.get(0).quantity == 3);
        row(sales, 1).findViewById(R.id.txtQuantityDown).performClick();
        // Down from 3 goes back to 2 × 2450 = 4900.0.
        assertEquals("4900.0", text(row(sales, 2), R.id.total));
        idleUntil("the quantity 2", () -> demo.favs.get(0).quantity == 2);
        // Sale 16 is at 1: down does nothing.
        row(sales, 4).findViewById(R.id.txtQuantityDown).performClick();
        assertEquals("1", text(row(sales, 5), R.id.qauntity));

        // Bought, then the list's share text with the totals.
        row(sales, 1).performLongClick();
        // The long click opens a status chooser whose first item is the bought label; picking it
        // sets the server's fav_status to 1 and strikes through the row's company title.
        MaterialDialog status = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.fav_sale_fr_bayed), text(row(status.getRecyclerView(), 0), R.id.md_title));
        row(status.getRecyclerView(), 0).performClick();
        idleUntil("bought", () -> demo.favs.get(0).fav_status == 1);
        idleUntil("the struck row", () -> struck(row(sales, 1)));
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = sales.getAdapter();
        // A fresh holder bound to the bought row and then to sale 16, which is not bought, must
        // lose the strike-through, so binding has to clear the paint flag as well as set it.
        RecyclerView.ViewHolder reused = adapter.createViewHolder(sales, adapter.getItemViewType(1));
        adapter.bindViewHolder(reused, 1);
        adapter.bindViewHolder(reused, 4);   // the bought row's holder reused for sale 16
        assertFalse(struck(reused.itemView));
        // The share item starts a chooser; the text is read from the chooser's wrapped
        // EXTRA_INTENT and must carry the first company's line with its total of 2 items for
        // 4900.0.
        shadowOf(screen).clickMenuItem(R.id.menu_item_share);
        String shared = shadowOf(screen).getNextStartedActivity()
                .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("В магазине Модный квартал\n2 шт по 2450  Блузки из шёлка\n"
                + "Итого 2 товаров на сумму 4900.0руб"));

        // Removing sale 16 leaves its company's Bottom at 0.
        row(sales, 4).findViewById(R.id.txtDelete).performClick();
        positive();
        // Sale 16's row goes, 6 rows become 5, and the second company's header and totals row
        // stay, now at rows 3 and 4; the totals row reads 0.0 and one favourite is left on the
        // server.
        idleUntil("the removal", () -> sales.getAdapter().getItemCount() == 5);
        assertEquals("0.0", text(row(sales, 4), R.id.total));
        assertEquals(1, demo.favs.size());
    }

    /**
     * Adds sale 28 at 2 × 256.11 to list 1, giving 7 rows. The share text sums 4 items, 512.22 +
     * 4900 = 5412.22, and must show exactly two decimals like the totals rows rather than whatever
     * digits the double sum leaves.
     */
    @Test
    public void sharedTotalsAreRoundedAsOnScreen() {
        signInAsDemo();
        StubServer.Fav fav = new StubServer.Fav();
        fav.sale = 28;   // 2 × 256.11, beside 2 × 2450 of the same company
        fav.list = 1;
        fav.quantity = 2;
        server.user(DEMO).favs.add(fav);
        FavoriteListsActivity screen = start(FavoriteListsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FavoriteListsActivity.class).putExtra("list", 1));
        RecyclerView sales = screen.findViewById(R.id.recyclerview);
        idleUntil("the list's sales", () -> sales.getAdapter().getItemCount() == 7);
        shadowOf(screen).clickMenuItem(R.id.menu_item_share);
        String shared = shadowOf(screen).getNextStartedActivity()
                .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Итого 4 товаров на сумму 5412.22руб"));
    }

    /**
     * Removes rows 4 and 5, sales 16 and 18 of the second company, in one batch. 7 rows become 5,
     * that company's totals row at row 4 reads 0.0, and only sale 2 is left on the server.
     */
    @Test
    public void twoSaleRemovalsConfirmedTogetherRemoveTheirOwnRows() {
        RecyclerView sales = listWithSale18();
        View first = row(sales, 4).findViewById(R.id.txtDelete), second = row(sales, 5).findViewById(R.id.txtDelete);
        requestsAtOnce(() -> {
            first.performClick();
            positive();
            second.performClick();
            positive();
        });
        idleUntil("both removals", () -> sales.getAdapter().getItemCount() == 5);
        assertEquals("0.0", text(row(sales, 4), R.id.total));
        assertEquals(1, server.user(DEMO).favs.size());
    }

    /**
     * Binds one holder to rows 4 and 5, one of which is sale 18 with no percent, and then to row
     * 1. The percent view must be visible again, so binding has to set its visibility both ways.
     */
    @Test
    public void aReusedRowShowsTheDiscountOfItsSale() {
        RecyclerView sales = listWithSale18();
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = sales.getAdapter();
        RecyclerView.ViewHolder reused = adapter.createViewHolder(sales, adapter.getItemViewType(1));
        adapter.bindViewHolder(reused, 4);
        adapter.bindViewHolder(reused, 5);   // one of them is sale 18, which has no percent
        adapter.bindViewHolder(reused, 1);
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.txtPercent).getVisibility());
    }

    /** List 1 with sale 18 (no old price) beside ТехноМир's sale 16: rows 4 and 5 are theirs. */
    private static RecyclerView listWithSale18() {
        // The extra favourite is added on the server before the screen starts, so the first load
        // already has 7 rows, three for each company's header, sales and totals plus the added
        // sale.
        signInAsDemo();
        StubServer.Fav fav = new StubServer.Fav();
        fav.sale = 18;
        fav.list = 1;
        server.user(DEMO).favs.add(fav);
        FavoriteListsActivity screen = start(FavoriteListsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FavoriteListsActivity.class).putExtra("list", 1));
        RecyclerView sales = screen.findViewById(R.id.recyclerview);
        idleUntil("the list's sales", () -> sales.getAdapter().getItemCount() == 7);
        return sales;
    }

    private static boolean struck(View row) {
        // A bought sale is marked by drawing the row's company title with the strike-through flag.
        return (((TextView) row.findViewById(R.id.txtCompanyTitle)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    /** Signs the seeded user in through LoginActivity's sign-in button. */
    private static void signInAsDemo() {
        MainApp.getPreferences().strCityID = "4400";
        MainApp.getPreferences().strCityTitle = "Москва";
        MainApp.getPreferences().savePreferences();
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edtEmail)).setText(DEMO);
        ((EditText) login.findViewById(R.id.edtPassword)).setText("demo123");
        login.findViewById(R.id.btnSignIn).performClick();
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // Sign-in has finished once exactly one account of the app's type exists; the click
        // returns before the server's reply is handled.
        idleUntil("the account", () -> accounts.getAccountsByType("today.hotsale.app").length == 1);
    }

    /** The main screen after the drawer's favourites item, for the signed-in demo user. */
    private static MainActivity favourites() throws ReflectiveOperationException {
        signInAsDemo();
        MainActivity main = start(MainActivity.class);
        shadowOf(main).clearNextStartedActivities();   // the coin box that the first resume opens
        clickDrawer(main, 61);
        return main;
    }

    /**
     * Waits until a fragment of the given type has a view. The one-element array lets the polled
     * lambda hand the view out. A frame passes on each poll so the pager can create its pages. If
     * several fragments match, the last one listed wins.
     */
    private static View fragment(MainActivity main, Class<? extends Fragment> type) {
        View[] found = new View[1];
        idleUntil(type.getSimpleName(), () -> {
            frame();
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment)) found[0] = fragment.getView();
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Lets one frame pass, so that pagers and lists lay out. */
    private static void frame() {
        // Idling the main looper for 20 ms runs the layout and scroll work posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * A holder exists only for a laid-out row, so the list scrolls to the position and a frame
     * passes before the lookup; a missing row fails with its position in the message.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        frame();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        // The id must name a TextView inside that row, or the cast fails.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Presses the positive button of the most recently shown dialog, which must be a
     * MaterialDialog.
     */
    private static void positive() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * Fills the latest dialog's input field and confirms it.
     */
    private static void input(String text) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(text);
        positive();
    }

    /**
     * Selects an item in the latest list dialog and confirms; in the lists tab's long-click menu
     * the tests use 0 for rename and 1 for delete.
     */
    private static void choose(int index) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).setSelectedIndex(index);
        positive();
    }
}
