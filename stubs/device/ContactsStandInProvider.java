package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the phone's contacts store (authority com.android.contacts), backed by an in-memory
 * SQLite database. It answers ContactsContract.Contacts.CONTENT_URI (_id, display_name,
 * has_phone_number) and ContactsContract.CommonDataKinds.Phone.CONTENT_URI (contact_id, data1 =
 * NUMBER, data2 = TYPE), and inserts into both. Register it with Robolectric.setupContentProvider.
 */
public class ContactsStandInProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.contacts";
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = {"contacts", "phones"};

    static {
        MATCHER.addURI(AUTHORITY, "contacts", 0);
        MATCHER.addURI(AUTHORITY, "data/phones", 1);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " data1 TEXT, data2 INTEGER)");
        db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name, EXISTS (SELECT 1 FROM phones"
                + " WHERE phones.contact_id = raw_contacts._id) AS has_phone_number FROM raw_contacts");
        return true;
    }

    private String table(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[match];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id = db.insertOrThrow(table.equals("contacts") ? "raw_contacts" : table, null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and returns 0 in this stub, unlike the Android contacts provider, which
        // updates the matching rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and returns 0 in this stub, unlike the Android contacts provider, which
        // deletes the matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Null in this stub, while the Android contacts provider returns the MIME type of each
        // URI.
        return null;
    }

    @Override
    public void shutdown() {
        db.close();
    }
}
