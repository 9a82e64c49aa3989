/*
 * Tests pick a category in MainActivity's drawer, find the SalesFragment of its first tab and
 * check the list against the server's seeded sales. The checks cover tab titles, paging from 10 to
 * 13 rows, the four sort orders, reused cards, rolled-back likes and a refused request.
 * openCategory waits until that fragment is in the fragment manager and its first row is bound, so
 * callers can read rows at once. Sorting goes through the fragment's menu item and the latest
 * MaterialDialog. Row texts are read through view holders, which exist only for rows that are laid
 * out.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;


/**
 * Job 4: a drawer category → a tab per subcategory → SalesFragment's sales (paged, sorted, liked)
 * → a sale opens SaleDetailsActivity. Category 1 has subcategories 101 (13 sales in Moscow) and 102.
 */
public class CategoryTest extends AppTest {

    @Test
    public void categoryShowsSubcategoryTabsAndASaleOpensItsDetails() throws Exception {
        MainActivity main = start(MainActivity.class);
        RecyclerView list = list(openCategory(main, 1));
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Женская одежда", tabs.getTabAt(0).getText().toString());
        assertEquals("Мужская одежда", tabs.getTabAt(1).getText().toString());
        // The first page holds 10 of subcategory 101's 13 sales.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("Сумки к платьям", description(list, 0));   // sale 9, the newest

        // A card click starts SaleDetailsActivity with the sale's id under the extra "ID".
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SaleDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(9, next.getIntExtra("ID", 0));
    }

    @Test
    public void aCategoryTappedWhileAnotherLoadsShowsOnlyItsOwnTabs() throws Exception {
        MainActivity main = start(MainActivity.class);
        // clickDrawer does not idle the looper, so category 5 is picked before category 1's
        // answers have arrived.
        clickDrawer(main, 1);
        clickDrawer(main, 5);
        TabLayout tabs = main.findViewById(R.id.tabs);
        idleUntil("category 5's tabs", () -> tabs.getTabCount() == 2 && "Смартфоны и планшеты".equals(tabs.getTabAt(0).getText().toString()));
        // settle lets category 1's late answer land, and the tab count staying at 2 shows that it
        // added no tabs.
        settle();
        assertEquals(2, tabs.getTabCount());
    }

    @Test
    public void laterPagesAppendAndPageOneReplaces() throws Exception {
        SalesFragment sales = openCategory(start(MainActivity.class), 1);
        RecyclerView list = list(sales);
        list.scrollToPosition(9);   // near the end: the scroll listener asks for page 2
        idleUntil("page 2", () -> list.getAdapter().getItemCount() == 13);
        // TOP reloads page 1 and replaces the rows, while BOTTOM asks for the next page and
        // appends: 13 rows is a page of 10 plus a page of 3.
        sales.onRefresh(SwipyRefreshLayoutDirection.TOP);
        idleUntil("page 1 again", () -> list.getAdapter().getItemCount() == 10);
        sales.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        idleUntil("page 2 again", () -> list.getAdapter().getItemCount() == 13);
        sales.onRefresh(SwipyRefreshLayoutDirection.TOP);   // pulled twice before an answer: page 1 once
        sales.onRefresh(SwipyRefreshLayoutDirection.TOP);
        idleUntil("page 1 once", () -> list.getAdapter().getItemCount() == 10);
        // settle lets any answer still on its way land, and the count must still be 10 afterwards.
        settle();
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void sortDialogIndexPicksPercentPriceRatingDate() throws Exception {
        SalesFragment sales = openCategory(start(MainActivity.class), 1);
        RecyclerView list = list(sales);
        // The expected first sale for each dialog index from 0 to 3, and each order still shows
        // one page of 10.
        String[] firsts = {"Пляжная одежда", "Футболки 2 по цене 1", "Джинсы прямого кроя", "Сумки к платьям"};
        for (int which = 0; which < firsts.length; which++) {
            sort(sales, which);
            String first = firsts[which];
            // The copy into first is needed because the lambda can only capture an effectively
            // final variable.
            idleUntil(first + " first", () -> first.equals(description(list, 0)));
            assertEquals(10, list.getAdapter().getItemCount());
        }
    }

    @Test
    public void aReusedCardShowsThePricesOfItsNewSale() throws Exception {
        SalesFragment sales = openCategory(start(MainActivity.class), 5);
        RecyclerView list = list(sales);
        // In price order the first card hides its old price, and after date order the card at
        // position 0 must show both its percent and its old price.
        sort(sales, 1);
        idleUntil("the cheapest, without an old price", () -> "Чехлы и стёкла".equals(description(list, 0)));
        sort(sales, 3);
        idleUntil("the newest", () -> "Планшеты с клавиатурой".equals(description(list, 0)));
        View card = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, card.findViewById(R.id.llPercent).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.llOldPrice).getVisibility());

        // Category 1 is opened from the same activity, and after date order the first card's dates
        // must be in text_secondary.
        RecyclerView clothes = list(sales = openCategory((MainActivity) sales.getActivity(), 1));
        sort(sales, 2);
        idleUntil("sale 4, ending in 2 days", () -> "Джинсы прямого кроя".equals(description(clothes, 0)));
        sort(sales, 3);
        idleUntil("the newest", () -> "Сумки к платьям".equals(description(clothes, 0)));
        TextView dates = clothes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtDates);
        assertEquals(sales.getResources().getColor(R.color.text_secondary), dates.getCurrentTextColor());
    }

    @Test
    public void likeIsTakenBackWhenTheServerAnswersFail() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        RecyclerView list = list(openCategory(main, 1));
        server.user(EMAIL).likes.add(9);   // liked elsewhere since the list loaded: setlike fails
        // lllike is the card's like button: the server refuses, the error text shows and the heart
        // goes back to unliked.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lllike).performClick();
        idleUntil("the error", () -> shows(main, main.getString(R.string.sales_fr_error)));
        idleUntil("the heart back", () -> !liked(list, 0));

        // With the server's like removed, the same tap succeeds: the server records sale 9 and the
        // heart stays filled.
        server.user(EMAIL).likes.remove(9);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lllike).performClick();
        idleUntil("the like of sale 9", () -> server.user(EMAIL).likes.contains(9) && liked(list, 0));
    }

    @Test
    public void refusedRequestShowsTheErrorSnackbar() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        server.expireTokens();   // and no refresh token: the session cannot be renewed
        MainApp.getPreferences().strRefreshToken = "";
        MainApp.getPreferences().savePreferences();
        clickDrawer(main, 1);
        idleUntil("the error", () -> shows(main, main.getString(R.string.main_ac_error)));
        // A refused category request adds no tabs.
        assertEquals(0, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());
    }

    private static void sort(SalesFragment sales, int which) {
        // RoboMenuItem fakes the sort menu item, and the dialog the fragment then shows is read
        // back as the latest dialog.
        sales.onOptionsItemSelected(new RoboMenuItem(R.id.sort));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.setSelectedIndex(which);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** The category's first tab (its first subcategory, id × 100 + 1), once its first page has loaded. */
    private static SalesFragment openCategory(MainActivity main, long id) throws Exception {
        clickDrawer(main, id);
        // An array, so that the lambda can store the fragment it finds.
        SalesFragment[] found = new SalesFragment[1];
        idleUntil("the first tab's sales", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Fragments of other categories or tabs can still be in the manager, so both the
                // argument and a bound first row are checked, and a null holder means the page has
                // not arrived yet.
                if (f instanceof SalesFragment && f.getArguments().getInt("subcategoryId") == id * 100 + 1
                        && list((SalesFragment) f).findViewHolderForAdapterPosition(0) != null) {
                    found[0] = (SalesFragment) f;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static RecyclerView list(SalesFragment sales) {
        return sales.getView().findViewById(R.id.recyclerview);
    }

    private static String description(RecyclerView list, int position) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        // Returns null when the row is not laid out, so idleUntil conditions can poll it before
        // any rows exist.
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.txtDescription)).getText().toString();
    }

    private static boolean liked(RecyclerView list, int position) {
        ImageView like = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.like);
        // Liked means the heart was set from R.mipmap.like, which the shadow records as the
        // drawable's source resource.
        return shadowOf(like.getDrawable()).getCreatedFromResId() == R.mipmap.like;
    }
}
