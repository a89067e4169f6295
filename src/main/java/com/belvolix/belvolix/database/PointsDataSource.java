package com.belvolix.belvolix.database;

import android.util.Log;

import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.util.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the datapoints of one goal where DataStore keeps them, the goal's points file
 * that DataStore.getDataPoints reads. Call open() before any other method; close() writes the
 * points back.
 */
public class PointsDataSource {
    private static final String TAG = "PointsDataSource";
    private String mUsername;
    private String mSlug;
    private JSONArray mPoints;

    public void open(String username, String slug) {
        mUsername = username;
        mSlug = slug;
        try {
            mPoints = DataStore.getDataPoints(username, slug);
        } catch (DataStore.DataException e) {
            // No points stored yet for this goal
            mPoints = new JSONArray();
        }
    }

    /**
     * Writes the points back, sorted by id when sort is true (the order fetchGoal stores).
     */
    public void close(boolean sort) {
        if (sort)
            Utilities.sortDataPoints(mPoints);
        try {
            DataStore.setDataPoints(mUsername, mSlug, mPoints.toString());
        } catch (DataStore.DataException e) {
            Log.w(TAG, "close: Could not write datapoints:" + e);
        }
    }

    // Add a new point, not yet known to the server.
    public void addPoint(JSONObject point) {
        mPoints.put(point);
    }

    // Store a point in place of the stored one with its id, or else with its request id.
    public void insertPoint(JSONObject point) throws DataStore.DataException {
        int i = findPoint(key(point, "id"));
        if (i < 0)
            i = findPoint(key(point, "requestid"));
        try {
            mPoints.put(i < 0 ? mPoints.length() : i, point);
        } catch (JSONException e) {
            Log.w(TAG, "insertPoint: JSONException:" + e);
            throw new DataStore.DataException(mUsername + "/" + mSlug);
        }
    }

    // Delete the point with the given id or request id.
    public void deletePoint(String id) throws DataStore.DataException {
        int i = findPoint(id);
        if (i >= 0)
            mPoints.remove(i);
    }

    private int findPoint(String id) throws DataStore.DataException {
        if (id.length() == 0)
            return -1;
        try {
            for (int i = 0; i < mPoints.length(); i++) {
                JSONObject p = mPoints.getJSONObject(i);
                if (id.equals(key(p, "id")) || id.equals(key(p, "requestid")))
                    return i;
            }
        } catch (JSONException e) {
            Log.w(TAG, "findPoint: JSONException:" + e);
            throw new DataStore.DataException(mUsername + "/" + mSlug);
        }
        return -1;
    }

    // A missing or null key reads as "" and matches nothing.
    private static String key(JSONObject point, String name) {
        return point.isNull(name) ? "" : point.optString(name);
    }
}
