package today.hotsale.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the local database, seeds the region and city tables and applies
 * the schema changes between versions.
 */
public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        // Version 3 is the schema this file produces. onUpgrade handles only the exact pairs 1→2,
        // 1→3 and 2→3, so raising this number needs a matching branch there, or existing installs
        // keep their old tables unchanged.
        super(context, "Hotsale.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All of creation and seeding runs in one transaction. If any statement throws,
        // endTransaction runs without the success mark and everything rolls back, so no database
        // is left with some tables or seed rows missing.
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS cities" +
                    " (_id INTEGER PRIMARY KEY NOT NULL," +
                    "country_id INTEGER NOT NULL " +
                    ",region_id INTEGER NOT NULL " +
                    ",title TEXT NOT NULL" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS regions" +
                    " (_id INTEGER PRIMARY KEY NOT NULL," +
                    "country_id INTEGER NOT NULL DEFAULT '0'," +
                    "city_id INTEGER NOT NULL DEFAULT '0'," +
                    "title TEXT NOT NULL" +
                    ");");

            // Each list entry is a ready-made VALUES tuple
            for (int i = 0; i < REGIONS_LIST.size(); i++) {
                // The entry's toString() is pasted straight after VALUES. Each entry must
                // therefore render a complete parenthesised tuple in the order (_id, country_id,
                // city_id, title). A repeated _id breaks the primary key, throws, and rolls back
                // the whole of onCreate.
                db.execSQL("INSERT INTO 'regions'(_id, country_id, city_id, title) VALUES " + REGIONS_LIST.get(i).toString());
            }

            // Cities follow the same rule with the order (_id, country_id, region_id, title). No
            // foreign keys are declared, so the schema does not require regions to be seeded
            // before cities.
            for (int i = 0; i < CITIES_LIST_1.size(); i++) {
                db.execSQL("INSERT INTO `cities` (`_id`, `country_id`, `region_id`, `title`) VALUES " + CITIES_LIST_1.get(i).toString());
            }

            // sales and shares have the same column set. Both must stay identical to the create
            // statements in onUpgrade and to the columns added there for 2→3, or new installs and
            // upgraded installs end up with different schemas.
            db.execSQL("CREATE TABLE IF NOT EXISTS sales" +
                    " (_id INTEGER PRIMARY KEY NOT NULL," +
                    "company TEXT  " +
                    ",description TEXT  " +
                    ",date_start TEXT " +
                    ",date_end TEXT " +
                    ",date_start_show TEXT " +
                    ",date_end_show TEXT " +
                    ",pic_normal TEXT " +
                    ",pic_small TEXT " +
                    ",pic_big TEXT " +
                    ",coin_id TEXT " +
                    ",vip INTEGER " +
                    ",tags TEXT " +
                    ",percent INTEGER " +
                    ",site TEXT  " +
                    ",category_id INTEGER " +
                    ",city_id INTEGER " +
                    ",sync_id INTEGER " +
                    ",addresses TEXT " +
                    ",favorite INTEGER " +
                    ",company_type INTEGER " +
                    ",company_site TEXT " +
                    ",company_phone TEXT " +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS shares" +
                    " (_id INTEGER PRIMARY KEY NOT NULL," +
                    "company TEXT " +
                    ",description TEXT " +
                    ",date_start TEXT " +
                    ",date_end TEXT " +
                    ",date_start_show TEXT " +
                    ",date_end_show TEXT " +
                    ",pic_normal TEXT " +
                    ",pic_small TEXT  " +
                    ",pic_big TEXT " +
                    ",coin_id TEXT " +
                    ",vip INTEGER " +
                    ",tags TEXT " +
                    ",percent INTEGER " +
                    ",site TEXT " +
                    ",category_id INTEGER " +
                    ",city_id INTEGER " +
                    ",sync_id INTEGER " +
                    ",addresses TEXT " +
                    ",favorite INTEGER " +
                    ",company_type INTEGER " +
                    ",company_site TEXT " +
                    ",company_phone TEXT " +
                    ");");

            // Every column after _id is TEXT, including the ids, the flags and the seventeen
            // category slots, so readers get strings back from this table.
            db.execSQL("CREATE TABLE IF NOT EXISTS preferences" +
                    " (_id INTEGER PRIMARY KEY NOT NULL," +
                    "user_id TEXT " +
                    ",user_google_id TEXT " +
                    ",username TEXT " +
                    ",email TEXT " +
                    ",pushregid TEXT " +
                    ",city_id TEXT " +
                    ",city_title TEXT " +
                    ",access_token TEXT  " +
                    ",expires_in TEXT " +
                    ",token_type TEXT " +
                    ",refresh_token TEXT " +
                    ",scope TEXT " +
                    ",notify TEXT " +
                    ",need_update TEXT " +
                    ",date_refresh TEXT " +
                    ",prefCategory1 TEXT " +
                    ",prefCategory2 TEXT " +
                    ",prefCategory3 TEXT " +
                    ",prefCategory4 TEXT " +
                    ",prefCategory5 TEXT " +
                    ",prefCategory6 TEXT " +
                    ",prefCategory7 TEXT " +
                    ",prefCategory8 TEXT " +
                    ",prefCategory9 TEXT " +
                    ",prefCategory10 TEXT " +
                    ",prefCategory11 TEXT " +
                    ",prefCategory12 TEXT " +
                    ",prefCategory13 TEXT " +
                    ",prefCategory14 TEXT " +
                    ",prefCategory15 TEXT " +
                    ",prefCategory16 TEXT " +
                    ",prefCategory17 TEXT " +
                    ");");
            // Without this mark, endTransaction in the finally block discards every statement
            // above.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * SQLiteOpenHelper calls this only when the stored version is lower than the one passed to the
     * constructor. A lower target goes to onDowngrade instead, which throws by default.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The branches test exact old/new pairs rather than chaining steps. For any pair not
        // listed here, nothing is changed, yet the helper still records the new version.
        if (oldVersion == 1 && newVersion == 2) {
            db.beginTransaction();
            try {
                // IF NOT EXISTS leaves a table that already exists exactly as it is, columns
                // included. Only a missing table gets this column set.
                db.execSQL("CREATE TABLE IF NOT EXISTS sales" +
                        " (_id INTEGER PRIMARY KEY NOT NULL," +
                        "company TEXT  " +
                        ",description TEXT  " +
                        ",date_start TEXT " +
                        ",date_end TEXT " +
                        ",date_start_show TEXT " +
                        ",date_end_show TEXT " +
                        ",pic_normal TEXT " +
                        ",pic_small TEXT " +
                        ",pic_big TEXT " +
                        ",coin_id TEXT " +
                        ",vip INTEGER " +
                        ",tags TEXT " +
                        ",percent INTEGER " +
                        ",site TEXT  " +
                        ",category_id INTEGER " +
                        ",city_id INTEGER " +
                        ",sync_id INTEGER " +
                        ",addresses TEXT " +
                        ",favorite INTEGER " +
                        ",company_type INTEGER " +
                        ",company_site TEXT " +
                        ",company_phone TEXT " +
                        ");");

                db.execSQL("CREATE TABLE IF NOT EXISTS shares" +
                        " (_id INTEGER PRIMARY KEY NOT NULL," +
                        "company TEXT " +
                        ",description TEXT " +
                        ",date_start TEXT " +
                        ",date_end TEXT " +
                        ",date_start_show TEXT " +
                        ",date_end_show TEXT " +
                        ",pic_normal TEXT " +
                        ",pic_small TEXT  " +
                        ",pic_big TEXT " +
                        ",coin_id TEXT " +
                        ",vip INTEGER " +
                        ",tags TEXT " +
                        ",percent INTEGER " +
                        ",site TEXT " +
                        ",category_id INTEGER " +
                        ",city_id INTEGER " +
                        ",sync_id INTEGER " +
                        ",addresses TEXT " +
                        ",favorite INTEGER " +
                        ",company_type INTEGER " +
                        ",company_site TEXT " +
                        ",company_phone TEXT " +
                        ");");

                db.execSQL("CREATE TABLE IF NOT EXISTS preferences" +
                        " (_id INTEGER PRIMARY KEY NOT NULL," +
                        "user_id TEXT " +
                        ",user_google_id TEXT " +
                        ",username TEXT " +
                        ",email TEXT " +
                        ",pushregid TEXT " +
                        ",city_id TEXT " +
                        ",city_title TEXT " +
                        ",access_token TEXT  " +
                        ",expires_in TEXT " +
                        ",token_type TEXT " +
                        ",refresh_token TEXT " +
                        ",scope TEXT " +
                        ",notify TEXT " +
                        ",need_update TEXT " +
                        ",date_refresh TEXT " +
                        ",prefCategory1 TEXT " +
                        ",prefCategory2 TEXT " +
                        ",prefCategory3 TEXT " +
                        ",prefCategory4 TEXT " +
                        ",prefCategory5 TEXT " +
                        ",prefCategory6 TEXT " +
                        ",prefCategory7 TEXT " +
                        ",prefCategory8 TEXT " +
                        ",prefCategory9 TEXT " +
                        ",prefCategory10 TEXT " +
                        ",prefCategory11 TEXT " +
                        ",prefCategory12 TEXT " +
                        ",prefCategory13 TEXT " +
                        ",prefCategory14 TEXT " +
                        ",prefCategory15 TEXT " +
                        ",prefCategory16 TEXT " +
                        ",prefCategory17 TEXT " +
                        ");");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // Jumping from 1 to 3 skips the 1→2 branch, because its newVersion test fails. This branch
        // therefore creates the full version-3 tables directly, and no ALTER step is needed.
        if (oldVersion == 1 && newVersion == 3) {
            db.beginTransaction();
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS sales" +
                        " (_id INTEGER PRIMARY KEY NOT NULL," +
                        "company TEXT  " +
                        ",description TEXT  " +
                        ",date_start TEXT " +
                        ",date_end TEXT " +
                        ",date_start_show TEXT " +
                        ",date_end_show TEXT " +
                        ",pic_normal TEXT " +
                        ",pic_small TEXT " +
                        ",pic_big TEXT " +
                        ",coin_id TEXT " +
                        ",vip INTEGER " +
                        ",tags TEXT " +
                        ",percent INTEGER " +
                        ",site TEXT  " +
                        ",category_id INTEGER " +
                        ",city_id INTEGER " +
                        ",sync_id INTEGER " +
                        ",addresses TEXT " +
                        ",favorite INTEGER " +
                        ",company_type INTEGER " +
                        ",company_site TEXT " +
                        ",company_phone TEXT " +
                        ");");

                db.execSQL("CREATE TABLE IF NOT EXISTS shares" +
                        " (_id INTEGER PRIMARY KEY NOT NULL," +
                        "company TEXT " +
                        ",description TEXT " +
                        ",date_start TEXT " +
                        ",date_end TEXT " +
                        ",date_start_show TEXT " +
                        ",date_end_show TEXT " +
                        ",pic_normal TEXT " +
                        ",pic_small TEXT  " +
                        ",pic_big TEXT " +
                        ",coin_id TEXT " +
                        ",vip INTEGER " +
                        ",tags TEXT " +
                        ",percent INTEGER " +
                        ",site TEXT " +
                        ",category_id INTEGER " +
                        ",city_id INTEGER " +
                        ",sync_id INTEGER " +
                        ",addresses TEXT " +
                        ",favorite INTEGER " +
                        ",company_type INTEGER " +
                        ",company_site TEXT " +
                        ",company_phone TEXT " +
                        ");");

                db.execSQL("CREATE TABLE IF NOT EXISTS preferences" +
                        " (_id INTEGER PRIMARY KEY NOT NULL," +
                        "user_id TEXT " +
                        ",user_google_id TEXT " +
                        ",username TEXT " +
                        ",email TEXT " +
                        ",pushregid TEXT " +
                        ",city_id TEXT " +
                        ",city_title TEXT " +
                        ",access_token TEXT  " +
                        ",expires_in TEXT " +
                        ",token_type TEXT " +
                        ",refresh_token TEXT " +
                        ",scope TEXT " +
                        ",notify TEXT " +
                        ",need_update TEXT " +
                        ",date_refresh TEXT " +
                        ",prefCategory1 TEXT " +
                        ",prefCategory2 TEXT " +
                        ",prefCategory3 TEXT " +
                        ",prefCategory4 TEXT " +
                        ",prefCategory5 TEXT " +
                        ",prefCategory6 TEXT " +
                        ",prefCategory7 TEXT " +
                        ",prefCategory8 TEXT " +
                        ",prefCategory9 TEXT " +
                        ",prefCategory10 TEXT " +
                        ",prefCategory11 TEXT " +
                        ",prefCategory12 TEXT " +
                        ",prefCategory13 TEXT " +
                        ",prefCategory14 TEXT " +
                        ",prefCategory15 TEXT " +
                        ",prefCategory16 TEXT " +
                        ",prefCategory17 TEXT " +
                        ");");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // Version-2 tables lack the four columns that the version-3 create statements include. ADD
        // COLUMN gives every existing row NULL in the new column.
        if (oldVersion == 2 && newVersion == 3) {
            // ADD COLUMN fails when the column already exists. If it fails, the error rolls back
            // all eight changes together, so a table is never left with only some of them.
            db.beginTransaction();
            try {
                // SQLite adds the column at the end of the table, so positional reads on upgraded
                // tables see a different column order than on freshly created ones.
                db.execSQL("ALTER TABLE sales ADD COLUMN company_type INTEGER; ");
                db.execSQL("ALTER TABLE sales ADD COLUMN company_site TEXT; ");
                db.execSQL("ALTER TABLE sales ADD COLUMN company_phone TEXT; ");
                db.execSQL("ALTER TABLE shares ADD COLUMN company_type INTEGER; ");
                db.execSQL("ALTER TABLE shares ADD COLUMN company_site TEXT; ");
                db.execSQL("ALTER TABLE shares ADD COLUMN company_phone TEXT; ");
                db.execSQL("ALTER TABLE sales ADD COLUMN favorite INTEGER; ");
                db.execSQL("ALTER TABLE shares ADD COLUMN favorite INTEGER; ");

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

}
