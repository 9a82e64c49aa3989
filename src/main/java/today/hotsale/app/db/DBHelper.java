/*
 * Creates and migrates the app's local SQLite database through the Android open-helper callbacks.
 * The constructor fixes the file name and schema version; the platform calls onCreate when the
 * database file is new and onUpgrade when the stored version is lower than DB_VERSION. onCreate
 * runs in a single transaction: it builds the cities and regions tables, fills them from the two
 * value-tuple lists with one INSERT per entry, and then creates the sales, shares and preferences
 * tables. onUpgrade chooses its work by the exact pair of old and new versions. From version 1 it
 * creates the three data tables with their full column sets, and from version 2 it appends the
 * company and favorite columns to sales and shares.
 */
package today.hotsale.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps no per-instance fields of its own, so every schema decision comes from the version numbers
 * the open helper passes into the callbacks. The static strings and lists are shared across
 * instances and are only read, never modified.
 */
public class DBHelper extends SQLiteOpenHelper {

    // ----------------------- Table Creation Statements --------------------------------- //
    private static final String DATABASE_CREATE_PREFERENCES =
        "CREATE TABLE IF NOT EXISTS preferences " +
        "(_id INTEGER PRIMARY KEY NOT NULL," +
        "user_id TEXT ," +
        "user_google_id TEXT ," +
        "username TEXT ," +
        "email TEXT ," +
        "pushregid TEXT ," +
        "city_id TEXT ," +
        "city_title TEXT ," +
        "access_token TEXT  ," +
        "expires_in TEXT ," +
        "token_type TEXT ," +
        "refresh_token TEXT ," +
        "scope TEXT ," +
        "notify TEXT ," +
        "need_update TEXT ," +
        "date_refresh TEXT ," +
        "prefCategory1 TEXT ," +
        "prefCategory2 TEXT ," +
        "prefCategory3 TEXT ," +
        "prefCategory4 TEXT ," +
        "prefCategory5 TEXT ," +
        "prefCategory6 TEXT ," +
        "prefCategory7 TEXT ," +
        "prefCategory8 TEXT ," +
        "prefCategory9 TEXT ," +
        "prefCategory10 TEXT ," +
        "prefCategory11 TEXT ," +
        "prefCategory12 TEXT ," +
        "prefCategory13 TEXT ," +
        "prefCategory14 TEXT ," +
        "prefCategory15 TEXT ," +
        "prefCategory16 TEXT ," +
        "prefCategory17 TEXT );";
    
    /**
     * Has the same column names and types as the sales statement run in onCreate. Only _id is
     * constrained: as an INTEGER PRIMARY KEY it aliases the SQLite rowid, so an insert that leaves
     * _id out gets the next free id, and every other column may hold NULL.
     */
    private static final String DATABASE_CREATE_SALES =
        "CREATE TABLE IF NOT EXISTS sales " +
        "(_id INTEGER PRIMARY KEY NOT NULL," +
        "company TEXT  ," +
        "description TEXT  ," +
        "date_start TEXT ," +
        "date_end TEXT ," +
        "date_start_show TEXT ," +
        "date_end_show TEXT ," +
        "pic_normal TEXT ," +
        "pic_small TEXT ," +
        "pic_big TEXT ," +
        "coin_id TEXT ," +
        "vip INTEGER ," +
        "tags TEXT ," +
        "percent INTEGER ," +
        "site TEXT  ," +
        "category_id INTEGER ," +
        "city_id INTEGER ," +
        "sync_id INTEGER ," +
        "addresses TEXT ," +
        "favorite INTEGER ," +
        "company_type INTEGER ," +
        "company_site TEXT ," +
        "company_phone TEXT );";
    
    /**
     * Has the same columns and types as sales in the same order, so a row shaped for one table
     * fits the other.
     */
    private static final String DATABASE_CREATE_SHARES =
        "CREATE TABLE IF NOT EXISTS shares " +
        "(_id INTEGER PRIMARY KEY NOT NULL," +
        "company TEXT ," +
        "description TEXT ," +
        "date_start TEXT ," +
        "date_end TEXT ," +
        "date_start_show TEXT ," +
        "date_end_show TEXT ," +
        "pic_normal TEXT ," +
        "pic_small TEXT  ," +
        "pic_big TEXT ," +
        "coin_id TEXT ," +
        "vip INTEGER ," +
        "tags TEXT ," +
        "percent INTEGER ," +
        "site TEXT ," +
        "category_id INTEGER ," +
        "city_id INTEGER ," +
        "sync_id INTEGER ," +
        "addresses TEXT ," +
        "favorite INTEGER ," + 
        "company_type INTEGER ," +
        "company_site TEXT ," +
        "company_phone TEXT );";

    /**
     * All four columns are NOT NULL. region_id holds the _id of the region a city belongs to; for
     * example, the seed tuple for city 4400 carries region_id 4312, which matches a region entry
     * with _id 4312.
     */
    private static final String DATABASE_CREATE_CITIES =
        "CREATE TABLE IF NOT EXISTS cities " +
        "(_id INTEGER PRIMARY KEY NOT NULL," +
        "country_id INTEGER NOT NULL ," +
        "region_id INTEGER NOT NULL ," +
        "title TEXT NOT NULL);" ;

    /**
     * The '0' defaults are text literals, but INTEGER affinity stores them as the number 0. An
     * insert that omits country_id or city_id therefore gets 0 rather than failing NOT NULL, while
     * an omitted title still fails.
     */
    private static final String DATABASE_CREATE_REGIONS =
        "CREATE TABLE IF NOT EXISTS regions " +
        "(_id INTEGER PRIMARY KEY NOT NULL," +
        "country_id INTEGER NOT NULL DEFAULT '0'," +
        "city_id INTEGER NOT NULL DEFAULT '0'," +
        "title TEXT NOT NULL);" ;
    
    // Seeds a few region rows through a chain of UNION SELECTs
    private static final String DATABASE_INSERT_REGIONS =
            "INSERT INTO 'regions'(_id, country_id, city_id, title) " +
            "SELECT '_id' AS '_id', 'country_id' AS 'country_id', 'city_id' AS 'city_id', 'title' AS 'title'  " +
            "UNION SELECT 3251, 3159, 0, 'Архангельская обл.' " +
            "UNION SELECT 3282, 3159, 0, 'Астраханская обл.' " +
            "UNION SELECT 3296, 3159, 0, 'Башкортостан(Башкирия)' ; ";
    
    // Value tuples (_id, country_id, city_id, title) for the regions table
    private static final ArrayList<String> REGIONS_LIST = new ArrayList<String>(Arrays.asList(
            "(3160, 3159, 0, 'Алтайский край');",
            "(3223, 3159, 0, 'Амурская обл.');",
            "(3251, 3159, 0, 'Архангельская обл.');",
            "(3282, 3159, 0, 'Астраханская обл.');",
            "(3296, 3159, 0, 'Башкортостан(Башкирия)');",
            "(3352, 3159, 0, 'Белгородская обл.');",
            "(3371, 3159, 0, 'Брянская обл.');",
            "(3407, 3159, 0, 'Бурятия');",
            "(3437, 3159, 0, 'Владимирская обл.');",
            "(3468, 3159, 0, 'Волгоградская обл.');",
            "(3503, 3159, 0, 'Вологодская обл.');",
            "(3529, 3159, 0, 'Воронежская обл.');",
            "(3563, 3159, 0, 'Нижегородская (Горьковская)');",
            "(3630, 3159, 0, 'Дагестан');",
            "(3673, 3159, 0, 'Еврейская обл.');",
            "(3675, 3159, 0, 'Ивановская обл.');",
            "(3703, 3159, 0, 'Иркутская обл.');",
            "(3751, 3159, 0, 'Кабардино-Балкария');",
            "(3761, 3159, 0, 'Калининградская обл.');",
            "(3784, 3159, 0, 'Тверская обл.');",
            "(3827, 3159, 0, 'Калмыкия');",
            "(3841, 3159, 0, 'Калужская обл.');",
            "(3872, 3159, 0, 'Камчатская обл.');",
            "(3892, 3159, 0, 'Карелия');",
            "(3921, 3159, 0, 'Кемеровская обл.');",
            "(3952, 3159, 0, 'Кировская обл.');",
            "(3994, 3159, 0, 'Коми');",
            "(4026, 3159, 0, 'Костромская обл.');",
            "(4052, 3159, 0, 'Краснодарский край');",
            "(4105, 3159, 0, 'Красноярский край');",
            "(4176, 3159, 0, 'Курганская обл.');",
            "(4198, 3159, 0, 'Курская обл.');",
            "(4227, 3159, 0, 'Липецкая обл.');",
            "(4243, 3159, 0, 'Магаданская обл.');",
            "(4270, 3159, 0, 'Марий Эл');",
            "(4287, 3159, 0, 'Мордовия');",
            "(4312, 3159, 0, 'Москва и Московская обл.');",
            "(4481, 3159, 0, 'Мурманская обл.');",
            "(4503, 3159, 0, 'Новгородская обл.');",
            "(4528, 3159, 0, 'Новосибирская обл.');",
            "(4561, 3159, 0, 'Омская обл.');",
            "(4593, 3159, 0, 'Оренбургская обл.');",
            "(4633, 3159, 0, 'Орловская обл.');",
            "(4657, 3159, 0, 'Пензенская обл.');",
            "(4689, 3159, 0, 'Пермская обл.');",
            "(4734, 3159, 0, 'Приморский край');",
            "(4773, 3159, 0, 'Псковская обл.');",
            "(4800, 3159, 0, 'Ростовская обл.');",
            "(4861, 3159, 0, 'Рязанская обл.');",
            "(4891, 3159, 0, 'Самарская обл.');",
            "(4925, 3159, 0, 'Санкт-Петербург и область');",
            "(4969, 3159, 0, 'Саратовская обл.');",
            "(5011, 3159, 0, 'Саха (Якутия)');",
            "(5052, 3159, 0, 'Сахалин');",
            "(5080, 3159, 0, 'Свердловская обл.');",
            "(5151, 3159, 0, 'Северная Осетия');",
            "(5161, 3159, 0, 'Смоленская обл.');",
            "(5191, 3159, 0, 'Ставропольский край');",
            "(5225, 3159, 0, 'Тамбовская обл.');",
            "(5246, 3159, 0, 'Татарстан');",
            "(5291, 3159, 0, 'Томская обл.');",
            "(5312, 3159, 0, 'Тува (Тувинская Респ.)');",
            "(5326, 3159, 0, 'Тульская обл.');",
            "(5356, 3159, 0, 'Тюменская обл.');",
            "(5404, 3159, 0, 'Удмуртия');",
            "(5432, 3159, 0, 'Ульяновская обл.');",
            "(5458, 3159, 0, 'Уральская обл.');",
            "(5473, 3159, 0, 'Хабаровский край');",
            "(5507, 3159, 0, 'Челябинская обл.');",
            "(5543, 3159, 0, 'Чечено-Ингушетия');",
            "(5555, 3159, 0, 'Читинская обл.');",
            "(5600, 3159, 0, 'Чувашия');",
            "(5625, 3159, 0, 'Ярославская обл.');"
            ));

    // Value tuples (_id, country_id, region_id, title) for the cities table: the main city of each region
    private static final ArrayList<String> CITIES_LIST_1 = new ArrayList<String>(Arrays.asList(
            "(3161, 3159, 3160, 'Барнаул');",
            "(3224, 3159, 3223, 'Благовещенск');",
            "(3252, 3159, 3251, 'Архангельск');",
            "(3283, 3159, 3282, 'Астрахань');",
            "(3297, 3159, 3296, 'Уфа');",
            "(3353, 3159, 3352, 'Белгород');",
            "(3372, 3159, 3371, 'Брянск');",
            "(3408, 3159, 3407, 'Улан-Удэ');",
            "(3438, 3159, 3437, 'Владимир');",
            "(3469, 3159, 3468, 'Волгоград');",
            "(3504, 3159, 3503, 'Вологда');",
            "(3530, 3159, 3529, 'Воронеж');",
            "(3564, 3159, 3563, 'Нижний Новгород');",
            "(3631, 3159, 3630, 'Махачкала');",
            "(3674, 3159, 3673, 'Биробиджан');",
            "(3676, 3159, 3675, 'Иваново');",
            "(3704, 3159, 3703, 'Иркутск');",
            "(3752, 3159, 3751, 'Нальчик');",
            "(3762, 3159, 3761, 'Калининград');",
            "(3785, 3159, 3784, 'Тверь');",
            "(3828, 3159, 3827, 'Элиста');",
            "(3842, 3159, 3841, 'Калуга');",
            "(3873, 3159, 3872, 'Петропавловск-Камчатский');",
            "(3893, 3159, 3892, 'Петрозаводск');",
            "(3922, 3159, 3921, 'Кемерово');",
            "(3953, 3159, 3952, 'Киров');",
            "(3995, 3159, 3994, 'Сыктывкар');",
            "(4027, 3159, 4026, 'Кострома');",
            "(4053, 3159, 4052, 'Краснодар');",
            "(4106, 3159, 4105, 'Красноярск');",
            "(4177, 3159, 4176, 'Курган');",
            "(4199, 3159, 4198, 'Курск');",
            "(4228, 3159, 4227, 'Липецк');",
            "(4244, 3159, 4243, 'Магадан');",
            "(4271, 3159, 4270, 'Йошкар-Ола');",
            "(4288, 3159, 4287, 'Саранск');",
            "(4400, 3159, 4312, 'Москва');",
            "(4482, 3159, 4481, 'Мурманск');",
            "(4504, 3159, 4503, 'Великий Новгород');",
            "(4529, 3159, 4528, 'Новосибирск');",
            "(4562, 3159, 4561, 'Омск');",
            "(4594, 3159, 4593, 'Оренбург');",
            "(4634, 3159, 4633, 'Орёл');",
            "(4658, 3159, 4657, 'Пенза');",
            "(4690, 3159, 4689, 'Пермь');",
            "(4735, 3159, 4734, 'Владивосток');",
            "(4774, 3159, 4773, 'Псков');",
            "(4801, 3159, 4800, 'Ростов-на-Дону');",
            "(4862, 3159, 4861, 'Рязань');",
            "(4892, 3159, 4891, 'Самара');",
            "(4926, 3159, 4925, 'Санкт-Петербург');",
            "(4970, 3159, 4969, 'Саратов');",
            "(5012, 3159, 5011, 'Якутск');",
            "(5053, 3159, 5052, 'Южно-Сахалинск');",
            "(5081, 3159, 5080, 'Екатеринбург');",
            "(5152, 3159, 5151, 'Владикавказ');",
            "(5162, 3159, 5161, 'Смоленск');",
            "(5192, 3159, 5191, 'Ставрополь');",
            "(5226, 3159, 5225, 'Тамбов');",
            "(5247, 3159, 5246, 'Казань');",
            "(5292, 3159, 5291, 'Томск');",
            "(5313, 3159, 5312, 'Кызыл');",
            "(5327, 3159, 5326, 'Тула');",
            "(5357, 3159, 5356, 'Тюмень');",
            "(5405, 3159, 5404, 'Ижевск');",
            "(5433, 3159, 5432, 'Ульяновск');",
            "(5459, 3159, 5458, 'Уральск');",
            "(5474, 3159, 5473, 'Хабаровск');",
            "(5508, 3159, 5507, 'Челябинск');",
            "(5544, 3159, 5543, 'Грозный');",
            "(5556, 3159, 5555, 'Чита');",
            "(5601, 3159, 5600, 'Чебоксары');",
            "(5626, 3159, 5625, 'Ярославль');"
            ));

    // ------------------------- Database Details ---------------------------------------- //

    public static final String DB_NAME = "Hotsale.db";
    /**
     * The open helper compares this value with the version stored in the file. A stored 0 means a
     * new file and leads to onCreate; a lower value leads to onUpgrade(db, stored, 3). Because
     * onUpgrade matches exact pairs, raising this number needs a new branch for each older version
     * that can still be installed.
     */
    public static final int DB_VERSION = 3; 


    /**
     * Passes a null cursor factory, so queries return the platform's default cursors. The file is
     * not opened here: the open helper opens it, and runs onCreate or onUpgrade, on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs only for a database with no stored version. Tables are created in dependency order:
     * cities and regions first, because the seed INSERTs below need them, and then the three data
     * tables, which get no seed rows.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Wraps the whole build in one transaction. If any statement throws, the finally block
        // ends the transaction without it having been marked successful, so none of the tables or
        // seed rows are kept and the next open tries again.
        db.beginTransaction();
        try {
            // IF NOT EXISTS makes this a no-op when a cities table is already present. In that
            // case the seed INSERTs below run against that existing table.
            db.execSQL("CREATE TABLE IF NOT EXISTS cities" +
                    " (_id INTEGER PRIMARY KEY NOT NULL," +
                    "country_id INTEGER NOT NULL " +
                    ",region_id INTEGER NOT NULL " +
                    ",title TEXT NOT NULL" +
                    ");");

            // Each regions row stores city_id, but every seeded region supplies 0 for it. The link
            // between regions and cities is kept by cities.region_id instead.
            db.execSQL("CREATE TABLE IF NOT EXISTS regions" +
                    " (_id INTEGER PRIMARY KEY NOT NULL," +
                    "country_id INTEGER NOT NULL DEFAULT '0'," +
                    "city_id INTEGER NOT NULL DEFAULT '0'," +
                    "title TEXT NOT NULL" +
                    ");");

            // Each list entry is a ready-made VALUES tuple
            for (int i = 0; i < REGIONS_LIST.size(); i++) {
                // Builds one complete statement per entry by appending the tuple, which already
                // ends in ';'. For example, the first entry gives INSERT INTO 'regions'(_id,
                // country_id, city_id, title) VALUES (3160, 3159, 0, 'Алтайский край'); and the 73
                // entries give 73 statements. A plain INSERT meets a duplicate _id with a
                // constraint error, which rolls back the whole transaction.
                db.execSQL("INSERT INTO 'regions'(_id, country_id, city_id, title) VALUES " + REGIONS_LIST.get(i).toString());
            }

            // Runs after the regions loop, and each of the 73 city tuples points at a region
            // seeded just above. For example, 'Москва' gets _id 4400 with region_id 4312. No
            // foreign key is declared, so this order is not enforced by SQLite.
            for (int i = 0; i < CITIES_LIST_1.size(); i++) {
                // The backtick-quoted identifiers here and the single-quoted table name in the
                // regions INSERT are both accepted by SQLite as names. Each tuple supplies all
                // four NOT NULL columns in declaration order.
                db.execSQL("INSERT INTO `cities` (`_id`, `country_id`, `region_id`, `title`) VALUES " + CITIES_LIST_1.get(i).toString());
            }

            // Creates sales with its full column set, including favorite and the three company
            // columns. A fresh install therefore already has the columns that the version-2
            // upgrade path adds with ALTER TABLE.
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

            // Same shape as sales, so code that reads or writes one of the two tables can use the
            // same column names on the other.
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

            // Every column except _id is TEXT, including city_id and expires_in, so values written
            // here come back as strings unless they are converted when read. The seventeen
            // prefCategory columns are separate columns, not a list.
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
            // Marks the transaction for commit only after every statement above has succeeded. Any
            // statement added to this build must go before this call to be covered by the
            // rollback.
            db.setTransactionSuccessful();
        } finally {
            // Commits if the transaction was marked successful and rolls back otherwise. Because
            // it sits in finally, it also runs when an execSQL throws, and the exception then
            // leaves onCreate.
            db.endTransaction();
        }
    }

    /**
     * Each branch tests an exact (oldVersion, newVersion) pair, and no branch chains into another.
     * Any pair not listed, such as 2 to 4, leaves the schema untouched while the open helper still
     * records the new version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Creates only sales, shares and preferences. Whatever cities and regions tables exist are
        // left as they are, and no seed rows are inserted on this path.
        if (oldVersion == 1 && newVersion == 2) {
            // Gives this step its own transaction, so the three CREATE statements are kept
            // together or not at all.
            db.beginTransaction();
            try {
                // IF NOT EXISTS means a sales table that is already present keeps its existing
                // columns untouched, even if they differ from this definition.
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

                // Same definition as the shares table in onCreate, favorite and the company
                // columns included.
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

                // Same all-TEXT preferences definition as in onCreate.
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
                // Reached only if all three CREATE statements succeeded.
                db.setTransactionSuccessful();
            } finally {
                // Rolls back when an exception skipped the success mark, then lets the exception
                // propagate out of onUpgrade.
                db.endTransaction();
            }
        }
        // A device going straight from version 1 to 3 never passes through the 2-to-3 branch,
        // because the branches test exact pairs. It therefore gets tables that already contain
        // company_type, company_site, company_phone and favorite, and the oldVersion checks ensure
        // no ALTER runs on them in the same call.
        if (oldVersion == 1 && newVersion == 3) {
            // Covers the three CREATE statements as one unit, as in the 1-to-2 branch.
            db.beginTransaction();
            // Any failure inside skips the success mark below, so the finally block discards this
            // step.
            try {
                // The full version-3 sales definition, the same as in onCreate.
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

                // The full version-3 shares definition; it matches sales column for column.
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

                // The same preferences definition used by onCreate and by the 1-to-2 branch.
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
                // Marks all three creations for commit.
                db.setTransactionSuccessful();
            } finally {
                // Commits or rolls back the three tables together, depending on whether the
                // success mark was reached.
                db.endTransaction();
            }
        }
        // Brings version-2 tables up to the version-3 column set by adding columns in place, so
        // rows already in sales and shares are kept.
        if (oldVersion == 2 && newVersion == 3) {
            // Groups the eight ALTER statements so they are kept together or not at all.
            db.beginTransaction();
            // If any ALTER throws, for example on a column name that already exists, the columns
            // already added in this call are rolled back too.
            try {
                // ADD COLUMN appends at the end of the table with no default, so every existing
                // row reads NULL in the new column until it is written.
                db.execSQL("ALTER TABLE sales ADD COLUMN company_type INTEGER; ");
                // Appended after company_type, following the order of these statements.
                db.execSQL("ALTER TABLE sales ADD COLUMN company_site TEXT; ");
                // Completes the three company columns on sales.
                db.execSQL("ALTER TABLE sales ADD COLUMN company_phone TEXT; ");
                // Repeats the three company columns on shares, in the same order as on sales.
                db.execSQL("ALTER TABLE shares ADD COLUMN company_type INTEGER; ");
                // Second of the three company columns on shares.
                db.execSQL("ALTER TABLE shares ADD COLUMN company_site TEXT; ");
                // Third of the three company columns on shares.
                db.execSQL("ALTER TABLE shares ADD COLUMN company_phone TEXT; ");
                // Added after the company columns, so on an upgraded table favorite is the last
                // column. A freshly created table has it before company_type, so column positions
                // differ between the two paths while column names stay the same.
                db.execSQL("ALTER TABLE sales ADD COLUMN favorite INTEGER; ");
                // Gives shares the same column order as upgraded sales.
                db.execSQL("ALTER TABLE shares ADD COLUMN favorite INTEGER; ");

                // Reached only after all eight columns have been added.
                db.setTransactionSuccessful();
            } finally {
                // Commits the added columns, or on failure rolls them back and lets the exception
                // leave onUpgrade.
                db.endTransaction();
            }
        }
    }
}
