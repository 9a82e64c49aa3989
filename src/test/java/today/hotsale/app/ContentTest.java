/*
 * Goes from MainActivity's drawer to an article list, waits for its three rows, clicks the first
 * one and checks the article screen it opens. Opening weeks and expert advice share the article
 * and showsArticle helpers and differ only in drawer id, activity classes and expected content. A
 * third test starts each article activity directly with an id the server does not know, and
 * expects the error message with the content card left invisible.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mikepenz.materialdrawer.Drawer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/** Jobs 10 and 11: the opening weeks (drawer 64) and the expert advice (drawer 65), list and article. */
public class ContentTest extends AppTest {

    @Test
    public void openingWeeksListOpensTheNewestWeek() throws Exception {
        AppCompatActivity week = article(64, OpeningweeksActivity.class, OpeningWeekVewActivity.class);
        // -1 and -2 are offsets in days from today; the expected date is computed when the test
        // runs, so it does not depend on the run date.
        showsArticle(week, "Открытие «Вкусно рядом» на Большой Дмитровке", -1, "78",
                "Всю неделю открытия каждый второй кофе бесплатно, а бизнес-ланч стоит 390 рублей.");
    }

    @Test
    public void expertAdviceListOpensTheNewestAdvice() throws Exception {
        AppCompatActivity advice = article(65, ExpertAdvicesActivity.class, ExpertAdviceViewActivity.class);
        showsArticle(advice, "Как выбрать зимнюю куртку", -2, "155", "Сначала посмотрите на утеплитель: пух теплее, "
                + "синтетика легче в уходе. Куртка должна закрывать поясницу, а капюшон не мешать обзору. "
                + "Примерьте её с тем свитером, в котором будете ходить.");
    }

    @Test
    public void anUnknownArticleShowsTheErrorAndKeepsItsCardsHidden() {
        for (Class<? extends Activity> type : Arrays.asList(OpeningWeekVewActivity.class, ExpertAdviceViewActivity.class)) {
            // "id" and "title" are the extras a list row passes; id "99" is not known to the
            // server, so this takes the error path.
            Activity article = start(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("id", "99").putExtra("title", "?"));
            idleUntil("the error", () -> shows(article, article.getString(R.string.sales_fr_error)));
            // The card stays INVISIBLE rather than GONE, and it is never filled.
            assertEquals(View.INVISIBLE, article.findViewById(R.id.cardView1).getVisibility());
        }
    }

    /** Drawer item → the list (3 articles, newest first) → its first row's article, loaded. */
    private static <T extends AppCompatActivity> T article(long drawerId, Class<? extends Activity> listType, Class<T> type)
            throws Exception {
        MainActivity main = start(MainActivity.class);
        clickDrawer(main, drawerId);
        Activity list = follow(main, listType);
        RecyclerView rows = list.findViewById(R.id.recyclerview);
        idleUntil("the list", () -> rows.getAdapter().getItemCount() == 3);
        // Fixes the list's size at 1080x1920 and lays it out, so row 0 gets a view holder to
        // click; without layout, findViewHolderForAdapterPosition returns null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        T article = follow(list, type);
        // The article loads asynchronously, and cardView1 turning visible marks that the load has
        // finished.
        idleUntil("the article", () -> article.findViewById(R.id.cardView1).getVisibility() == View.VISIBLE);
        return article;
    }

    /** Title (toolbar and card), text, date of creation and views (each look counts as one). */
    private static void showsArticle(AppCompatActivity article, String title, int createdDay, String views, String text) {
        Calendar created = Calendar.getInstance();
        // Counts back createdDay days from now, e.g. -1 gives yesterday.
        created.add(Calendar.DATE, createdDay);
        assertEquals(title, article.getSupportActionBar().getTitle().toString());
        assertEquals(title, text(article, R.id.txtTitle));
        assertEquals(text, text(article, R.id.txtText));
        // Formats with the default locale as day, month and four-digit year separated by dots,
        // which is how the screen is expected to show it.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(created.getTime()), text(article, R.id.txtDate));
        // Views are compared as the exact text shown, for example "78" for the opening week.
        assertEquals(views, text(article, R.id.txtViews));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
