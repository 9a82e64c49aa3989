/*
 * Exercises DBContenetProvider only through the application's ContentResolver, the way the app
 * reaches it. It runs a round trip of insert, query, update and delete on each table URI, and
 * checks the per-city count and companies queries that read sales and shares together. It also
 * checks the null or zero answers and refused inserts for unknown URIs. Finally, it checks that
 * older database files are upgraded. Rows in shares are written directly through DBHelper, because
 * the provider is not asked to insert them.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import today.hotsale.app.db.DBContenetProvider;
import today.hotsale.app.db.DBHelper;

/** Job 22: the local database through DBContenetProvider, as the app reaches it (its ContentResolver). */
public class DatabaseTest extends AppTest {
    /**
     * A single resolver is shared by every test and by the sale helper.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void everyTableAndItsRowsCanBeQueriedInsertedUpdatedAndDeleted() {
        Uri[] tables = {DBContenetProvider.REGIONS_CONTENT_URI, DBContenetProvider.CITIES_CONTENT_URI,
                DBContenetProvider.SALES_CONTENT_URI, DBContenetProvider.PREF_CONTENT_URI};
        // The text column written and read back for each table, paired with tables by index.
        String[] columns = {"title", "title", "company", "city_title"};
        for (int i = 0; i < tables.length; i++) {
            ContentValues values = new ContentValues();
            values.put(columns[i], "новое");
            // Ids 90001 to 90004, one per table (e.g. cities gets 90002), stay clear of rows the
            // tables already hold, such as Moscow at 4400.
            values.put("_id", 90001 + i);
            // Rows in cities also need country_id and region_id, which the cities schema declares
            // NOT NULL.
            if (i == 1) {
                values.put("country_id", 3159);
                values.put("region_id", 4312);
            }
            Uri row = resolver.insert(tables[i], values);
            // The returned URI is the table URI with the new row id appended, e.g. the cities URI
            // plus "/90002".
            assertEquals(tables[i] + "/" + (90001 + i), row.toString());
            assertEquals(List.of("новое"), column(resolver.query(row, new String[]{columns[i]}, null, null, null)));

            values = new ContentValues();
            values.put(columns[i], "другое");
            // a selection is ANDed with the row id of the path
            assertEquals(0, resolver.update(row, values, columns[i] + " = ?", new String[]{"нет такого"}));
            // Matches both the row id and the current value, so exactly one row changes.
            assertEquals(1, resolver.update(row, values, columns[i] + " = ?", new String[]{"новое"}));
            // Reads back through the table URI with an explicit _id selection, confirming the
            // update by a second route.
            assertEquals(List.of("другое"), column(resolver.query(tables[i], new String[]{columns[i]},
                    "_id = ?", new String[]{String.valueOf(90001 + i)}, null)));

            assertEquals(1, resolver.delete(row, null, null));
            // After the delete, the row URI yields an empty cursor, not null.
            assertEquals(0, resolver.query(row, null, null, null, null).getCount());
        }
        // a row id the table already has is not inserted: -1 comes back in the URI
        ContentValues moscow = new ContentValues();
        moscow.put("_id", 4400);
        moscow.put("country_id", 3159);
        moscow.put("region_id", 4312);
        moscow.put("title", "Москва");
        assertEquals(DBContenetProvider.CITIES_CONTENT_URI + "/-1", resolver.insert(DBContenetProvider.CITIES_CONTENT_URI, moscow).toString());
    }

    @Test
    public void moscowIsCity4400() {
        // The row path "4400" is looked up as the row id in cities.
        assertEquals(List.of("Москва"), column(resolver.query(Uri.withAppendedPath(DBContenetProvider.CITIES_CONTENT_URI, "4400"),
                new String[]{"title"}, null, null, null)));
    }

    @Test
    public void countAndCompaniesPerCityJoinSalesAndShares() {
        sale("sales", "Стиль и Ко", 3, 4400);
        sale("sales", "Модный квартал", 3, 4400);
        sale("sales", "Малыш", 12, 4400);
        sale("sales", "Аптека Здоровье", 3, 4926);
        sale("shares", "Модный квартал", 3, 4400);
        sale("shares", "Малыш", 12, 4400);   // as many shares as sales: both counted

        // The city id goes in the selection args without a selection. Each row then gives category
        // and count, e.g. category 3 in 4400 has two sales plus one share (3), and category 12 has
        // one sale plus one share (2). "Аптека Здоровье" is left out because it belongs to city
        // 4926.
        Cursor count = resolver.query(DBContenetProvider.COUNT_CONTENT_URI, null, null, new String[]{"4400"}, null);
        List<String> rows = new ArrayList<>();
        while (count.moveToNext()) rows.add(count.getString(0) + ":" + count.getString(1));
        assertEquals(List.of("3:3", "12:2"), rows);
        // Each company of the city appears once, sorted by name, even though "Модный квартал"
        // appears in both sales and shares.
        assertEquals(List.of("Малыш", "Модный квартал", "Стиль и Ко"),
                column(resolver.query(DBContenetProvider.COMPANIES_CONTENT_URI, null, null, new String[]{"4400"}, null)));
        // without the city id the failure is only logged
        assertNull(resolver.query(DBContenetProvider.COUNT_CONTENT_URI, null, null, null, null));
        assertNull(resolver.query(DBContenetProvider.COMPANIES_CONTENT_URI, null, null, null, null));
    }

    @Test
    public void unknownUrisGiveNullOrZeroAndInsertRefusesThem() {
        // A "shares" path is not among the provider's URIs.
        Uri unknown = Uri.parse("content://" + DBContenetProvider.AUTHORITY + "/shares");
        assertNull(resolver.query(unknown, null, null, null, null));
        assertNull(resolver.getType(unknown));
        assertEquals(0, resolver.update(unknown, new ContentValues(), null, null));
        assertEquals(0, resolver.delete(unknown, null, null));
        // Insert is also refused for a sales row URI and for the count URI, and the message
        // repeats the URI it was given.
        for (Uri uri : new Uri[]{unknown, Uri.withAppendedPath(DBContenetProvider.SALES_CONTENT_URI, "1"), DBContenetProvider.COUNT_CONTENT_URI}) {
            try {
                resolver.insert(uri, new ContentValues());
                fail("inserted into " + uri);
            } catch (IllegalArgumentException expected) {
                assertEquals("Wrong URI: " + uri, expected.getMessage());
            }
        }
    }

    @Test
    public void olderDatabaseFilesAreUpgradedToVersion3() {
        // This is the path DBHelper opens, so the hand-made files below are what the helper
        // upgrades.
        File file = RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DB_NAME);
        file.getParentFile().mkdirs();

        // version 1: regions and cities only; the upgrade adds the other tables
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE cities (_id INTEGER PRIMARY KEY NOT NULL, country_id INTEGER NOT NULL, region_id INTEGER NOT NULL, title TEXT NOT NULL)");
        old.execSQL("CREATE TABLE regions (_id INTEGER PRIMARY KEY NOT NULL, country_id INTEGER NOT NULL DEFAULT '0', city_id INTEGER NOT NULL DEFAULT '0', title TEXT NOT NULL)");
        old.setVersion(1);
        old.close();
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Opening the version-1 file runs the upgrade to version 3, which creates sales, shares
        // and preferences empty.
        assertEquals(3, db.getVersion());
        for (String table : new String[]{"sales", "shares", "preferences"}) {
            assertEquals(0, db.query(table, null, null, null, null, null, null).getCount());
        }
        helper.close();
        // Deleting the file lets the second case start from a fresh version-2 file.
        assertTrue(file.delete());

        // version 2: sales and shares without the company columns and favorite; the provider upgrades it on first use
        old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String table : new String[]{"sales", "shares"}) {
            old.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY NOT NULL, company TEXT, category_id INTEGER, city_id INTEGER)");
        }
        old.execSQL("INSERT INTO sales (_id, company, category_id, city_id) VALUES (1, 'Малыш', 12, 4400)");
        old.setVersion(2);
        old.close();
        // These columns exist only after the upgrade, so the update can succeed only if the
        // provider upgraded the file before using it.
        ContentValues values = new ContentValues();
        values.put("company_type", 2);
        values.put("company_site", "http://example.com");
        values.put("company_phone", "+7 495 000-00-00");
        values.put("favorite", 1);
        assertEquals(1, resolver.update(Uri.withAppendedPath(DBContenetProvider.SALES_CONTENT_URI, "1"), values, null, null));
        Cursor sale = resolver.query(DBContenetProvider.SALES_CONTENT_URI, new String[]{"company", "company_type", "favorite"}, null, null, null);
        assertTrue(sale.moveToFirst());
        // The row written into the version-2 file keeps its company after the upgrade.
        assertEquals("Малыш", sale.getString(0));
        assertEquals(2, sale.getInt(1));
        assertEquals(1, sale.getInt(2));
    }

    private void sale(String table, String company, int category, int city) {
        ContentValues values = new ContentValues();
        values.put("company", company);
        values.put("category_id", category);
        values.put("city_id", city);
        if (table.equals("sales")) {
            // Sales go through the provider, as the app writes them.
            resolver.insert(DBContenetProvider.SALES_CONTENT_URI, values);
        } else {
            // shares have no URI of their own
            new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert(table, null, values);
        }
    }

    /** The first column of every row, then closes the cursor. */
    private static List<String> column(Cursor cursor) {
        List<String> out = new ArrayList<>();
        while (cursor.moveToNext()) out.add(cursor.getString(0));
        cursor.close();
        return out;
    }
}
