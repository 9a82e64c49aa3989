/*
 * Exposes the app's SQLite tables regions, cities, sales and preferences through an Android
 * content provider. It also offers two read-only views keyed by a city id: row counts per
 * category, and a sorted list of company names. Each call maps its Uri to an integer code with one
 * static UriMatcher and switches on that code twice. The first switch checks the Uri and folds a
 * trailing numeric id into the selection, and the second runs the SQL on the matching table. The
 * database comes from a DBHelper built in onCreate and is fetched into the shared db field by each
 * operation. After each write the provider notifies observers, so cursors returned by query, which
 * watch their collection Uri, can reload.
 */
package today.hotsale.app.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class DBContenetProvider extends ContentProvider {

    /**
     * In each of these tables rows are keyed by the _id column, which the id-suffixed Uris compare
     * against in query, delete and update.
     */
    public static final String REGIONS_TABLE = "regions";
    public static final String REGIONS_ID = "_id";

    public static final String CITIES_TABLE = "cities";
    public static final String CITIES_ID = "_id";

    public static final String SALES_TABLE = "sales";
    public static final String SALES_ID = "_id";

    public static final String PREF_TABLE = "preferences";
    public static final String PREF_ID = "_id";

    /**
     * Content resolver calls reach this provider only through its authority, and every Uri below
     * is built on it.
     */
    public static final String AUTHORITY = "today.hotsale.app.db.DBContenetProvider";
    public static final Uri REGIONS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + REGIONS_TABLE);
    public static final Uri CITIES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CITIES_TABLE);
    public static final Uri SALES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SALES_TABLE);
    public static final Uri PREF_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PREF_TABLE);
    /**
     * COUNT_PATH and COMPANIES_PATH are compile-time constants, so using them above their
     * declarations still yields the full path, not null.
     */
    public static final Uri COUNT_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DBContenetProvider.COUNT_PATH);
    public static final Uri COMPANIES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DBContenetProvider.COMPANIES_PATH);

    /**
     * Codes returned by uriMatcher.match. They only need to differ from each other and from
     * UriMatcher.NO_MATCH (-1), since every switch below branches on them.
     */
    static final int URI_REGIONS = 1;
    static final int URI_REGIONS_ID = 2;
    static final int URI_CITIES = 5;
    static final int URI_CITIES_ID = 6;
    static final int URI_SALES = 7;
    static final int URI_SALES_ID = 9;
    static final int URI_PREF = 11;
    static final int URI_PREF_ID = 12;
    static final int URI_COUNT = 13;
    static final int URI_COMPANIES= 14;

    /**
     * The four table paths equal the table names; count and companies name no table of their own
     * and are served by hand-written SQL in query.
     */
    static final String REGIONS_PATH = "regions";
    static final String CITIES_PATH = "cities";
    static final String SALES_PATH = "sales";
    static final String PREF_PATH = "preferences";
    static final String COUNT_PATH = "count";
    static final String COMPANIES_PATH = "companies";

    /**
     * MIME types returned by getType: the dir form describes a cursor of many rows from a
     * collection Uri, the item form one row from an id Uri.
     */
    static final String REGIOS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "."
            + REGIONS_PATH;
    static final String REGIONS_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY
            + "." + REGIONS_PATH;

    static final String CITIES_CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "."
            + CITIES_PATH;
    static final String CITIES_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY
            + "." + CITIES_PATH;

    static final String SALES_CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "."
            + SALES_PATH;
    static final String SALES_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "."
            + SALES_PATH;

    static final String PREF_CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "."
            + PREF_PATH;
    static final String PREF_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "."
            + PREF_PATH;

    /**
     * Count and companies have only the dir form, since no id Uri is registered for them.
     */
    static final String COUNT_CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "."
            + COUNT_PATH;

    static final String COMPANIES_CONTENT_TYPE= "vnd.android.cursor.dir/vnd." + AUTHORITY + "."
            + COMPANIES_PATH;


    // DB
    DBHelper dbHelper;
    /**
     * Reassigned from dbHelper by every query, insert, delete and update call before it is used.
     */
    SQLiteDatabase db;

    /**
     * Static, so every instance shares it; the static block fills it once, before any call can
     * match.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // A '#' segment matches only digits, so regions/42 gives URI_REGIONS_ID while regions/abc
        // gives NO_MATCH. Count and companies accept no id suffix.
        uriMatcher.addURI(AUTHORITY, REGIONS_PATH, URI_REGIONS);
        uriMatcher.addURI(AUTHORITY, REGIONS_PATH + "/#", URI_REGIONS_ID);
        uriMatcher.addURI(AUTHORITY, CITIES_PATH, URI_CITIES);
        uriMatcher.addURI(AUTHORITY, CITIES_PATH + "/#", URI_CITIES_ID);
        uriMatcher.addURI(AUTHORITY, SALES_PATH, URI_SALES);
        uriMatcher.addURI(AUTHORITY, SALES_PATH + "/#", URI_SALES_ID);
        uriMatcher.addURI(AUTHORITY, PREF_PATH, URI_PREF);
        uriMatcher.addURI(AUTHORITY, PREF_PATH + "/#", URI_PREF_ID);
        uriMatcher.addURI(AUTHORITY, COUNT_PATH, URI_COUNT);
        uriMatcher.addURI(AUTHORITY, COMPANIES_PATH, URI_COMPANIES);
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database itself is opened later by getWritableDatabase in
        // each operation. Returning true reports that the provider loaded.
        dbHelper = new DBHelper(getContext());
        return true;
    }

    /**
     * Works in two passes over the same match code. The first returns null for unknown Uris before
     * the database is opened and narrows the selection for id Uris; the second picks the table and
     * registers the cursor for change notifications. For count and companies the caller's
     * projection, selection and sortOrder are not used, and selectionArgs[0] must hold the city
     * id.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String id = null;

        // проверяем Uri
        switch (uriMatcher.match(uri)) {
            case URI_REGIONS:
                // An empty sortOrder becomes null, which db.query treats as no ORDER BY clause.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = null;
                }
                break;
            case URI_REGIONS_ID:
                // The last segment is the digits matched by '#'. With selection "name = ?" and Uri
                // regions/42 the result is "name = ? AND _id = 42", so both the caller's filter
                // and the id apply, and selectionArgs still fill only the caller's placeholders.
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = REGIONS_ID + " = " +  id;
                } else {
                    selection = selection + " AND " + REGIONS_ID + " = " + id;
                }
                break;
                case URI_CITIES:
                    if (TextUtils.isEmpty(sortOrder)) {
                        sortOrder = null;
                    }
                    break;
                case URI_CITIES_ID:
                    id = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(selection)) {
                        selection = CITIES_ID + " = " +  id;
                    } else {
                        selection = selection + " AND " + CITIES_ID + " = " + id;
                    }
                    break;
            // The full sales list passes selection and sortOrder to the query unchanged.
            case URI_SALES:
                Log.d(">>DBCONTENTPROVIDER"," uri = "+uri.toString());
                if (uriMatcher.match(uri)== URI_SALES) {
                    Log.d(">>DBCONTENTPROVIDER","!!! uri = 7");
                }
                break;
            case URI_SALES_ID:
                Log.d(">>DBCONTENTPROVIDER"," uri = "+uri.toString());
                // Same id folding as for regions, against the sales _id column.
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = SALES_ID + " = " +  id;
                } else {
                    selection = selection + " AND " + SALES_ID + " = " + id;
                }
                break;
            case URI_PREF:
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = null;
                }
                break;
            case URI_PREF_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = PREF_ID + " = " +  id;
                } else {
                    selection = selection + " AND " + PREF_ID + " = " + id;
                }
                break;
        // Count and companies only pass the match check here; their SQL is built in the second
        // switch.
        case URI_COUNT:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = null;
            }
            break;
            case URI_COMPANIES:
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = null;
                }
                break;
            // Unknown Uris yield a null cursor rather than an exception.
            default:
                return null;
        }

        // The writable handle serves reads too; the helper keeps its opened database and returns
        // it again on later calls.
        db = dbHelper.getWritableDatabase();
        Cursor cursor = null ;
        switch (uriMatcher.match(uri)) {
            case URI_REGIONS:
            case URI_REGIONS_ID:
                 // Collection and id Uris share one query because the id is already in selection;
                 // groupBy and having are null.
                 cursor = db.query(REGIONS_TABLE, projection, selection,
                         selectionArgs, null, null, sortOrder);
                 // The cursor watches the collection Uri with descendants included, so a
                 // notifyChange on regions or on a row Uri such as regions/42 marks it for reload.
                 cursor.setNotificationUri(getContext().getContentResolver(),
                         REGIONS_CONTENT_URI);
                break;
            case URI_CITIES:
            case URI_CITIES_ID:
                cursor = db.query(CITIES_TABLE, projection, selection,
                        selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(),
                        CITIES_CONTENT_URI);
                break;
            case URI_SALES:
                case URI_SALES_ID:
                Log.d(">>>SQL", "sortOrder ="+sortOrder);
                    cursor = db.query(SALES_TABLE, projection, selection,
                    selectionArgs, null, null, sortOrder);
                    cursor.setNotificationUri(getContext().getContentResolver(),
                    SALES_CONTENT_URI);
                        break;
            case URI_PREF:
            case URI_PREF_ID:
                cursor = db.query(PREF_TABLE, projection, selection,
                        selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(),
                        PREF_CONTENT_URI);
                break;
            case URI_COUNT:
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = null;
                }
                // Any failure, including a null or empty selectionArgs, is caught and logged and
                // leaves cursor null, which query then returns.
                try {
                    // Counts rows per category for one city across sales and shares. The inner
                    // UNION ALL takes its column names from the first SELECT, so the outer
                    // SUM(sales) also adds the shares counts aliased shares1, equal ones too. For
                    // example, category 3 with 2 sales and 5 shares gives one row (3, 7).
                    String countQuery = "SELECT cat AS category, SUM(sales) as count FROM "+
                            "(SELECT sales.category_id as cat, count(sales._id) as sales " +
                            " FROM sales WHERE sales.city_id=? GROUP BY category_id " +
                            "UNION ALL " +
                            "SELECT shares.category_id as cat, count(shares._id) as shares1 " +
                             " FROM shares WHERE shares.city_id=? GROUP BY category_id " +
                            ") mtable " +
                            "GROUP BY cat";

                    // The one city id binds both placeholders, one for each branch of the UNION
                    // ALL.
                    cursor = db.rawQuery(countQuery, new String[]{selectionArgs[0], selectionArgs[0]});
                    // Sales inserts, updates and deletes notify this Uri, so the count cursor
                    // reloads after such a write for any city.
                    cursor.setNotificationUri(getContext().getContentResolver(), COUNT_CONTENT_URI);
                } catch (Exception e) {
                    Log.e("HST", "Error select database: " + e.toString());
                }
                break;
            case URI_COMPANIES:
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = null;
                }
                // A failure here, such as a missing city id, is logged and leaves the returned
                // cursor null.
                try {
                    // UNION, unlike UNION ALL, drops names found in both tables, and the outer
                    // GROUP BY keeps one row per name before the ascending sort. For example,
                    // sales companies A and B with shares companies B and C give three rows: A, B,
                    // C.
                    String query = "SELECT ss.company AS company FROM " +
                            "( " +
                            " SELECT company FROM sales WHERE city_id =?" +
                            " GROUP BY company " +
                            "UNION " +
                            "SELECT company FROM shares WHERE city_id=?" +
                            " GROUP BY company " +
                            ") ss " +
                             "GROUP BY ss.company " +
                            "ORDER BY ss.company ASC";

                    // As for counts, the city id fills both the sales and the shares placeholder.
                    cursor = db.rawQuery(query, new String[]{selectionArgs[0], selectionArgs[0]});
                    cursor.setNotificationUri(getContext().getContentResolver(), COMPANIES_CONTENT_URI);
                } catch (Exception e) {
                    Log.e("HST", "Error select database: " + e.toString());
                }
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }

        // Null here means the count or companies SQL failed; other matched Uris always reach this
        // line with a cursor from db.query.
        return cursor;
    }

    /**
     * Maps each registered code to its MIME type; unmatched Uris fall through to null.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case URI_REGIONS:
                return REGIOS_CONTENT_TYPE;
            case URI_REGIONS_ID:
                return REGIONS_CONTENT_ITEM_TYPE;
            case URI_CITIES:
                return CITIES_CONTENT_TYPE;
            case URI_CITIES_ID:
                return CITIES_CONTENT_ITEM_TYPE;
            case URI_SALES:
                return SALES_CONTENT_TYPE;
            case URI_SALES_ID:
                return SALES_CONTENT_ITEM_TYPE;
            case URI_PREF:
                return PREF_CONTENT_TYPE;
            case URI_PREF_ID:
                return PREF_CONTENT_ITEM_TYPE;
            case URI_COUNT:
                return COUNT_CONTENT_TYPE;
            case URI_COMPANIES:
                return COMPANIES_CONTENT_TYPE;
        }
        return null;
    }

    /**
     * Only the four collection Uris are accepted. An id Uri such as sales/5, or the count and
     * companies Uris, throws IllegalArgumentException before the database is opened.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // проверяем Uri
        if (uriMatcher.match(uri)!= URI_REGIONS
                && uriMatcher.match(uri)!= URI_CITIES
                && uriMatcher.match(uri)!=URI_SALES
                &&uriMatcher.match(uri)!=URI_PREF)
            throw new IllegalArgumentException("Wrong URI: " + uri);

        Uri resultUri = null;
        long rowID = 0 ;
        switch (uriMatcher.match(uri)) {
            case URI_REGIONS:
                db = dbHelper.getWritableDatabase();
                // SQLiteDatabase.insert returns the new row id, or -1 when the row could not be
                // written, and that value becomes the last segment of the returned Uri, for
                // example regions/17.
                rowID = db.insert(REGIONS_TABLE, null, values);
                resultUri = ContentUris.withAppendedId(REGIONS_CONTENT_URI, rowID);
                // Notifying the row Uri also reaches cursors on the regions collection, since
                // query registers them with descendants included.
                getContext().getContentResolver().notifyChange(resultUri, null);
                break;
            case URI_CITIES:
                db = dbHelper.getWritableDatabase();
                rowID = db.insert(CITIES_TABLE, null, values);
                resultUri = ContentUris.withAppendedId(CITIES_CONTENT_URI, rowID);
                getContext().getContentResolver().notifyChange(resultUri, null);
                break;
           case URI_SALES:
                db = dbHelper.getWritableDatabase();
                rowID = db.insert(SALES_TABLE, null, values);
                resultUri = ContentUris.withAppendedId(SALES_CONTENT_URI, rowID);
                getContext().getContentResolver().notifyChange(resultUri, null);
                // The count and companies cursors are built from sales too.
                getContext().getContentResolver().notifyChange(COUNT_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(COMPANIES_CONTENT_URI, null);
                break;
            case URI_PREF:
                db = dbHelper.getWritableDatabase();
                rowID = db.insert(PREF_TABLE, null, values);
                resultUri = ContentUris.withAppendedId(PREF_CONTENT_URI, rowID);
                getContext().getContentResolver().notifyChange(resultUri, null);
                break;
        }

        return resultUri;
    }

    /**
     * Same two-pass shape as query. The first switch folds an id into selection, or returns 0 for
     * unmatched Uris including count and companies. The second deletes from the table and notifies
     * the Uri the caller passed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String id;
        int cnt = 0;
        switch (uriMatcher.match(uri)) {
            // On a collection Uri the selection goes through as given; with a null selection
            // db.delete removes every row of the table.
            case URI_REGIONS:
                break;
            case URI_REGIONS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = REGIONS_ID + " = " + id;
                } else {
                    selection = selection + " AND " + REGIONS_ID + " = " + id;
                }
                break;
            case URI_CITIES:
                break;
            case URI_CITIES_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = CITIES_ID + " = " + id;
                } else {
                    selection = selection + " AND " + CITIES_ID + " = " + id;
                }
                break;
            case URI_SALES:
                break;
            case URI_SALES_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = SALES_ID + " = " + id;
                } else {
                    selection = selection + " AND " + SALES_ID + " = " + id;
                }
                break;
            case URI_PREF:
                break;
            case URI_PREF_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = PREF_ID + " = " + id;
                } else {
                    selection = selection + " AND " + PREF_ID + " = " + id;
                }
                break;
            default:
                return 0;
        }
        switch (uriMatcher.match(uri)) {
            case URI_REGIONS:
                case URI_REGIONS_ID:
                db = dbHelper.getWritableDatabase();
                cnt = db.delete(REGIONS_TABLE, selection, selectionArgs);
                 // Notifies the caller's Uri. For an id Uri this is the row Uri, which cursors on
                 // the collection still observe.
                 getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URI_CITIES:
            case URI_CITIES_ID:
                db = dbHelper.getWritableDatabase();
                cnt = db.delete(CITIES_TABLE, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URI_SALES:
            case URI_SALES_ID:
                db = dbHelper.getWritableDatabase();
                cnt = db.delete(SALES_TABLE, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                // The count and companies cursors are built from sales too.
                getContext().getContentResolver().notifyChange(COUNT_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(COMPANIES_CONTENT_URI, null);
                break;
            case URI_PREF:
            case URI_PREF_ID:
                db = dbHelper.getWritableDatabase();
                cnt = db.delete(PREF_TABLE, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;

        }
        // cnt stays 0 when no row matched the selection.
        return cnt;
    }

    /**
     * Mirrors delete. Unmatched Uris return 0 without touching the database, collection Uris
     * update each row matching selection (every row when it is null), and id Uris add the _id
     * clause first.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        String id;
        int cnt = 0;
        switch (uriMatcher.match(uri)) {
            case URI_REGIONS:
                break;
            case URI_REGIONS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = REGIONS_ID + " = " + id;
                } else {
                    selection = selection + " AND " + REGIONS_ID + " = " + id;
                }
                break;
                case URI_CITIES:
                    break;
                case URI_CITIES_ID:
                    id = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(selection)) {
                        selection = CITIES_ID + " = " + id;
                    } else {
                        selection = selection + " AND " + CITIES_ID + " = " + id;
                    }
                    break;
            case URI_SALES:
                break;
            case URI_SALES_ID:
                // With Uri sales/8 and no selection, the update is limited to the row whose _id is
                // 8.
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = SALES_ID + " = " + id;
                } else {
                    selection = selection + " AND " + SALES_ID + " = " + id;
                }
                break;
            case URI_PREF:
                break;
            case URI_PREF_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = PREF_ID + " = " + id;
                } else {
                    selection = selection + " AND " + PREF_ID + " = " + id;
                }
                break;
            default:
                return 0;
        }
        switch (uriMatcher.match(uri)) {
            case URI_REGIONS:
            case URI_REGIONS_ID:
                db = dbHelper.getWritableDatabase();
                // db.update returns the number of rows it changed, and that count becomes the
                // method's result.
                cnt = db.update(REGIONS_TABLE, values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URI_CITIES:
            case URI_CITIES_ID:
                db = dbHelper.getWritableDatabase();
                cnt = db.update(CITIES_TABLE, values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URI_SALES:
            case URI_SALES_ID:
                db = dbHelper.getWritableDatabase();
                // The same values are written to each matched sales row before observers are told.
                cnt = db.update(SALES_TABLE, values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                // The count and companies cursors are built from sales too.
                getContext().getContentResolver().notifyChange(COUNT_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(COMPANIES_CONTENT_URI, null);
                break;
            case URI_PREF:
            case URI_PREF_ID:
                db = dbHelper.getWritableDatabase();
                cnt = db.update(PREF_TABLE, values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
        }
        // Unmatched Uris return 0 from the first switch, so this line always returns the count
        // from db.update.
        return cnt;
    }
}
