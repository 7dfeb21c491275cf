/*
 * SQLiteOpenHelper that creates and upgrades the app database from a SQL script in the assets.
 * Both onCreate and onUpgrade hand the database to onLoadSQL, which runs the script for DB_VERSION
 * and reports whether it finished without an I/O or SQLite error.
 */
package com.ralleno.data;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppSqlHelper extends SQLiteOpenHelper {

    private static final String TAG = AppSqlHelper.class.getSimpleName();
    /**
     * Every constructor passes these two constants to the superclass, so the name and version
     * arguments do not change which file or schema version is opened.
     */
    private static final String DB_NAME = "xche.db";
    private static final int DB_VERSION = 4;
    /**
     * Kept so onLoadSQL can reach the asset manager when the framework calls onCreate or
     * onUpgrade.
     */
    private Context context;

    public AppSqlHelper(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DB_NAME, factory, DB_VERSION);
        this.context = context;
    }

    public AppSqlHelper(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version,
                        DatabaseErrorHandler errorHandler) {
        super(context, DB_NAME, factory, DB_VERSION, errorHandler);
        this.context = context;
    }

    public AppSqlHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Executes the SQL script of the current version from the assets, one statement per line.
     */
    private boolean onLoadSQL(SQLiteDatabase db) {
        boolean loaded = true;
        // With DB_VERSION 4 this resolves to sql/v4.sql.
        String fileName = String.format("sql/v%d.sql", DB_VERSION);
        try {
            InputStream is = context.getAssets().open(fileName);
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line = null;
            // Each line is one execSQL call, so a statement split over lines fails; the first
            // failure ends the loop and returns false, with earlier lines already applied.
            while ((line = rd.readLine()) != null) {
                db.execSQL(line);
            }
            rd.close();
            is.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            loaded = false;
        } catch (SQLiteException se) {
            Log.e(TAG, se.getLocalizedMessage());
            loaded = false;
        }
        return loaded;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onLoadSQL(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the current version's script runs, so an upgrade from 2 to 4 executes sql/v4.sql
        // alone, not any script for version 3.
        if (newVersion > oldVersion) {
            onLoadSQL(db);
        }
    }
}
