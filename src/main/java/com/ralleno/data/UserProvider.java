/*
 * Content provider over the user table of the database built by AppSqlHelper, plus helpers that
 * map a table row to and from a UserItem. onCreate must run first: it opens a writable database
 * and caches it with the helper and context in static fields shared by all instances. The standard
 * methods act on the table without reading the URI and notify observers after writes. getUserData
 * reads one row through query, and setUserData builds column values from a UserItem, calls
 * getUserData to see whether its mobile number is stored, then routes to insert or update.
 */
package com.ralleno.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.ralleno.xche.data.UserItem;

public class UserProvider extends ContentProvider {

    private static final String TAG = UserProvider.class.getSimpleName();
    private static final UriMatcher uriMatcher;
    private static final String TAB_NAME = "user";
    private static final Uri CONTENT_URI = Uri.parse("content://com.ralleno.xche.provider.user/records");
    private static final int ROW_ALL = 0;
    private static final int ROW_ONE = 1;
    /**
     * Static, so the last onCreate of any instance sets the database, helper and context used by
     * all instances, including clear, getUserData and setUserData.
     */
    private static SQLiteDatabase database;
    private static SQLiteOpenHelper helper;
    private static Context context;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Consulted only by getType; query, insert, delete and update do not match the URI, so the
        // record URIs built in getUserData select nothing by themselves.
        uriMatcher.addURI("com.ralleno.xche.provider.user", "record", ROW_ALL);
        uriMatcher.addURI("com.ralleno.xche.provider.user", "record/#", ROW_ONE);
    }

    @Override
    public boolean onCreate() {
        helper = new AppSqlHelper(getContext());
        database = helper.getWritableDatabase();
        context = getContext();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder sqLiteQueryBuilder
                = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(TAB_NAME);

        if (database == null) {
            return null;
        }

        String groupBy = null;
        String having = null;

        // Filtering comes only from selection and selectionArgs; no grouping or having clause is
        // applied.
        return sqLiteQueryBuilder.query(
                database,
                projection,
                selection,
                selectionArgs,
                groupBy, having, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ROW_ALL:
                return "vnd.android.cursor.dir/vnd.ralleno.elemental";
            case ROW_ONE:
                return "vnd.android.cursor.item/vnd.ralleno.elemental";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        if (database == null) {
            return null;
        }

        Uri result = null;
        String nullColumnHack = null;

        // insert returns -1 on failure, leaving result null; row ID 12, for example, gives
        // CONTENT_URI with /12 appended, and that URI is the one observers are told about.
        long rowID
                = database.insert(TAB_NAME, nullColumnHack, contentValues);

        if (rowID > -1) {
            result = ContentUris.withAppendedId(CONTENT_URI, rowID);
            if (context != null) {
                context.getContentResolver().notifyChange(result, null);
            }
        }

        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int res = 0;

        if (database != null) {
            // "1" matches every row, so a null selection empties the table; observers are notified
            // whether or not any row was removed.
            String where = (selection == null) ? "1" : selection;
            res = database.delete(TAB_NAME, where, selectionArgs);
            if (context != null) {
                context.getContentResolver().notifyChange(uri, null);
            }
        }

        return res;
    }

    public int clear() {
        // Deletes every row and notifies observers on CONTENT_URI, since no caller URI is given.
        int res = database.delete(TAB_NAME, null, null);
        if (context != null) {
            context.getContentResolver().notifyChange(CONTENT_URI, null);
        }
        return res;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues,
                      String selection, String[] selectionArgs) {
        int res = 0;

        if (database != null) {
            // A null selection updates every row; setUserData always supplies "mobile=?" to limit
            // it to one user.
            res = database.update(TAB_NAME,
                    contentValues, selection, selectionArgs);
            if (context != null) {
                context.getContentResolver().notifyChange(uri, null);
            }
        }

        return res;
    }

    /**
     * Returns the first matching row as a new UserItem, or null when no row matches or no database
     * is open.
     */
    public UserItem getUserData(String mobile) {
        UserItem usrItem = null;
        Cursor cursor = null;

        String[] cols = {
                "mobile", "uname", "nick",
                "identity", "token", "credit",
                "face", "user",
                "note",
                "sex", "logtime",
                "icon"};
        String[] argv = {mobile};

        // With no mobile number there is no selection, so the first row of the whole table is
        // returned.
        if (mobile == null) {
            Uri uri = Uri.parse(
                    "content://com.ralleno.xche.provider.user/record");
            cursor = this.query(uri, cols, null, null, null);
        } else {
            Uri uri = Uri.parse(
                    "content://com.ralleno.xche.provider.user/record/"
                            + mobile);
            // The mobile number is bound to the placeholder and matched as a value; the record URI
            // built above does not affect the result.
            cursor = this.query(uri, cols, "mobile=?", argv, null);
        }

        if (cursor != null) {
            // Only the first row is read, even if several rows share the number.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                String val;
                int colIndex;

                usrItem = new UserItem();
                colIndex = cursor.getColumnIndex("mobile");
                val = cursor.getString(colIndex);
                usrItem.setMobile(val);

                colIndex = cursor.getColumnIndex("uname");
                val = cursor.getString(colIndex);
                usrItem.setRealName(val);

                colIndex = cursor.getColumnIndex("nick");
                val = cursor.getString(colIndex);
                usrItem.setNickName(val);

                colIndex = cursor.getColumnIndex("identity");
                val = cursor.getString(colIndex);
                usrItem.setIdentity(val);

                colIndex = cursor.getColumnIndex("token");
                val = cursor.getString(colIndex);
                usrItem.setToken(val);

                colIndex = cursor.getColumnIndex("credit");
                val = cursor.getString(colIndex);
                usrItem.setCredit(val);

                colIndex = cursor.getColumnIndex("face");
                val = cursor.getString(colIndex);
                usrItem.setFace(val);

                colIndex = cursor.getColumnIndex("user");
                val = cursor.getString(colIndex);
                usrItem.setUserKey(val);

                colIndex = cursor.getColumnIndex("note");
                val = cursor.getString(colIndex);
                usrItem.setNote(val);

                // Unlike the text columns above, sex is read as an int, logtime as a long and icon
                // as raw bytes.
                colIndex = cursor.getColumnIndex("sex");
                usrItem.setSex(cursor.getInt(colIndex));

                colIndex = cursor.getColumnIndex("logtime");
                usrItem.setDateline(cursor.getLong(colIndex));

                colIndex = cursor.getColumnIndex("icon");
                usrItem.setIcon(cursor.getBlob(colIndex));
            }
            // Closed whether or not a row was found; the UserItem is already filled by then.
            cursor.close();
        }
        return usrItem;
    }

    /**
     * Inserts the user, or updates the row with the same mobile number if one exists.
     */
    public boolean setUserData(UserItem usrItem) {
        if (usrItem == null) {
            return false;
        }

        ContentValues contentValues = new ContentValues();
        String val = null;

        // The mobile number is the key for the later insert-or-update choice, so an item without
        // one is rejected before anything is written.
        val = usrItem.getMobile();
        if (val == null) {
            return false;
        }

        contentValues.put("mobile", val);
        val = usrItem.getRealName();
        // Null text fields and a null icon are left out of the values, so an update keeps what the
        // row already holds for them instead of overwriting with null.
        if (val != null) {
            contentValues.put("uname", val);
        }

        val = usrItem.getNickName();
        if (val != null) {
            contentValues.put("nick", val);
        }

        val = usrItem.getIdentity();
        if (val != null) {
            contentValues.put("identity", val);
        }

        val = usrItem.getToken();
        if (val != null) {
            contentValues.put("token", val);
        }

        val = usrItem.getCredit();
        if (val != null) {
            contentValues.put("credit", val);
        }

        val = usrItem.getFace();
        if (val != null) {
            contentValues.put("face", val);
        }

        val = usrItem.getUserKey();
        if (val != null) {
            contentValues.put("user", val);
        }

        val = usrItem.getNote();
        if (val != null) {
            contentValues.put("note", val);
        }

        // sex and logtime are written every time, so an update always replaces both stored values.
        contentValues.put("sex", usrItem.getSex());
        contentValues.put("logtime", usrItem.getDateline());

        byte[] buffer = usrItem.getIcon();
        if (buffer != null) {
            contentValues.put("icon", buffer);
        }

        // getUserData returns null both when no row matches and when no database is open; in the
        // second case insert also returns null, so the method returns false.
        UserItem storedItem = this.getUserData(usrItem.getMobile());
        if (storedItem == null) {
            Uri uri = this.insert(UserProvider.CONTENT_URI, contentValues);
            if (uri == null) {
                return false;
            }
        } else {
            String[] argv = {usrItem.getMobile()};
            int res = this.update(
                    UserProvider.CONTENT_URI,
                    contentValues,
                    "mobile=?", argv);
            // Zero rows updated, including the case of no open database, is reported as failure.
            if (res <= 0) {
                return false;
            }
        }

        return true;
    }

}
