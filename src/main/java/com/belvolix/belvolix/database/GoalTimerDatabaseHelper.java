/*
 * Defines the timers table and lets SQLiteOpenHelper create it on first open and replace it on a
 * version change. GoalTimerDataSource builds all its statements from the public table and column
 * names declared here.
 */
package com.belvolix.belvolix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class GoalTimerDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "GoalTimerDatabaseHelper";
    private static final boolean LOCAL_LOGV = false;

    // Goal Timers table
    public static final String TABLE_GOALTIMERS = "timers";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_SLUG = "slug";
    public static final String COLUMN_STARTTIME = "start";
    public static final String COLUMN_CURRENTTIME = "current";
    public static final String COLUMN_NOTIFID = "notifid";

    /**
     * The schema defaults start to -1, current to 0 and the notification id to -1. They apply only
     * to inserts that leave those columns out, which GoalTimerDataSource.createTimer does not do.
     */
    private static final String DATABASE_NAME = "goal_timers.db";
    /**
     * Raising this number makes existing installs run onUpgrade, which discards every stored
     * timer.
     */
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_GOALTIMERS + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_USERNAME + " text not null,"
            + COLUMN_SLUG + " text not null,"
            + COLUMN_STARTTIME + " integer not null default -1,"
            + COLUMN_CURRENTTIME + " integer not null default 0,"
            + COLUMN_NOTIFID + " integer not null default -1"
            + ");";

    public GoalTimerDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG,
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data.");
        // There is no migration: the timers table is dropped with all its rows and recreated
        // empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GOALTIMERS);
        onCreate(db);
    }

}
