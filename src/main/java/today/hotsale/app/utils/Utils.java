package today.hotsale.app.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date, time and number helpers for the server's values. The server writes dates as
 * "yyyy-MM-dd HH:mm:ss" (a bare "yyyy-MM-dd" is accepted too) and working hours as "HH:mm:ss".
 */
public class Utils {

    /**
     * Russian month names in the genitive ("12 мая"), for "dd MMMM" patterns.
     */
    public static DateFormatSymbols myDateFormatSymbols = createDateFormatSymbols();

    private static final String[] SERVER_DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    // Hours and minutes, with optional seconds, at the end of the value.
    private static final Pattern TIME_PATTERN = Pattern.compile("(\\d{1,2}):(\\d{2})(:\\d{2})?$");

    private static DateFormatSymbols createDateFormatSymbols() {
        DateFormatSymbols symbols = new DateFormatSymbols(new Locale("ru"));
        symbols.setMonths(new String[]{"января", "февраля", "марта", "апреля", "мая", "июня",
                "июля", "августа", "сентября", "октября", "ноября", "декабря"});
        return symbols;
    }

    /**
     * Parses a server date. Returns null for null or a value in neither format.
     */
    public static Date convertToDate(String date) {
        if (date == null) return null;
        for (String pattern : SERVER_DATE_PATTERNS) {
            // A new formatter each time, SimpleDateFormat is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(date.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    /**
     * Whole calendar days from today to the end date: 0 on the last day, 1 the day before, and
     * negative once it has passed. An unreadable date gives -1.
     */
    public static int getFinishDays(String dateEnd) {
        Date end = convertToDate(dateEnd);
        if (end == null) return -1;
        return daysBetween(new Date(), end);
    }

    /**
     * True once the end date's day is over. An unreadable date does not count as ended.
     */
    public static boolean saleEnd(String dateEnd) {
        Date end = convertToDate(dateEnd);
        if (end == null) return false;
        return daysBetween(new Date(), end) < 0;
    }

    /**
     * True when the hours cover the whole day: opening at 00:00 and closing at 23:59, 24:00 or
     * 00:00.
     */
    public static boolean checkFullTimeDate(String start, String end) {
        if (start == null || end == null) return false;
        String startTime = convertToTime(start);
        String endTime = convertToTime(end);
        return "00:00".equals(startTime)
                && ("23:59".equals(endTime) || "24:00".equals(endTime) || "00:00".equals(endTime));
    }

    /**
     * "9:00:00" or "09:00" gives "09:00". A value without a time is returned as it is, null as "".
     */
    public static String convertToTime(String time) {
        if (time == null) return "";
        Matcher matcher = TIME_PATTERN.matcher(time.trim());
        if (!matcher.find()) return time;
        return String.format(Locale.US, "%02d:%s", Integer.parseInt(matcher.group(1)), matcher.group(2));
    }

    /**
     * Rounds half up to the given number of decimal places, e.g. round(7.456f, 2) gives 7.46.
     */
    public static float round(float value, int places) {
        return new BigDecimal(Float.toString(value)).setScale(places, RoundingMode.HALF_UP).floatValue();
    }

    private static int daysBetween(Date from, Date to) {
        // Both are midnights, so the difference is whole days give or take a daylight-saving hour.
        return (int) Math.round((startOfDay(to) - startOfDay(from)) / (double) TimeUnit.DAYS.toMillis(1));
    }

    private static long startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
