/*
 * Checks the personal offers reached from drawer item 63. That section shows one tab per
 * subcategory with offers in Moscow, and the first tab holds two offers. The helper offers opens
 * the section and idles until the fragment for category 101 has a view and two rows, then returns
 * it. The tests use that fragment to open an offer, to pull for more pages, and to open offers
 * directly by id. As in the sale tests, the intent each click starts is taken from the activity's
 * shadow queue in order.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mikepenz.materialdrawer.Drawer;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;


/** Job 7: the personal offers (drawer 63), an offer's screen and what it opens. */
public class SpecialoffersTest extends AppTest {

    @Test
    public void personalOffersOpenAnOfferWithCodeBarcodeShopsAndActions() throws Exception {
        MainActivity main = start(MainActivity.class);
        // Clicking the first row of the first tab opens offer 1, which follow then starts.
        row(list(offers(main)), 0).performClick();
        SpecialofferActivity offer = follow(main, SpecialofferActivity.class);
        // The offer loads in the background; llCompat only shows once it has arrived.
        idleUntil("the offer", () -> offer.findViewById(R.id.llCompat).getVisibility() == View.VISIBLE);
        assertTrue(texts(offer.findViewById(R.id.llCompat)).contains("HOT-15"));
        assertTrue(shows(offer, "Персональная скидка 15% на всю новую коллекцию по коду на кассе."));
        // Offer 1 has a barcode, so its barcode card is visible; offer 2 checks the case with no
        // codes.
        assertEquals(View.VISIBLE, offer.findViewById(R.id.barcode_card).getVisibility());
        assertEquals(2, ((RecyclerView) offer.findViewById(R.id.address_recycler_view)).getAdapter().getItemCount());

        offer.findViewById(R.id.btnCall).performClick();
        assertEquals("tel:+74950000101", shadowOf(offer).getNextStartedActivity().getDataString());
        offer.findViewById(R.id.btnSite).performClick();
        assertEquals("https://modkvartal.example", shadowOf(offer).getNextStartedActivity().getDataString());
        offer.findViewById(R.id.btnMap).performClick();
        // The map from the button and the map from the menu both get the offer's id as the string
        // "specialofferId".
        Intent map = next(offer, SpecialMapActivity.class);
        assertEquals("1", map.getStringExtra("specialofferId"));
        assertEquals("Модный квартал", map.getStringExtra("companyTitle"));
        offer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_map));
        assertEquals("1", next(offer, SpecialMapActivity.class).getStringExtra("specialofferId"));
        offer.findViewById(R.id.btnFeed).performClick();
        next(offer, FeedbackActivity.class);
        offer.findViewById(R.id.barcode_card).performClick();
        // Tapping the barcode card opens the barcode picture full size.
        assertEquals("http://localhost:8090/pics/barcode.png", next(offer, ViewImageActivity.class).getStringExtra("picBig"));
        offer.findViewById(R.id.bgheader).performClick();
        // follow starts the picture screen, so the company's title can be checked on it, not only
        // the extra.
        ViewImageActivity picture = follow(offer, ViewImageActivity.class);
        assertEquals("http://localhost:8090/pics/sale1.png", picture.getIntent().getStringExtra("picBig"));
        assertTrue(shows(picture, "Модный квартал"));
    }

    @Test
    public void aBottomPullKeepsTheListAndATopPullReplacesPageOne() throws Exception {
        MainActivity main = start(MainActivity.class);
        SpecialoffersFragment fragment = offers(main);
        RecyclerView list = list(fragment);
        SwipyRefreshLayout swipe = fragment.getView().findViewById(R.id.swipyrefreshlayout);
        // Page 2 is empty, so a bottom pull keeps the two rows it already has.
        fragment.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);   // page 2 is empty
        idleUntil("page 2", () -> !swipe.isRefreshing());
        assertEquals(2, list.getAdapter().getItemCount());
        // A top pull reloads page 1 and replaces the list, so the count stays at two instead of
        // growing to four.
        fragment.onRefresh(SwipyRefreshLayoutDirection.TOP);
        idleUntil("page 1 again", () -> !swipe.isRefreshing());
        assertEquals(2, list.getAdapter().getItemCount());
        fragment.onRefresh(SwipyRefreshLayoutDirection.TOP);   // pulled twice before an answer: page 1 once
        fragment.onRefresh(SwipyRefreshLayoutDirection.TOP);
        idleUntil("page 1 once", () -> !swipe.isRefreshing());
        // settle lets any late answer arrive before counting, so a second page 1 added on top
        // would show up as four rows.
        settle();
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void anOfferWithoutCodesHidesTheirCards_anUnknownOneShowsTheError() {
        // Offer 2 has neither a code nor a barcode, so both cards are hidden.
        SpecialofferActivity offer = open(2);
        idleUntil("the offer", () -> offer.findViewById(R.id.llCompat).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, offer.findViewById(R.id.code_card).getVisibility());
        assertEquals(View.GONE, offer.findViewById(R.id.barcode_card).getVisibility());

        SpecialofferActivity unknown = open(99);
        idleUntil("the error", () -> shows(unknown, unknown.getString(R.string.sale_det_ac_error)));
        // With no offer loaded there is no address, so the map button starts nothing, while the
        // feedback button still opens feedback.
        unknown.findViewById(R.id.btnMap).performClick();   // no offer, no map
        assertNull(shadowOf(unknown).getNextStartedActivity());
        unknown.findViewById(R.id.btnFeed).performClick();
        next(unknown, FeedbackActivity.class);
    }

    private static SpecialofferActivity open(int id) {
        // The city is saved before the screen starts, since the screen loads its offer for the
        // saved city.
        MainApp.getPreferences().strCityID = "4400";
        MainApp.getPreferences().savePreferences();
        return start(SpecialofferActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SpecialofferActivity.class).putExtra("ID", id));
    }

    /** Drawer "personal": one tab per subcategory with offers in Moscow; the first tab, loaded. */
    private static SpecialoffersFragment offers(MainActivity main) throws Exception {
        clickDrawer(main, 63);
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Moscow has offers in three subcategories, and "Женская одежда" comes first.
        idleUntil("the tabs", () -> tabs.getTabCount() == 3);
        assertEquals("Женская одежда", tabs.getTabAt(0).getText().toString());
        // A one-slot array lets the idle lambda hand out the fragment it finds, since a lambda
        // cannot assign a local variable.
        SpecialoffersFragment[] first = new SpecialoffersFragment[1];
        idleUntil("the offers", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // A fragment is taken only once it has a view and both of its rows, so callers get
                // a laid-out list that has already loaded.
                if (f instanceof SpecialoffersFragment && f.getArguments().getInt("categoryId") == 101 && f.getView() != null
                        && list(f).getAdapter().getItemCount() == 2) first[0] = (SpecialoffersFragment) f;
            }
            return first[0] != null;
        });
        return first[0];
    }

    private static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recyclerview);
    }

    private static Intent next(Activity from, Class<?> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Measuring and laying out the list first makes the RecyclerView bind the row, so the holder
     * is not null.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
