/*
 * Stores and looks up per-app API authorizations in a local SQLite table owned by
 * AuthorizationsDatabaseHelper. A caller constructs the source, calls open() to get the writable
 * database, then uses createAuthorization or findAuthorization, and calls close() when done. Both
 * lookups turn rows into Authorization objects through cursorToAuthorization, which reads columns
 * by position. That method therefore depends on allColumns keeping the order it expects.
 */
package com.belvolix.belvolix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belvolix.belvolix.util.Authorization;

public class AuthorizationsDataSource {
    private static final String TAG = "AuthorizationsDataSource";
    private static final boolean LOCAL_LOGV = false;
    // Database fields
    private SQLiteDatabase database;
    private AuthorizationsDatabaseHelper dbHelper;
    /**
     * Order matters: cursorToAuthorization reads index 0 as the id through index 6 as the
     * timestamp, so any reordering here must be mirrored there.
     */
    private String[] allColumns = { AuthorizationsDatabaseHelper.COLUMN_ID,
            AuthorizationsDatabaseHelper.COLUMN_PACKAGE,
            AuthorizationsDatabaseHelper.COLUMN_APPNAME,
            AuthorizationsDatabaseHelper.COLUMN_USERNAME,
            AuthorizationsDatabaseHelper.COLUMN_SLUG,
            AuthorizationsDatabaseHelper.COLUMN_TOKEN,
            AuthorizationsDatabaseHelper.COLUMN_TIMESTAMP};

    public AuthorizationsDataSource(Context context) {
        dbHelper = new AuthorizationsDatabaseHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        // Closing the helper also closes the database it handed out, so the source must be opened
        // again before further use.
        dbHelper.close();
    }

    public Authorization createAuthorization(Authorization auth) {
        ContentValues values = new ContentValues();
        values.put(AuthorizationsDatabaseHelper.COLUMN_PACKAGE, auth.mPackageName);
        values.put(AuthorizationsDatabaseHelper.COLUMN_APPNAME, auth.mAppName);
        values.put(AuthorizationsDatabaseHelper.COLUMN_USERNAME, auth.mUsername);
        values.put(AuthorizationsDatabaseHelper.COLUMN_SLUG, auth.mGoalSlug);
        values.put(AuthorizationsDatabaseHelper.COLUMN_TOKEN, auth.mToken);
        values.put(AuthorizationsDatabaseHelper.COLUMN_TIMESTAMP, auth.mTimestamp);

        // The row is read back by its new row id so the returned Authorization carries the id
        // SQLite assigned. For example, an insert returning 7 yields a copy with mId 7, while the
        // passed object is left unchanged.
        long insertId = database.insert(AuthorizationsDatabaseHelper.TABLE_AUTHORIZATIONS, null, values);
        Cursor cursor = database.query(AuthorizationsDatabaseHelper.TABLE_AUTHORIZATIONS,
                allColumns, AuthorizationsDatabaseHelper.COLUMN_ID + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        Authorization newAuth = cursorToAuthorization(cursor);
        cursor.close();
        return newAuth;
    }

    public Authorization findAuthorization(String pack, String user, String slug) {
        // A null key returns null straight away rather than running a query.
        if (pack == null || user == null || slug == null) return null;
        Cursor cursor = database.query(AuthorizationsDatabaseHelper.TABLE_AUTHORIZATIONS,
                allColumns, AuthorizationsDatabaseHelper.COLUMN_PACKAGE + " = ? AND "
                        + AuthorizationsDatabaseHelper.COLUMN_USERNAME + " = ? AND "
                        + AuthorizationsDatabaseHelper.COLUMN_SLUG + " = ?",
                new String[] {pack, user, slug}, null, null, null);
        // The schema has no unique constraint on package, username and slug, so several rows may
        // match; only the first one the cursor yields is returned.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Authorization auth = cursorToAuthorization(cursor);
        cursor.close();
        return auth;
    }

    /**
     * Expects the cursor to be already positioned on a row and does not move it.
     */
    private Authorization cursorToAuthorization(Cursor cursor) {
        Authorization auth = new Authorization();
        auth.mId = cursor.getLong(0);
        auth.mPackageName = cursor.getString(1);
        auth.mAppName = cursor.getString(2);
        auth.mUsername = cursor.getString(3);
        auth.mGoalSlug = cursor.getString(4);
        auth.mToken = cursor.getString(5);
        auth.mTimestamp = cursor.getLong(6);
        return auth;
    }
}
