/*
 * Defines the content URIs and MIME types for per-user point and goal data, and routes those URIs
 * through one shared static UriMatcher. POINTS_URI and GOALS_URI build paths of the form
 * authority/username/points or authority/username/goals. The matcher accepts any username segment
 * before those paths, with or without a trailing numeric id. The overridden provider methods are
 * all synchronized on the provider instance.
 */
package com.belvolix.belvolix;

import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class DataProvider extends ContentProvider {
    private static final String TAG = "DataProvider";
    private static final boolean LOCAL_LOGV = false;

    // Used for the UriMatcher
    private static final int POINTS = 10;
    private static final int POINT_ID = 20;
    private static final int GOALS = 30;
    private static final int GOAL_ID = 40;

    private static final String PTS_BASE_PATH = "points";
    public static final Uri POINTS_URI(String username) {
        return Uri.parse("content://" + AUTHORITY + "/" + username + "/" + PTS_BASE_PATH);
    }
    public static final String PTS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/points";
    public static final String PTS_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/point";

    private static final String GOALS_BASE_PATH = "goals";
    public static final Uri GOALS_URI(String username) {
        return Uri.parse("content://" + AUTHORITY + "/" + username + "/" + GOALS_BASE_PATH);
    }
    public static final String GOALS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/goals";
    public static final String GOALS_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/goal";

    public static final String AUTHORITY = "com.belvolix.belvolix.provider";

    /**
     * Unmatched URIs give NO_MATCH. The * matches exactly one segment (the username) and # matches
     * only a numeric segment. So .../u1/points/7 maps to POINT_ID, .../u1/goals maps to GOALS, and
     * .../u1/points/x matches nothing.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, "*/" + PTS_BASE_PATH, POINTS);
        sURIMatcher.addURI(AUTHORITY, "*/" + PTS_BASE_PATH + "/#", POINT_ID);
        sURIMatcher.addURI(AUTHORITY, "*/" + GOALS_BASE_PATH, GOALS);
        sURIMatcher.addURI(AUTHORITY, "*/" + GOALS_BASE_PATH + "/#", GOAL_ID);
    }

    AccountManager mAccountManager;

    @Override
    public synchronized boolean onCreate() {
        return false;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public synchronized String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    @Override
    public synchronized void shutdown() {
    }
}
