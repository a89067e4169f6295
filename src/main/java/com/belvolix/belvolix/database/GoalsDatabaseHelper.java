/*
 * Defines the goals table and its column names, and creates or recreates the table through
 * Android's SQLiteOpenHelper. GoalsDataSource builds its column list and its positional reads from
 * these constants, so the declaration order here, the CREATE statement and that list must agree.
 * The helper creates the table on first open. On a version change it drops the table and creates
 * it empty, setting a public flag that GoalsDataSource copies after opening.
 */
package com.belvolix.belvolix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class GoalsDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "GoalsDatabaseHelper";
    private static final boolean LOCAL_LOGV = false;
    /**
     * File name of the database in the app's private storage; a different name would open a
     * separate, empty database.
     */
    private static final String DATABASE_NAME = "goals.db";
    // Warning: Changing the DATABASE_VERSION will trash your local database and its cache
    // Note: Android stores the local sqlite databases in /data/data/[packagename]/databases/

    private static final int DATABASE_VERSION = 7;

    /**
     * Table name used by every GoalsDataSource query and by the drop in onUpgrade.
     */
    public static final String TABLE_GOALS = "goals";

    // When adding/removing a column see also com.belvolix.belvolix.database.GoalsDatabaseHelper#onCreate
    // and com.belvolix.belvolix.database.GoalsDataSource#allColumns.

    public static final String COL_ID = "_id";          //  [0]
    /**
     * The bracketed numbers are positions in GoalsDataSource.allColumns and in the CREATE
     * statement, which cursorToGoal reads by position; adding or moving a column shifts every
     * later index.
     */
    public static final String COL_USER = "user";       //  [1]
    public static final String COL_SLUG = "slug";       //  [2]
    public static final String COL_GOALTYPE = "goaltype";
    public static final String COL_TITLE = "title";
    public static final String COL_AUTODATA = "autodata";
    public static final String COL_KYOOM = "kyoom";     //  [6]
    public static final String COL_DIR = "dir";
    public static final String COL_YAW = "yaw";
    public static final String COL_EXPRD = "exprd";
    public static final String COL_ODOM = "odom";
    public static final String COL_RUNITS = "runits";   // [11]
    public static final String COL_LANEWIDTH = "lanewidth";
    public static final String COL_GOALVAL = "goalval";
    public static final String COL_CURRATE = "currate";
    public static final String COL_GOALDATE = "goaldate"; // [15]
    public static final String COL_INITDAY = "initday";
    public static final String COL_INITVAL = "initval";
    public static final String COL_DEADLINE = "deadline";
    public static final String COL_SECRET = "secret";   //  [19]
    public static final String COL_DATAPUBLIC = "datapublic";
    public static final String COL_PANIC = "panic";
    public static final String COL_QUEUED = "queued";
    public static final String COL_LOST = "lost";        //  [23]
    public static final String COL_WON = "won";
    public static final String COL_NUMPTS = "numpts";
    public static final String COL_LOSEDATE = "losedate";
    public static final String COL_UPDATEDAT = "updatedat";
    public static final String COL_BURNER = "burner";   // [28]
    public static final String COL_FROZEN = "frozen";
    public static final String COL_LANE = "lane";
    public static final String COL_CURDAY = "curday";
    public static final String COL_CURVAL = "curval";   // [32]
    public static final String COL_DELTA = "delta";
    public static final String COL_LASTDAY = "lastday";
    public static final String COL_RECENTDATA = "recentdata";
    public static final String COL_GRAPHSUM = "graphsum";
    public static final String COL_HEADSUM = "headsum";
    public static final String COL_SAFESUM = "safesum";
    public static final String COL_BAREMIN = "baremin"; // [39]
    public static final String COL_BAREMINTOTAL = "bareminTotal";
    public static final String COL_GOALUNITS = "gunits";

    // unimplemented fields of an existing goal:
    public static final String COL_AGGDAY = "aggday";
    /**
     * These constants, like aggday above, have no column in the table, so a query on goals naming
     * one fails with no such column.
     */
    public static final String COL_CALLBACK_URL = "callback_url";
    public static final String COL_CONTRACT_AMOUNT = "contract_amount";
    public static final String COL_CONTRACT_STEPDOWN = "contract_stepdown";
    public static final String COL_EDGY = "edgy";
    public static final String COL_EPHEM = "ephem";
    public static final String COL_GOALID = "goalid";
    public static final String COL_GRAPH_URL = "graph_url";
    public static final String COL_MOVINGAV = "movingav";
    public static final String COL_NOISY = "noisy";
    public static final String COL_AURA = "aura";
    public static final String COL_PLOTALL = "plotall";
    public static final String COL_ROAD = "road";
    public static final String COL_ROSY = "rosy";
    public static final String COL_STEPPY = "steppy";
    public static final String COL_RAH = "rah";
    public static final String COL_THUMB_URL = "thumb_url";
    public static final String COL_PLEDGE = "pledge";

    /**
     * Set to true by onCreate, which also runs during an upgrade; nothing here resets it, so it
     * stays true for the life of this helper instance.
     */
    public boolean mDatabaseCreated = false;

    /**
     * user and slug are required with no default; every other column except _id and autodata is
     * NOT NULL with a default, so an insert that puts only user and slug still succeeds.
     * recentdata defaults to [], which cursorToGoal parses as an empty buffer, and UNIQUE(user,
     * slug) is the key that createGoal's CONFLICT_REPLACE matches on.
     */
    private static final String DATABASE_CREATE = "create table " + TABLE_GOALS
            + "(" +
            COL_ID + " integer primary key autoincrement, " +
            COL_USER + " text not null," +
            COL_SLUG + " text not null," +
            COL_GOALTYPE + " text not null default ''," +
            COL_TITLE + " text not null default ''," +
            COL_AUTODATA + " text default null," +
            COL_KYOOM + " integer not null default 0," +
            COL_DIR + " integer not null default 0," +
            COL_YAW + " integer not null default 0," +
            COL_EXPRD + " integer not null default 0," +
            COL_ODOM + " integer not null default 0," +
            COL_RUNITS + " text not null default 'w'," +
            COL_LANEWIDTH + " real not null default 1.0," +
            COL_GOALVAL + " real not null default 0.0," +
            COL_CURRATE + " real not null default 0.0," +
            COL_GOALDATE + " integer not null default 0," +
            COL_INITDAY + " integer not null default 0," +
            COL_INITVAL + " real not null default 0.0," +
            COL_DEADLINE + " integer not null default 0," +
            COL_SECRET + " integer not null default 0," +
            COL_DATAPUBLIC + " integer not null default 1," +
            COL_PANIC + " integer not null default 0," +
            COL_QUEUED + " integer not null default 0," +
            COL_LOST + " integer not null default 0," +
            COL_WON + " integer not null default 0," +
            COL_NUMPTS + " integer not null default 1," +
            COL_LOSEDATE + " integer not null default 0," +
            COL_UPDATEDAT + " integer not null default 0," +
            COL_BURNER + " integer not null default 1," +
            COL_FROZEN + " integer not null default 0," +
            COL_LANE + " integer not null default 0," +
            COL_CURDAY + " integer not null default 0," +
            COL_CURVAL + " real not null default 0," +
            COL_DELTA + " real not null default 0," +
            COL_LASTDAY + " integer not null default 0," +
            COL_RECENTDATA + " string not null default \"[]\"," +
            COL_GRAPHSUM + " text not null default ''," +
            COL_HEADSUM + " text not null default ''," +
            COL_SAFESUM + " text not null default ''," +
            COL_BAREMIN + " text not null default ''," +
            COL_BAREMINTOTAL + " text not null default ''," +
            COL_GOALUNITS + " text not null default ''," +
            "UNIQUE(" + COL_USER + "," + COL_SLUG + ")" +
            " );";


    public GoalsDatabaseHelper(Context context) {
        // Passes DATABASE_VERSION, currently 7; when it is higher than the version stored on the
        // device, the next open calls onUpgrade. The null factory means default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs when the first getReadableDatabase or getWritableDatabase call finds no database,
        // before that call returns.
        database.execSQL(DATABASE_CREATE);
        mDatabaseCreated = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data.");
        // Every stored goal row is lost on any version bump; the table is then recreated empty by
        // onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GOALS);
        onCreate(db);
    }

}
