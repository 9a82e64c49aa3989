/*
 * Starts CompanyActivity with the same extras a companies-grid row passes. It then waits for the
 * fragment of the first subcategory tab to show its first sale, and checks the tabs, sale order,
 * sort dialog, share, favourite, like and search. Without signIn, any action that needs an account
 * must start LoginActivity. With an account, the fake server records favourites and likes for
 * EMAIL, and the assertions read that state. salesOf is the helper that waits for the first page,
 * so every test calls it before touching list rows.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 3: CompanyActivity (as a company row starts it) → a tab per subcategory of the company →
 * CompanyFragment's sales (sort, like, share, favourite, search) → a sale opens SaleDetailsActivity.
 * Company 1 "Модный квартал" has 7 sales in subcategory 101 and 1 in 102.
 */
public class CompanyTest extends AppTest {

    @Test
    public void companyShowsSubcategoryTabsAndASaleOpensItsDetails() {
        CompanyActivity company = startCompany();
        // salesOf returns only once row 0 exists, so the counts and texts below read a loaded
        // page.
        RecyclerView list = list(salesOf(company));
        assertEquals("Модный квартал", company.getSupportActionBar().getTitle().toString());
        TabLayout tabs = company.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Женская одежда", tabs.getTabAt(0).getText().toString());
        assertEquals("Мужская одежда", tabs.getTabAt(1).getText().toString());
        // Only the seven sales of subcategory 101 belong to this tab; the single sale of 102 sits
        // under the second tab.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("Шарфы и платки", description(list));   // sale 12, the newest
        View picture = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_thumb);
        // The thumbnail's parent must start at the very top of the row; a non-zero top would mean
        // a company band is drawn above the first sale.
        assertEquals(0, ((View) picture.getParent()).getTop());   // no empty company band above it

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(company).getNextStartedActivity();
        assertEquals(SaleDetailsActivity.class.getName(), next.getComponent().getClassName());
        // Row 0 is sale 12, so the started intent must carry 12 as "ID".
        assertEquals(12, next.getIntExtra("ID", 0));
    }

    @Test
    public void sortDialogReloadsPageOneByTheChosenField() {
        CompanyFragment sales = salesOf(startCompany());
        RecyclerView list = list(sales);
        // Indexed by the dialog choice: firsts[which] is the description expected in row 0 after
        // that choice, e.g. choice 1 (price) puts "Футболки 2 по цене 1" first and choice 3 (date)
        // puts "Шарфы и платки" first.
        String[] firsts = {"Джинсы прямого кроя", "Футболки 2 по цене 1", "Джинсы прямого кроя", "Шарфы и платки"};
        // Each choice in this order changes row 0 from the previous state: newest sale, then 1, 0,
        // 3, 2. Every wait therefore proves a fresh reload rather than passing on stale rows.
        for (int which : new int[]{1, 0, 3, 2}) {
            sort(sales, which);
            String first = firsts[which];
            idleUntil(first + " first", () -> first.equals(description(list)));
            // A reload starts again at page one, so the count stays 7 instead of growing to 14.
            assertEquals(7, list.getAdapter().getItemCount());   // replaced, not appended
        }
        // There is no wait between these two choices, so the reply for choice 1 may arrive after
        // choice 3 is made, and it must not replace the date order.
        sort(sales, 1);   // changed again while the price order loads: only the date order lands
        sort(sales, 3);
        idleUntil("the date order", () -> "Шарфы и платки".equals(description(list)));
        settle();
        // Checked again after settle, so a late reply to choice 1 would show up as extra or
        // reordered rows.
        assertEquals(7, list.getAdapter().getItemCount());
    }

    private static void sort(CompanyFragment sales, int which) {
        // The sort item opens a MaterialDialog; the index is set on it before the positive button
        // confirms the choice.
        sales.onOptionsItemSelected(new RoboMenuItem(R.id.sort));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.setSelectedIndex(which);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void shareIsOpenAndFavouriteLikeSearchAskForAnAccount() {
        CompanyActivity company = startCompany();
        CompanyFragment sales = salesOf(company);
        sales.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));
        Intent chooser = shadowOf(company).getNextStartedActivity();
        // Share needs no account: the started activity is a chooser that wraps the actual send
        // intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("«Модный квартал»"));

        sales.onOptionsItemSelected(new RoboMenuItem(R.id.favorite));
        // getNextStartedActivity consumes the started intent, so each assertLogin sees only the
        // start caused by the action just before it.
        assertLogin(company);
        list(sales).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lllike).performClick();
        assertLogin(company);
        Toolbar toolbar = company.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("платья", false);
        assertLogin(company);
    }

    @Test
    public void favouriteAddsTheCompanyForTheSignedInUser() {
        signIn();
        CompanyActivity company = startCompany();
        salesOf(company).onOptionsItemSelected(new RoboMenuItem(R.id.favorite));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idleUntil("the confirmation", () -> shows(company, company.getString(R.string.comp_fr_add_to_fav_good)));
        // Company 1 is the id that startCompany passes.
        assertTrue(server.user(EMAIL).fav_companies.contains(1));
    }

    @Test
    public void likeIsSentAndTakenBackWhenTheRequestFails() {
        signIn();
        CompanyActivity company = startCompany();
        RecyclerView list = list(salesOf(company));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lllike).performClick();
        // Both the server's record and the heart icon must show the like before the tokens are
        // broken.
        idleUntil("the like of sale 12", () -> server.user(EMAIL).likes.contains(12) && liked(list));

        server.expireTokens();   // and no refresh token: removelike is refused
        MainApp.getPreferences().strRefreshToken = "";
        MainApp.getPreferences().savePreferences();
        // This second click tries to take the like back; once the request fails, the error must
        // appear and the heart must return to liked.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lllike).performClick();
        idleUntil("the error", () -> shows(company, company.getString(R.string.comp_fr_error)));
        idleUntil("the heart back", () -> liked(list));
    }

    /** CompanyActivity as a row of the companies grid starts it. */
    private static CompanyActivity startCompany() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompanyActivity.class);
        intent.putExtra("ID", 1);
        intent.putExtra("companyTitle", "Модный квартал");
        intent.putExtra("companyLogo", "http://localhost:8090/pics/logo1.png");
        return start(CompanyActivity.class, intent);
    }

    /** The first tab (subcategory 101), once its first page has loaded. */
    private static CompanyFragment salesOf(CompanyActivity company) {
        // A one-element array lets the lambda hand back the fragment, because a lambda may only
        // capture effectively final locals.
        CompanyFragment[] found = new CompanyFragment[1];
        idleUntil("the first tab's sales", () -> {
            for (Fragment f : company.getSupportFragmentManager().getFragments()) {
                // The subcategoryId argument skips fragments of other tabs, and the row-0 check
                // waits until the first page has been laid out.
                if (f instanceof CompanyFragment && f.getArguments().getInt("subcategoryId") == 101
                        && list((CompanyFragment) f).findViewHolderForAdapterPosition(0) != null) {
                    found[0] = (CompanyFragment) f;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void assertLogin(CompanyActivity company) {
        Intent next = shadowOf(company).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    private static RecyclerView list(CompanyFragment sales) {
        return sales.getView().findViewById(R.id.recyclerview);
    }

    private static String description(RecyclerView list) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // Returns null while row 0 has no holder yet, so idleUntil lambdas can poll it without
        // throwing.
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.txtDescription)).getText().toString();
    }

    private static boolean liked(RecyclerView list) {
        ImageView like = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.like);
        // Liked state is read from the resource the heart's drawable was created from:
        // R.mipmap.like means liked.
        return shadowOf(like.getDrawable()).getCreatedFromResId() == R.mipmap.like;
    }
}
