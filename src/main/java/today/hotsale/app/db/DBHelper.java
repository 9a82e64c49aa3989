package today.hotsale.app.db;

import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class holds the schema statements, seed data, file name and version of the app's SQLite
 * database. The preferences table has one _id key and all other columns as nullable TEXT,
 * including the numeric-looking ones, so values stored there come back as strings.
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
     * Only _id is NOT NULL, so every other column may be left out and stored as NULL. As an
     * INTEGER PRIMARY KEY, _id aliases the rowid, which means an insert without _id gets the next
     * free id.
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
     * This uses the same columns in the same order as the sales table. An edit to one list does
     * not carry over to the other, so keep them matched by hand wherever both tables are read with
     * one column set.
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
     * country_id, region_id and title are NOT NULL with no default, so any insert that leaves one
     * out fails with a constraint error.
     */
    private static final String DATABASE_CREATE_CITIES =
        "CREATE TABLE IF NOT EXISTS cities " +
        "(_id INTEGER PRIMARY KEY NOT NULL," +
        "country_id INTEGER NOT NULL ," +
        "region_id INTEGER NOT NULL ," +
        "title TEXT NOT NULL);" ;

    /**
     * DEFAULT '0' is a text literal, but the INTEGER column affinity makes SQLite store it as the
     * integer 0. An insert that omits country_id or city_id therefore gets 0 rather than failing
     * the NOT NULL check, while title has no default and must always be supplied.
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

    // ------------------------- Database Details ---------------------------------------- //

    public static final String DB_NAME = "Hotsale.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file. Raising it
     * makes onUpgrade run on existing installs, and lowering it makes onDowngrade run, which
     * throws by default. Because every CREATE here uses IF NOT EXISTS, editing a column list
     * reaches only fresh installs, so existing tables change only through an upgrade step tied to
     * a higher version.
     */
    public static final int DB_VERSION = 3; 
}
