/*
 * Checks Utils' date and time rules in two ways: through the text the two adapters actually bind,
 * and directly on edge cases. badge builds one Sale from JSON with Gson, binds it in a
 * CategorySalesAdapter and returns the txtDates text. hours does the same for one Address in an
 * Address_Recycler_Adapter and returns the working time text. Dates are written relative to today
 * by day, so the expected day counts hold whatever day the tests run.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import today.hotsale.app.adapters.Address_Holder;
import today.hotsale.app.adapters.Address_Recycler_Adapter;
import today.hotsale.app.adapters.CategorySalesAdapter;
import today.hotsale.app.entities.Address;
import today.hotsale.app.entities.Sale;
import today.hotsale.app.utils.Utils;

/**
 * Utils' dates and times, as the sale cards' "days left" badge and the address rows' working hours
 * show them, and the edge cases of the rules themselves.
 */
public class UtilsTest extends AppTest {
    /**
     * The theme wrapper gives views inflated by the adapters the app's theme attributes.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void saleCardShowsDaysLeftThenTheDates() {
        // The count includes today: an end today reads as the last day, an end tomorrow as 2 days
        // left, and an end two days ahead, even at 23:59:59, as 3.
        assertEquals("Действует последний день", badge(day(0) + " 00:00:01"));
        assertEquals("Осталось 2 дня", badge(day(1)));
        assertEquals("Осталось 3 дня", badge(day(2) + " 23:59:59"));
        Calendar start = Calendar.getInstance();
        // The start is fixed at 1 May 2024, and the end is ten days from today, so the card shows
        // the two dates instead of a count.
        start.set(2024, Calendar.MAY, 1);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 10);
        // Genitive month names, indexed by Calendar's 0-based month, give the expected end date,
        // for example "01 мая - 05 июня".
        String month = new String[]{"января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа",
                "сентября", "октября", "ноября", "декабря"}[end.get(Calendar.MONTH)];
        assertEquals(String.format(Locale.US, "01 мая - %02d %s", end.get(Calendar.DAY_OF_MONTH), month),
                badge(day(10) + " 12:00:00", "2024-05-01 10:00:00"));
    }

    @Test
    public void addressRowShowsRoundTheClockOrTheHours() {
        // 00:00 to 23:59, or to 24:00, counts as round the clock, with or without seconds.
        assertEquals("Круглосуточно", hours("00:00:00", "23:59:00"));
        assertEquals("Круглосуточно", hours("00:00", "24:00"));
        // Other hours are shown as HH:mm, so "9:00:00" becomes "09:00".
        assertEquals("Часы работы: 09:00 - 21:30", hours("9:00:00", "21:30:00"));
        assertEquals("Часы работы: 00:00 - 18:00", hours("00:00:00", "18:00"));
    }

    @Test
    public void datesTimesAndRounding() {
        // Dates parse both with a time and without one, in which case midnight is used.
        assertEquals(new Date(2024 - 1900, Calendar.MAY, 12, 10, 30, 5), Utils.convertToDate("2024-05-12 10:30:05"));
        assertEquals(new Date(2024 - 1900, Calendar.MAY, 12), Utils.convertToDate("2024-05-12"));
        assertNull(Utils.convertToDate(null));
        // A month of 13 and a day of 40 give null, so the parsing rejects impossible dates.
        assertNull(Utils.convertToDate("2024-13-40"));
        // Text that is not a date gives -1 days.
        assertEquals(-1, Utils.getFinishDays("завтра"));

        // A sale ending at midnight today has not ended yet; one ending late yesterday has.
        assertFalse(Utils.saleEnd(day(0) + " 00:00:00"));
        assertTrue(Utils.saleEnd(day(-1) + " 23:59:59"));
        assertFalse(Utils.saleEnd("никогда"));

        assertFalse(Utils.checkFullTimeDate(null, "23:59"));
        // Text that is not a time is returned unchanged, and null becomes an empty string.
        assertEquals("по договорённости", Utils.convertToTime("по договорённости"));
        assertEquals("", Utils.convertToTime(null));

        assertEquals(2.68f, Utils.round(2.675f, 2), 0f);   // half up on the decimal written, not on the binary float
    }

    /** The date `days` from today, as the server writes it without a time. */
    private static String day(int days) {
        // Days are added on the calendar, so month and year boundaries roll over correctly.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    private String badge(String dateEnd) {
        // The start equals the end, so the card shows only the count of days left.
        return badge(dateEnd, dateEnd);
    }

    private String badge(String dateEnd, String dateStart) {
        // The JSON holds only the fields the card reads.
        String json = "{\"id\":1,\"company_title\":\"Малыш\",\"short_description\":\"Комбинезоны\",\"date_start\":\""
                + dateStart + "\",\"date_end\":\"" + dateEnd + "\",\"new_price\":\"4890\"}";
        CategorySalesAdapter adapter = new CategorySalesAdapter(context,
                new ArrayList<>(Arrays.asList(new Gson().fromJson(json, Sale.class))));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        // The adapter binds the sale by hand, so no RecyclerView or layout is needed.
        adapter.onBindViewHolder(holder, 0);
        return ((TextView) holder.itemView.findViewById(R.id.txtDates)).getText().toString();
    }

    private String hours(String start, String end) {
        // The phone is empty, so only the working time matters for this row.
        String json = "{\"street\":\"ул. Тверская, 1\",\"phone\":\"\",\"working_time_start\":\"" + start
                + "\",\"working_time_end\":\"" + end + "\"}";
        Address_Recycler_Adapter adapter = new Address_Recycler_Adapter(context,
                new ArrayList<>(Arrays.asList(new Gson().fromJson(json, Address.class))));
        Address_Holder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder.workTime.getText().toString();
    }
}
