/*
 * Defines the schema of the authorizations database and lets SQLiteOpenHelper create it on first
 * open or replace it on a version change. AuthorizationsDataSource builds its inserts and queries
 * from the public table and column names declared here.
 */
package com.belvolix.belvolix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AuthorizationsDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "AuthorizationsDatabaseHelper";
    private static final boolean LOCAL_LOGV = false;

    public static final String TABLE_AUTHORIZATIONS = "authorizations";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PACKAGE = "package";
    public static final String COLUMN_APPNAME = "appname";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_SLUG = "slug";
    public static final String COLUMN_TOKEN = "token";
    public static final String COLUMN_TIMESTAMP = "timestamp";

    private static final String DATABASE_NAME = "api_authorizations.db";
    /**
     * Raising this number makes the helper call onUpgrade on existing databases. Every text column
     * in the table is declared not null, the timestamp falls back to 0 when an insert omits it,
     * and autoincrement keeps deleted row ids from being reused.
     */
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_AUTHORIZATIONS + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_PACKAGE + " text not null," +
            COLUMN_APPNAME + " text not null," +
            COLUMN_USERNAME + " text not null," +
            COLUMN_SLUG + " text not null," +
            COLUMN_TOKEN + " text not null," +
            COLUMN_TIMESTAMP + " integer not null default 0" +
            ");";

    public AuthorizationsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data.");
        // There is no migration: the table is dropped together with every stored authorization and
        // recreated empty from DATABASE_CREATE.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUTHORIZATIONS);
        onCreate(db);
    }

}
