/*
 * Content provider over the travel table of the SQLite database built by AppSqlHelper. onCreate
 * opens a writable database and stores it, the helper and the context in static fields shared by
 * all instances, so the other methods rely on onCreate having run first. Query, insert, delete and
 * update act on that table without reading the URI, return null or 0 when no database is open, and
 * notify content observers after writes when a context is set.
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

public class TravelProvider extends ContentProvider {

    private static final String TAG = TravelProvider.class.getSimpleName();
    private static final String TAB_NAME = "travel";
    public static final Uri CONTENT_ALL_URI = Uri.parse("content://com.ralleno.xche.provider.travel/records");
    public static final Uri CONTENT_ONE_URI = Uri.parse("content://com.ralleno.xche.provider.travel/record");

    private static final UriMatcher uriMatcher;
    private static final int ROW_ALL = 0;
    private static final int ROW_ONE = 1;
    /**
     * Static, so each instance's onCreate replaces the database, helper and context seen by every
     * instance.
     */
    private static SQLiteDatabase database;
    private static SQLiteOpenHelper helper;
    private static Context context;

    static {
        // These mappings are consulted only by getType; the data methods never match the URI.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.ralleno.xche.provider.travel", "record", ROW_ALL);
        uriMatcher.addURI("com.ralleno.xche.provider.travel", "record/#", ROW_ONE);
    }

    @Override
    public boolean onCreate() {
        helper = new AppSqlHelper(getContext());
        database = helper.getWritableDatabase();
        context = getContext();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(TAB_NAME);

        if (database == null) {
            return null;
        }

        String groupBy = null;
        String having = null;

        // Selection, arguments and sort order pass straight through with no grouping, so the
        // caller's selection alone decides which rows come back.
        return sqLiteQueryBuilder.query(
                database,
                projection,
                selection, selectionArgs,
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
    public Uri insert(Uri uri, ContentValues values) {
        if (database == null) {
            return null;
        }

        String nullColumnHack = null;
        Uri row = null;

        // insert returns -1 on failure, which leaves row null; a new row ID of 7, for instance,
        // yields CONTENT_ALL_URI with /7 appended, and observers are notified on that URI.
        long rowID = database.insert(TAB_NAME, nullColumnHack, values);
        if (rowID > -1) {
            row = ContentUris.withAppendedId(CONTENT_ALL_URI, rowID);
            if (context != null) {
                context.getContentResolver().notifyChange(row, null);
            }
        }
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int res = 0;
        if (database != null) {
            // A null selection becomes "1", which matches every row, so the whole table is
            // cleared; observers are notified even when nothing was deleted.
            String where = (selection == null) ? "1" : selection;
            res = database.delete(TAB_NAME, where, selectionArgs);
            if (context != null) {
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        return res;
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        int res = 0;
        if (database != null) {
            // A null selection here updates every row of the table.
            res = database.update(TAB_NAME, values, selection, selectionArgs);
            if (context != null) {
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        return res;
    }

}
