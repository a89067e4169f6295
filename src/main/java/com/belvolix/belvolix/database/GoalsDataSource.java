/*
 * Stores goals parsed from server JSON in a local SQLite table and rebuilds Goal objects from its
 * rows, all through static methods that share one helper and one pair of database handles.
 * getInstance must run once first, because its constructor is what creates the static helper.
 * Callers bracket work with openForRead/closeForRead or openForWrite/closeForWrite. These hold a
 * reentrant lock for the whole bracket and count nested opens, so only the outermost open fetches
 * a handle and only the last close shuts the helper. createGoal turns one JSON goal into a row and
 * reads it back, the finders and deleters address rows by user, by user and slug, or by row id,
 * and cursorToGoal maps a row to a Goal by column position.
 */
package com.belvolix.belvolix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.util.DataPoint;
import com.belvolix.belvolix.util.Goal;
import com.belvolix.belvolix.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoalsDataSource {

    private static final String TAG = "GoalsDataSource";
    private static final boolean LOCAL_LOGV = false;

    /**
     * Set once by getInstance; what matters here is that the constructor has run and filled
     * dbHelper.
     */
    private static GoalsDataSource mInstance = null;

    /**
     * Synchronized so two first callers cannot both build a helper; the helper is given the
     * application context from Belvolix.
     */
    public static synchronized GoalsDataSource getInstance() {
        if (mInstance == null) {
            mInstance = new GoalsDataSource(Belvolix.getAppContext());
        }

        return mInstance;
    }

    /**
     * Selection fragments with one placeholder each for a bound argument; they are joined with
     * and/AND when filtering by both user and slug.
     */
    private static String where = GoalsDatabaseHelper.COL_USER + " = ?";
    private static String slugwhere = GoalsDatabaseHelper.COL_SLUG + " = ?";
    /**
     * Copied from the helper at construction and after each outermost open; it becomes true once
     * the helper has run onCreate (fresh database or version upgrade), so before the first open it
     * reads false.
     */
    public static boolean mDatabaseCreated;
    private static GoalsDatabaseHelper dbHelper;
    /**
     * Both handles are valid only between an outermost open and its matching close; each data
     * method checks the one it needs for null and returns early with a warning.
     */
    private static SQLiteDatabase mDatabaseRead;
    private static SQLiteDatabase mDatabaseWrite;

    /**
     * Order matters: cursorToGoal reads columns by their position in this array, so it must match
     * the [n] markers in GoalsDatabaseHelper, e.g. position 37 is recentdata.
     */
    private static String[] allColumns = {
            GoalsDatabaseHelper.COL_ID,
            GoalsDatabaseHelper.COL_USER,
            GoalsDatabaseHelper.COL_SLUG,
            GoalsDatabaseHelper.COL_GOALTYPE,
            GoalsDatabaseHelper.COL_TITLE,
            GoalsDatabaseHelper.COL_AUTODATA,
            GoalsDatabaseHelper.COL_KYOOM,
            GoalsDatabaseHelper.COL_DIR,
            GoalsDatabaseHelper.COL_YAW,
            GoalsDatabaseHelper.COL_EXPRD,
            GoalsDatabaseHelper.COL_ODOM,
            GoalsDatabaseHelper.COL_RUNITS,
            GoalsDatabaseHelper.COL_LANEWIDTH,
            GoalsDatabaseHelper.COL_GOALVAL,
            GoalsDatabaseHelper.COL_CURRATE,
            GoalsDatabaseHelper.COL_GOALDATE,
            GoalsDatabaseHelper.COL_INITDAY,
            GoalsDatabaseHelper.COL_INITVAL,
            GoalsDatabaseHelper.COL_DEADLINE,
            GoalsDatabaseHelper.COL_SECRET,
            GoalsDatabaseHelper.COL_DATAPUBLIC,
            GoalsDatabaseHelper.COL_PANIC,
            GoalsDatabaseHelper.COL_QUEUED,
            GoalsDatabaseHelper.COL_LOST,
            GoalsDatabaseHelper.COL_WON,
            GoalsDatabaseHelper.COL_NUMPTS,
            GoalsDatabaseHelper.COL_LOSEDATE,
            GoalsDatabaseHelper.COL_UPDATEDAT,
            GoalsDatabaseHelper.COL_BURNER,
            GoalsDatabaseHelper.COL_FROZEN,
            GoalsDatabaseHelper.COL_LANE,
            GoalsDatabaseHelper.COL_CURDAY,
            GoalsDatabaseHelper.COL_CURVAL,
            GoalsDatabaseHelper.COL_DELTA,
            GoalsDatabaseHelper.COL_LASTDAY,
            GoalsDatabaseHelper.COL_GRAPHSUM,
            GoalsDatabaseHelper.COL_HEADSUM,
            GoalsDatabaseHelper.COL_RECENTDATA,
            GoalsDatabaseHelper.COL_SAFESUM,
            GoalsDatabaseHelper.COL_BAREMIN,
            GoalsDatabaseHelper.COL_BAREMINTOTAL,
            GoalsDatabaseHelper.COL_GOALUNITS,
    };

    /**
     * Only user and slug; getGoalNames reads position 1, the slug.
     */
    private static String[] nameColumns = {
            GoalsDatabaseHelper.COL_USER,
            GoalsDatabaseHelper.COL_SLUG
    };

    /**
     * Depth of nested opens; a thread that already holds mLock may open again, and the counter
     * makes the inner close skip closing the database.
     */
    private static AtomicInteger mOpenCounter = new AtomicInteger();
    private static final ReentrantLock mLock = new ReentrantLock();

    /**
     * Writes a static field, so building a second instance would replace the helper used by every
     * static method.
     */
    protected GoalsDataSource(Context context) {
        dbHelper = new GoalsDatabaseHelper(context);
        // even if it is a fresh install, the database is not created yet
        // so variable will be false by default...
        mDatabaseCreated = dbHelper.mDatabaseCreated;
    }

    /**
     * Blocks while another thread holds a read or write bracket, since both kinds take the same
     * lock; each call must be paired with a close in the same thread, or the lock stays held.
     */
    public static void openForWrite() throws SQLException {
        mLock.lock();
        // Only the outermost open fetches a handle, so opening for write inside a read bracket
        // leaves mDatabaseWrite null and the write methods return early.
        if (mOpenCounter.incrementAndGet() == 1) {
            // write database requested now
            mDatabaseWrite = dbHelper.getWritableDatabase();
            // even if it is a fresh install, the database is not created yet
            // so variable will be false by default...
            mDatabaseCreated = dbHelper.mDatabaseCreated;
        }
    }

    /**
     * Decrements before unlocking: the last close shuts the helper and clears both handles while
     * still holding the lock.
     */
    public static void closeForWrite() {
        if (mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            dbHelper.close();
            mDatabaseRead = null;
            mDatabaseWrite = null;
        }
        mLock.unlock();
    }

    /**
     * Same lock and counter as openForWrite; the readable handle goes only into mDatabaseRead, so
     * read methods need this bracket as the outermost open.
     */
    public static void openForRead() throws SQLException {
        mLock.lock();
        if (mOpenCounter.incrementAndGet() == 1) {
            // read database requested now
            mDatabaseRead = dbHelper.getReadableDatabase();
            // even if it is a fresh install, the database is not created yet
            // so variable will be false by default...
            mDatabaseCreated = dbHelper.mDatabaseCreated;
        }
    }

    /**
     * Shares the counter with closeForWrite, so either close balances either open.
     */
    public static void closeForRead() {
        if (mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            dbHelper.close();
            mDatabaseRead = null;
            mDatabaseWrite = null;
        }
        mLock.unlock();
    }

    /**
     * Requires an open write bracket. Inserts or replaces by the UNIQUE(user, slug) key, then
     * reads the stored row back so the returned Goal includes schema defaults. A replace deletes
     * the old row and inserts a new one, so the row id changes and any column not put here reverts
     * to its default instead of keeping the old value.
     */
    public static Goal createGoal(String name, String slugname, JSONObject goalobj) {
        // check if database is open and ready for writing...
        if (mDatabaseWrite == null) {
            Log.w(TAG, "createGoal: Database not opened for writing");
            return null;
        }

        // The user's time zone, used below to turn the mathishard goal timestamp into goaldate.
        TimeZone tz = Utilities.getTimeZone(name);

        ContentValues values = new ContentValues();
        values.put(GoalsDatabaseHelper.COL_USER, name);

        // prefer to get slug from JSON, fall back to given one
        String slug = slugname;
        // A missing or unreadable slug keeps slugname.
        try {
            if (goalobj.has("slug"))
                slug = goalobj.getString("slug");
        } catch (Exception e) {
            // nothing...
        }
        values.put(GoalsDatabaseHelper.COL_SLUG, slug);
        long insertID;

        // goal_type, title and queued are required. If any getter throws, the catch below only
        // logs and the insert still runs with the values put so far, e.g. only user and slug.
        try {
            values.put(GoalsDatabaseHelper.COL_GOALTYPE, goalobj.getString("goal_type"));
            values.put(GoalsDatabaseHelper.COL_TITLE, goalobj.getString("title"));
            values.put(GoalsDatabaseHelper.COL_QUEUED, goalobj.getBoolean("queued") ? 1 : 0);
            // datapublic is read only when secret is present; without secret, both are stored as
            // 0.
            if (goalobj.has("secret")) {
                values.put(GoalsDatabaseHelper.COL_SECRET, goalobj.getBoolean("secret") ? 1 : 0);
                values.put(GoalsDatabaseHelper.COL_DATAPUBLIC, goalobj.getBoolean("datapublic") ? 1 : 0);
            } else {
                // Put default values if no values are given in the JSON
                values.put(GoalsDatabaseHelper.COL_SECRET, 0);
                values.put(GoalsDatabaseHelper.COL_DATAPUBLIC, 0);
            }

            // A missing or JSON-null deadline stores 0.
            int deadline = 0;
            if (goalobj.has("deadline") && !goalobj.isNull("deadline"))
                deadline = goalobj.getInt("deadline");
            values.put(GoalsDatabaseHelper.COL_DEADLINE, deadline);

            // only get and insert additional data if the goal has an initial value
            if (!goalobj.getString("initval").equals("null")) {
                // Reached only when initval is not a JSON null, which getString returns as the
                // text null; goals without an initial value keep schema defaults for every column
                // below.
                JSONArray mathishard;

                // Stored as JSON text and parsed back into DataPoints by cursorToGoal; an absent
                // buffer stores [].
                JSONArray recentdata = goalobj.has("lastdata_buffer") ? goalobj.getJSONArray("lastdata_buffer")
                        : new JSONArray();
                values.put(GoalsDatabaseHelper.COL_RECENTDATA, recentdata.toString());

                String runits = goalobj.getString("runits");
                if (runits == null)
                    runits = "w";
                values.put(GoalsDatabaseHelper.COL_RUNITS, runits);
                values.put(GoalsDatabaseHelper.COL_LANE, goalobj.getInt("lane"));
                values.put(GoalsDatabaseHelper.COL_DIR, goalobj.getInt("dir"));
                values.put(GoalsDatabaseHelper.COL_YAW, goalobj.getInt("yaw"));
                values.put(GoalsDatabaseHelper.COL_KYOOM, goalobj.getBoolean("kyoom") ? 1 : 0);
                // Both the text null and the text false become SQL NULL, so the column holds
                // either some other string or nothing.
                String autodata = null;
                if (goalobj.has("autodata")) {
                    autodata = goalobj.getString("autodata");
                    if (autodata.equals("null") || autodata.equals("false")) {
                        autodata = null;
                    }
                }
                values.put(GoalsDatabaseHelper.COL_AUTODATA, autodata);
                values.put(GoalsDatabaseHelper.COL_UPDATEDAT, goalobj.getInt("updated_at"));

                mathishard = goalobj.getJSONArray("mathishard");

                // mathishard holds the goal timestamp, goal value and rate at positions 0, 1 and
                // 2. For example, [86400, 80.5, 1.0] stores dayend(86400, tz, deadline) as
                // goaldate, 80.5 as goalval and 1.0 as currate, with both numbers narrowed to
                // float.
                long goaldate = Utilities.dayend(Double.valueOf(mathishard.getDouble(0)).longValue(),
                        tz, deadline);
                float currate = (float) mathishard.getDouble(2);
                float goalval = (float) mathishard.getDouble(1);
                values.put(GoalsDatabaseHelper.COL_GOALDATE, goaldate);
                values.put(GoalsDatabaseHelper.COL_CURRATE, currate);
                values.put(GoalsDatabaseHelper.COL_GOALVAL, goalval);

                // losedate is read as text and parsed; a non-numeric value throws
                // NumberFormatException, which is caught below like a JSON error.
                values.put(GoalsDatabaseHelper.COL_LOSEDATE,
                        Long.parseLong(goalobj.getString("losedate")));
                values.put(GoalsDatabaseHelper.COL_LOST, goalobj.getBoolean("lost") ? 1 : 0);

                // delta and lanewidth are taken only as a pair; if either is absent, both are
                // stored as 0.
                if (goalobj.has("delta") && goalobj.has("lanewidth")) {
                    values.put(GoalsDatabaseHelper.COL_DELTA, Float.valueOf(goalobj.getString("delta")));
                    values.put(GoalsDatabaseHelper.COL_LANEWIDTH, Float.valueOf(goalobj.getString("lanewidth")));
                } else {
                    values.put(GoalsDatabaseHelper.COL_DELTA, 0);
                    values.put(GoalsDatabaseHelper.COL_LANEWIDTH, 0);
                }
                values.put(GoalsDatabaseHelper.COL_CURVAL, Float.valueOf(goalobj.getString("curval")));
                values.put(GoalsDatabaseHelper.COL_HEADSUM, goalobj.getString("headsum"));
                values.put(GoalsDatabaseHelper.COL_GRAPHSUM, goalobj.getString("graphsum"));
                values.put(GoalsDatabaseHelper.COL_SAFESUM, goalobj.getString("safesum"));
                values.put(GoalsDatabaseHelper.COL_BAREMIN, goalobj.getString("baremin"));
                values.put(GoalsDatabaseHelper.COL_BAREMINTOTAL, goalobj.getString("baremintotal"));
                values.put(GoalsDatabaseHelper.COL_GOALUNITS, goalobj.getString("gunits"));
                values.put(GoalsDatabaseHelper.COL_LASTDAY, goalobj.getLong("lastday"));

                // BELVOLIX-TODO: read burner and frozen

                // Columns not read here keep their default values.

                values.put(GoalsDatabaseHelper.COL_INITDAY, goalobj.getLong("initday"));
                values.put(GoalsDatabaseHelper.COL_INITVAL, goalobj.getDouble("initval"));

            }

        } catch (JSONException e) {
            Log.w(TAG, "Error parsing JSON user object:" + goalobj.toString() + ","
                    + e.getMessage());
        } catch (NumberFormatException nfe) {
            Log.w(TAG, "Number format error:" + goalobj.toString() + "," + nfe.getMessage());
        }
        // CONFLICT_REPLACE acts on the UNIQUE(user, slug) constraint from the schema.
        insertID = mDatabaseWrite.insertWithOnConflict(GoalsDatabaseHelper.TABLE_GOALS, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);

        // The row id is a long, so it is concatenated into the selection instead of being bound.
        Cursor cursor = mDatabaseWrite.query(GoalsDatabaseHelper.TABLE_GOALS, allColumns,
                GoalsDatabaseHelper.COL_ID + " = " + insertID, null, null, null, null);

        cursor.moveToFirst();
        Goal newGoal = cursorToGoal(cursor);
        cursor.close();
        return newGoal;
    }

    /**
     * Removes every goal row of one user; outside a write bracket it only logs a warning.
     */
    public static void deleteGoals(String user) {
        // check if database is open and ready for writing...
        if (mDatabaseWrite == null) {
            Log.w(TAG, "deleteGoals: Database not opened for writing");
            return;
        }
        mDatabaseWrite.delete(GoalsDatabaseHelper.TABLE_GOALS, where, new String[]{user});
    }

    /**
     * At most one row matches, because of UNIQUE(user, slug).
     */
    public static void deleteGoal(String user, String slug) {
        // check if database is open and ready for writing...
        if (mDatabaseWrite == null) {
            Log.w(TAG, "deleteGoal: Database not opened for writing");
            return;
        }
        mDatabaseWrite.delete(GoalsDatabaseHelper.TABLE_GOALS, where + " and " + slugwhere, new String[]{
                user, slug});
    }


    public static void deleteGoal(long goalid) {
        // check if database is open and ready for writing...
        if (mDatabaseWrite == null) {
            Log.w(TAG, "deleteGoal: Database not opened for writing");
            return;
        }
        mDatabaseWrite.delete(GoalsDatabaseHelper.TABLE_GOALS, GoalsDatabaseHelper.COL_ID + " = "
                + goalid, null);
    }

    /**
     * Needs a read bracket; a write bracket alone leaves mDatabaseRead null, so this returns null.
     */
    public static Goal findGoal(String user, String slug) {
        // check if database is open and ready for reading...
        if (mDatabaseRead == null) {
            Log.w(TAG, "findGoal: Database not opened for reading");
            return null;
        }

        // Null arguments return null without querying.
        if (user == null || slug == null) {
            return null;
        }

        Cursor cursor = mDatabaseRead.query(GoalsDatabaseHelper.TABLE_GOALS, allColumns,
                where + " AND " + slugwhere, new String[]{user, slug}, null, null, null);
        // look up the goal

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
        // load the individual goal
        Goal goal = cursorToGoal(cursor);
        cursor.close();
        return goal;
    }

    /**
     * A null user drops the selection and returns the goals of every user, ordered by losedate
     * ascending. Returns null only when no read bracket is open; otherwise it returns a list,
     * possibly empty.
     */
    public static ArrayList<Goal> getAllGoals(String user) {
        // check if database is open and ready for reading...
        if (mDatabaseRead == null) {
            Log.w(TAG, "getAllGoals: Database not opened for reading");
            return null;
        }

        ArrayList<Goal> goals = new ArrayList<Goal>();

        String[] whereclause = null;
        String whstr = null;
        if (user != null) {
            whereclause = new String[]{user};
            whstr = where;
        }

        Cursor cursor = mDatabaseRead.query(GoalsDatabaseHelper.TABLE_GOALS, allColumns, whstr,
                whereclause, null, null, GoalsDatabaseHelper.COL_LOSEDATE + " ASC");

        // Rows that cursorToGoal rejects with null are skipped.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            Goal goal = cursorToGoal(cursor);
            if (goal != null) {
                goals.add(goal);
            }
        }
        cursor.close();

        return goals;
    }

    /**
     * Returns slugs from position 1 of nameColumns; with a null user it lists the slugs of every
     * user, so the same slug can appear more than once.
     */
    public static ArrayList<String> getGoalNames(String user) {
        // check if database is open and ready for reading...
        if (mDatabaseRead == null) {
            Log.w(TAG, "getGoalNames: Database not opened for reading");
            return null;
        }

        ArrayList<String> names = new ArrayList<String>();

        Cursor cursor;
        if (user == null) {
            cursor = mDatabaseRead.query(
                    GoalsDatabaseHelper.TABLE_GOALS, nameColumns, null,
                    null, null, null, null);
        } else {
            cursor = mDatabaseRead.query(GoalsDatabaseHelper.TABLE_GOALS, nameColumns, where,
                    new String[]{user}, null, null, null);
        }

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            names.add(cursor.getString(1));
        }
        cursor.close();

        return names;
    }

    /**
     * The cursor must come from a query over allColumns and be positioned on a row. Besides
     * copying columns, the method derives the time zone from the user, the DataPoint array from
     * the recentdata JSON, and a formatted date for the last point.
     */
    private static Goal cursorToGoal(Cursor cursor) {
        // Queries with fewer columns, such as nameColumns, yield null.
        if (cursor.getColumnCount() < 40) return null;

        String userid = cursor.getString(1);
        String goalid = cursor.getString(2);

        Goal goal = new Goal(userid, goalid);
        goal.mTZ = Utilities.getTimeZone(userid);
        goal.mGoalType = cursor.getString(3);
        goal.mTitle = cursor.getString(4);

        // Booleans are stored as 1 or 0; any other value reads as false.
        goal.mQueued = (cursor.getInt(22) == 1) ? true : false;
        goal.mSecret = (cursor.getInt(19) == 1) ? true : false;
        goal.mDataPublic = (cursor.getInt(20) == 1) ? true : false;
        goal.mDeadline = cursor.getInt(18);

        // the cursor gives the list of last data points as a string for a
        // JSONArray
        // which we have to convert back to a JSONArray and subsequently to the
        // individual DataPoints
        String buffer_str = cursor.getString(37);

        // Stored text that fails to parse falls back to an empty array, giving zero last points.
        JSONArray lastbuffer = null;
        try {
            lastbuffer = new JSONArray(buffer_str);
        } catch (JSONException e) {
            // catching the exception, but will keep the (empty) JSONArray
            lastbuffer = new JSONArray();
        }
        // One slot per buffer entry; an entry that is not a JSON object, or that DataPoint cannot
        // build, leaves a null slot, so mLastPoints may contain nulls.
        goal.mLastPoints = new DataPoint[lastbuffer.length()];
        DataPoint point = null;
        for (int j = 0; j < lastbuffer.length(); j++) {
            try {
                JSONObject jsonpoint = lastbuffer.getJSONObject(j);
                point = new DataPoint(jsonpoint, goal.mUserID, goal.mGoalID);
                goal.mLastPoints[j] = point;
            } catch (JSONException e) {
                // ignore all errors and move on
                Log.w(TAG, "Cannot access JSONArray element.");
                goal.mLastPoints[j] = null;
            }
        }

        goal.mRateUnit = cursor.getString(11);
        goal.mLane = cursor.getInt(30);
        goal.mDir = cursor.getInt(7);
        goal.mYaw = cursor.getInt(8);
        goal.mKyoom = (cursor.getInt(6) == 1) ? true : false;
        goal.mAutoData = cursor.getString(5);
        // The stored updatedat column at position 27 is not read. The load time from
        // Utilities.now() is used instead, and the same moment is passed to updateSafeDays and
        // updateRanges below.
        goal.mUpdatedAt = Utilities.now();

        goal.mGoalDate = cursor.getLong(15);
        goal.mCurRate = cursor.getDouble(14);
        goal.mGoalValue = cursor.getDouble(13);
        goal.mLoseDate = cursor.getLong(26);
        goal.mLoser = (cursor.getInt(23) == 1) ? true : false;
        goal.mWinner = (cursor.getInt(24) == 1) ? true : false;
        goal.mDelta = cursor.getDouble(33);
        goal.mLNW = cursor.getDouble(12);
        // Called once mDelta and mLNW are filled.
        goal.computeDeltaSum();

        goal.mCurValue = cursor.getDouble(32);

        // Called after the current value, rate, goal value and dates above are loaded.
        goal.updateSafeDays(goal.mUpdatedAt);

        goal.mSummary = cursor.getString(36);
        goal.mGraphSum = cursor.getString(35);

        goal.mStartValue = cursor.getDouble(17);
        goal.mStartDate = cursor.getLong(16);

        goal.mLastPointDate = cursor.getLong(34);

        Calendar date = Calendar.getInstance(goal.mTZ);
        // lastday is in seconds; multiplying by 1000 gives the milliseconds Calendar expects, read
        // in the goal's time zone.
        date.setTimeInMillis(goal.mLastPointDate * 1000);
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH) + 1;
        int day = date.get(Calendar.DATE);
        // Calendar.MONTH is zero-based, hence the +1; e.g. lastday 86400 in a UTC zone formats as
        // 1970.01.02.
        goal.mLastPointDateStr = String.format("%04d.%02d.%02d", year, month, day);

        goal.updateRanges(goal.mUpdatedAt);

        // Positions 38 to 41 are safesum, baremin, bareminTotal and gunits.
        goal.mSafeSum = cursor.getString(38);
        goal.mBaremin = cursor.getString(39);
        goal.mBareminTotal = cursor.getString(40);
        goal.mGoalUnits = cursor.getString(41);

        return goal;
    }

}
