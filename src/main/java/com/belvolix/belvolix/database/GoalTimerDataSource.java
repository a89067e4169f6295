/*
 * Persists goal timers, keyed by username and goal slug, in SQLite through
 * GoalTimerDatabaseHelper, each with a start time, current time and notification id. Callers
 * open() the source, then find, create, update, list or delete GoalTimer objects, and close() when
 * done. findOrCreateTimer combines a lookup by username and slug with an insert when nothing
 * matches. Every read path builds objects with cursorToTimer, which reads columns by their
 * position in allColumns. Update and delete address rows by the timer's id, so they need a timer
 * read from or created by this source.
 */
package com.belvolix.belvolix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belvolix.belvolix.util.GoalTimer;

import java.util.ArrayList;
import java.util.List;

public class GoalTimerDataSource {
    /**
     * Null until open() runs, and every operation below uses it.
     */
    private SQLiteDatabase database;
    private GoalTimerDatabaseHelper dbHelper;
    /**
     * cursorToTimer reads these by index, from 0 for the id to 5 for the notification id, so the
     * two must stay in step.
     */
    private String[] allColumns = { GoalTimerDatabaseHelper.COLUMN_ID,
            GoalTimerDatabaseHelper.COLUMN_USERNAME,
            GoalTimerDatabaseHelper.COLUMN_SLUG,
            GoalTimerDatabaseHelper.COLUMN_STARTTIME,
            GoalTimerDatabaseHelper.COLUMN_CURRENTTIME,
            GoalTimerDatabaseHelper.COLUMN_NOTIFID};

    public GoalTimerDataSource(Context context) {
        dbHelper = new GoalTimerDatabaseHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns the stored timer for this user and slug. If none exists, it inserts a new GoalTimer
     * built from just those two values and returns the stored copy with its assigned id.
     */
    public GoalTimer findOrCreateTimer(String username, String slug) {
        GoalTimer timer = findTimer(username, slug);
        if (timer == null) {
            timer = createTimer(new GoalTimer(username, slug));
        }
        return timer;
    }

    public GoalTimer createTimer(GoalTimer timer) {
        ContentValues values = new ContentValues();
        values.put(GoalTimerDatabaseHelper.COLUMN_USERNAME, timer.mUsername);
        values.put(GoalTimerDatabaseHelper.COLUMN_SLUG, timer.mGoalSlug);
        values.put(GoalTimerDatabaseHelper.COLUMN_STARTTIME, timer.mStartTime);
        values.put(GoalTimerDatabaseHelper.COLUMN_CURRENTTIME, timer.mCurrentTime);
        values.put(GoalTimerDatabaseHelper.COLUMN_NOTIFID, timer.mNotificationId);

        // The row is read back by its new id so the returned copy carries the id SQLite assigned;
        // the passed timer's mId is not set.
        long insertId = database.insert(GoalTimerDatabaseHelper.TABLE_GOALTIMERS, null, values);
        Cursor cursor = database.query(GoalTimerDatabaseHelper.TABLE_GOALTIMERS,
                allColumns, GoalTimerDatabaseHelper.COLUMN_ID + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        GoalTimer newTimer = cursorToTimer(cursor);
        cursor.close();
        return newTimer;
    }

    public GoalTimer updateTimer(GoalTimer timer) {
        ContentValues values = new ContentValues();
        values.put(GoalTimerDatabaseHelper.COLUMN_USERNAME, timer.mUsername);
        values.put(GoalTimerDatabaseHelper.COLUMN_SLUG, timer.mGoalSlug);
        values.put(GoalTimerDatabaseHelper.COLUMN_STARTTIME, timer.mStartTime);
        values.put(GoalTimerDatabaseHelper.COLUMN_CURRENTTIME, timer.mCurrentTime);
        values.put(GoalTimerDatabaseHelper.COLUMN_NOTIFID, timer.mNotificationId);

        // Matches on mId only, and overwrites every other column, including username and slug. The
        // same object is returned when exactly one row changed, and null when no row has that id,
        // such as for a timer that was never inserted.
        int affectedRows = database.update(GoalTimerDatabaseHelper.TABLE_GOALTIMERS, values,
                GoalTimerDatabaseHelper.COLUMN_ID + " = " + timer.mId, null);
        return affectedRows == 1 ? timer : null;
    }

    public void deleteTimer(GoalTimer timer) {
        long id = timer.mId;
        // Deleting an id with no row changes nothing and reports nothing back.
        database.delete(GoalTimerDatabaseHelper.TABLE_GOALTIMERS,
                GoalTimerDatabaseHelper.COLUMN_ID + " = " + id, null);
    }

    public GoalTimer findTimer(String username, String slug) {
        if (username == null || slug == null) {
            return null;
        }
        Cursor cursor = database.query(GoalTimerDatabaseHelper.TABLE_GOALTIMERS,
                allColumns, GoalTimerDatabaseHelper.COLUMN_USERNAME + " = ? AND "
                        + GoalTimerDatabaseHelper.COLUMN_SLUG + " = ?",
                new String[] {username, slug}, null, null, null);
        // Several rows may share a username and slug; only the first one the cursor yields is
        // used.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        GoalTimer timer = cursorToTimer(cursor);
        cursor.close();
        return timer;
    }

    public List<GoalTimer> getAllTimers() {
        List<GoalTimer> timers = new ArrayList<GoalTimer>();
        Cursor cursor = database.query(GoalTimerDatabaseHelper.TABLE_GOALTIMERS,
                allColumns, null, null, null, null, null);

        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            GoalTimer timer = cursorToTimer(cursor);
            timers.add(timer);
            cursor.moveToNext();
        }
        cursor.close();
        return timers;
    }

    private GoalTimer cursorToTimer(Cursor cursor) {
        String username = cursor.getString(1);
        String slug = cursor.getString(2);
        // Username and slug go to the constructor. The other fields are assigned afterwards,
        // replacing whatever the constructor set.
        GoalTimer timer = new GoalTimer(username, slug);

        timer.mId = cursor.getLong(0);
        timer.mStartTime = cursor.getLong(3);
        timer.mCurrentTime = cursor.getLong(4);
        timer.mNotificationId = cursor.getInt(5);

        return timer;
    }
}
