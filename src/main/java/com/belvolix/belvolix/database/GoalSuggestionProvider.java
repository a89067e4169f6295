/*
 * Serves goal search suggestions as a content provider, matching the typed query against an
 * in-memory list of goal strings. The list is loaded lazily on the first query. It is reloaded
 * whenever the app's sync-completed broadcast arrives, through a receiver registered in onCreate
 * and unregistered in shutdown. query takes the slug from each stored entry and returns a
 * MatrixCursor of the slugs containing every word of the query. Insert, delete and update do
 * nothing, and every overridden method except getType is synchronized on the provider.
 */
package com.belvolix.belvolix.database;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.belvolix.belvolix.util.Utilities;

import java.util.ArrayList;

public class GoalSuggestionProvider extends ContentProvider {
    private static final String TAG = "GoalSuggestionProvider";
    private static final boolean LOCAL_LOGV = false;

    // Authority is used to query content provider
    public static final String AUTHORITY = "com.belvolix.belvolix.database.GoalSuggestionProvider";

    private static final String GOALS_BASE_PATH = "goals";

    private static final int GOALS = 30;
    private static final int SUGGESTIONS = GOALS+10;

    /**
     * Column layout of each suggestion row: a numeric id, the displayed text and the query text.
     * createRow fills the last two with the same slug.
     */
    private static final String[] COLUMNS = new String[] {
            BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_QUERY
    };

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, GOALS_BASE_PATH, GOALS);
        // to get suggestions...
        sURIMatcher.addURI(AUTHORITY,
                SearchManager.SUGGEST_URI_PATH_QUERY, SUGGESTIONS);
    }

    /**
     * Reloads the whole goal list on each sync-completed broadcast, whatever user or goal the
     * extras name.
     */
    private BroadcastReceiver syncReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.belvolix.belvolix.SYNC_COMPLETED_EVENT")) {
                Bundle extras = intent.getExtras();
                String username = extras.getString("user");
                String slug = extras.getString("goal");

                updateGoalList();
            }
        }
    };

    /**
     * Shared between the receiver and query. It stays null until the first load.
     */
    ArrayList<String> mAllGoals = null;

    private void updateGoalList(){
        mAllGoals = Utilities.getAllActiveGoalURLs(true);
    }

    @Override
    public synchronized boolean onCreate() {
        IntentFilter ifilter = new IntentFilter("com.belvolix.belvolix.SYNC_COMPLETED_EVENT");

        // Not exported, so broadcasts from other apps do not reach the receiver.
        int receiverFlags = ContextCompat.RECEIVER_NOT_EXPORTED;
        ContextCompat.registerReceiver(getContext(), syncReceiver, ifilter, receiverFlags);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sURIMatcher.match(uri)) {
            case GOALS:
                return "goals";
            case SUGGESTIONS:
                return "suggestions";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public synchronized void shutdown() {
        try {
            getContext().unregisterReceiver(syncReceiver);
        } catch (IllegalArgumentException ille) {
            Log.w(TAG, "Receiver not registered.");
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    private Object[] createRow(Integer id, String goal) {
        return new Object[]{id, goal, goal};
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The last path segment carries the typed text, and it is lowercased before being split
        // into words.
        String key = uri.getLastPathSegment().toLowerCase();
        MatrixCursor cursor = new MatrixCursor(COLUMNS);

        int i = 0;
        if(mAllGoals == null){
            updateGoalList();
        }
        // Every whitespace-separated word must appear in the slug. For example, "run daily"
        // accepts "alice/dailyrun" with slug "dailyrun". An empty query gives the single word "",
        // which every slug contains, so all goals are returned.
        String[] components = key.split("\\s+");
        for (String url : mAllGoals){
            String[] splitGoalLinks = url.split("/");
            String testKey = "";
            // Entries with more than one "/", such as "a/b/c", are skipped. Otherwise the slug is
            // the whole entry, or the part after the "/".
            if (splitGoalLinks.length > 2 || splitGoalLinks.length < 1){ //odd case
                continue;
            } else if (splitGoalLinks.length == 1){ //just the slug
                testKey = splitGoalLinks[0];
            } else if (splitGoalLinks.length == 2) { //user/slug
                testKey = splitGoalLinks[1];
            }
            boolean accept = true;
            for (String component : components){
                if(!testKey.contains(component)){
                    accept = false;
                    break;
                }
            }
            if(accept) {
                // Row ids count only accepted rows from 0; they are not positions in mAllGoals.
                Object[] row = createRow(i, testKey);
                cursor.addRow(row);
                i++;
            }
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
