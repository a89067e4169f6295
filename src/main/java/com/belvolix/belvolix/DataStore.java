package com.belvolix.belvolix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.belvolix.belvolix.database.GoalsDataSource;
import com.belvolix.belvolix.database.PointsDataSource;
import com.belvolix.belvolix.util.DataPoint;
import com.belvolix.belvolix.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Class to provide long-term storage of user and goal information.
// This class provides a safe interface for working with the data
// files for the storage of goal and user info.  Note that the
// datastore serves as a cache for goal and user information that is
// retrieved from the server.  All data accessors and setters should
// be prepared for the data files to be missing and have sensible
// defaults that indicate new/different data is required.
//
public class DataStore {
    private static final String TAG = "DataStore";

    private static final boolean LOCAL_LOGV = false; // Local  verbose logging if true
    /**
     * The buffer size does not limit line length. readLine still returns a whole line longer than
     * 1024 characters.
     */
    private static final int READER_BUFSIZE = 1024;       // Buffer size when reading files
    /**
     * The trailing slash lets the filename helpers append names directly. For example, user "u1"
     * and goal "pushups" give <files>/belvolix/u1/pushups_graph.png.
     */
    private static final String DATADIR = "belvolix/";   // Directory in which all datahandler files are stored

    private static final ReentrantLock mLock = new ReentrantLock();

    public static void lock() {
        mLock.lock();
    }

    public static void unlock() {
        mLock.unlock();
    }

    private static final int DB_VERSION = 0;
    private static final String DATASTORE_DATA = "DataStoreData";
    private static final String DB_VERSION_PREF = "db_version";

    private static volatile DataStore mInstance = null;
    private static Context mContext;    // Application context
    private static String mBaseDir;     // Top-level directory for archive
    /**
     * Set only by the constructor on a version change. It stays true until resetUpgradeStatus is
     * called.
     */
    private static boolean mUpgraded;   // true iff this instantiation had an upgrade event
    private static GoalsDataSource mGoalsDb;

    // Public exception class for reporting file access issues
    public static class DataException extends Exception {
        private static final long serialVersionUID = 1L;
        private String mFilename;
        public DataException(String filename) {mFilename = filename;}
        /**
         * Only the filename is kept; the underlying cause is not carried.
         */
        public String toString() {return "Error accessing file " + mFilename;}
    }

    protected DataStore() {
        mContext = Belvolix.getAppContext();
        mBaseDir = mContext.getFilesDir().getAbsolutePath() + "/" + DATADIR;
        new File(mBaseDir).mkdirs();

        // There may have been a database upgrade.  Check the shared
        // preferences for the version number, and if it differs,
        // clear all local data as it is no longer valid.
        SharedPreferences preferences = Belvolix.getAppContext().getSharedPreferences(DATASTORE_DATA, Context.MODE_PRIVATE);
        // A missing preference reads as 0, which equals DB_VERSION, so a fresh install is not
        // wiped. Raising DB_VERSION makes the next start clear every user's cached files, goal
        // rows and preferences once.
        int version = preferences.getInt(DB_VERSION_PREF, 0);
        if (version != DB_VERSION) {
            Log.v(TAG, "Database version: " + version + ", required:" +
                    DB_VERSION);
            // This needs mBaseDir, set above, because listUserDirectories lists it. It runs before
            // mGoalsDb is assigned, so clearUser reaches the goals database only through static
            // GoalsDataSource calls.
            clearAllData();
            SharedPreferences.Editor editor = preferences.edit();
            // This clears every key in DataStoreData, including the per-goal "_stale" flags. Since
            // isGoalStale defaults to true, every goal reads as stale after an upgrade.
            editor.clear();
            editor.putInt(DB_VERSION_PREF, DB_VERSION);
            // commit() writes synchronously, so the new version is stored before the constructor
            // returns and the clear is not repeated on the next start.
            editor.commit();
            mUpgraded = true;
        }
        mGoalsDb = GoalsDataSource.getInstance();
    }

    public static boolean getUpgradeStatus() { return mUpgraded; }
    public static void resetUpgradeStatus() {mUpgraded = false;}

    public static DataStore getInstance() {
        if (mInstance == null) {
            lock();
            // Checked again under mLock so two threads that both saw null build only one instance.
            // mLock is a different lock from the DataStore.class monitor used by the other
            // methods.
            if (mInstance == null)
                mInstance = new DataStore();
            unlock();
        }

        return mInstance;
    }

    public static void handleDeletedAccounts() {
        // The static path helpers concatenate mBaseDir, which stays null until the constructor
        // runs. Without this call every path would begin with the text "null".
        getInstance(); // ensure datastore initialized with mBaseDir
        clearOldUsers();
    }

    // Filename and directory name generation
    private static final String activeFilename(String username) {
        return mBaseDir + username + "_active.json";
    }

    private static final String archivedFilename(String username) {
        return mBaseDir + username + "_archived.json";
    }

    private static final String userDirectory(String username) {
        return mBaseDir + username;
    }

    private static final String userFilename(String username) {
        return mBaseDir + username + "_info.json";
    }

    private static final String statsFilename(String username,
                                                     String goal_slug) {
        return mBaseDir + username + "/" + goal_slug + ".json";
    }

    private static final String pointsFilename(String username,
                                                      String goal_slug) {
        return mBaseDir + username + "/" + goal_slug + "_datapoints.json";
    }

    private static final String bufferFilename(String username,
                                                      String goal_slug) {
        return mBaseDir + username + "/" + goal_slug + "_newpoints.json";
    }

    public static final String thumbFilename(String username,
                                                    String goal_slug) {
        return mBaseDir + username + "/" + goal_slug + "_thumb.png";
    }

    public static final String graphFilename(String username,
                                                    String goal_slug) {
        return mBaseDir + username + "/" + goal_slug + "_graph.png";
    }

    // Return a list of the current user directories in local storage.
    private static String[] listUserDirectories() {
        synchronized(DataStore.class) {
            File f = new File(mBaseDir);
            File[] fList = f.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            });

            // Only directories count as users. A user whose _active, _archived or _info file
            // exists in mBaseDir without a matching directory is not returned. The setters call
            // mkdirs on the user directory for this reason.
            String[] users = new String[fList.length];
            for (int i = 0; i < fList.length; i++) {
                File file = fList[i];
                users[i] = file.getName();
            }

            return users;
        }
    }

    // Recursively delete a file or directory
    private static void deleteRecursive(File fileOrDirectory) {
        synchronized(DataStore.class) {
            if (fileOrDirectory.isDirectory()) {
                // Children go first because File.delete() does not remove a non-empty directory.
                // Reentering the class monitor during recursion is allowed.
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursive(child);
                }
            }
            fileOrDirectory.delete();
        }
    }

    // Delete all archived files for username
    private static void clearUser(String username) {
        synchronized(DataStore.class) {
            // Files are removed under the class monitor. The database delete and widget refresh
            // below run outside it, and the widget is refreshed last so it reads the cleared
            // state.
            new File(activeFilename(username)).delete();
            new File(archivedFilename(username)).delete();
            new File(userFilename(username)).delete();
            deleteRecursive(new File(userDirectory(username)));
        }
        
        // Remove goals from the goals database
        GoalsDataSource.openForWrite();
        GoalsDataSource.deleteGoals(username);
        GoalsDataSource.closeForWrite();
        SyncWorker.clearSyncDetails(username);

        // Update any associated widgets.
        UrgentWidget.updateWidget(Belvolix.getAppContext(), username);
    }

    // Delete all local data.
    private static void clearAllData() {
        Log.w(TAG, "clearAllData: Clearing all locally stored data!");
        // get list of all (local) users
        String[] users = listUserDirectories();

        for (String username : users)
            clearUser(username);
    }

    // Clear any data associated with users not currently registered as accounts on the device
    public static void clearOldUsers() {
        synchronized(DataStore.class) {
            String[] users = listUserDirectories(); // Enumerate locally stored users
            int num_users = users.length;

            Account[] userAccounts = AccountManager.get(Belvolix.getAppContext()).
                                     getAccountsByType("com.belvolix.belvolix");
            int num_accounts = userAccounts.length;
            
            for (int i = 0; i < num_users; i++) {
                boolean found = false;
                for (int j = 0; j < num_accounts; j++)
                    if (userAccounts[j].name.equals(users[i]))
                        found = true;
                if (!found)
                    clearUser(users[i]);
            }
        }
    }
    
    // Return true iff the goal has associated goal statistics data
    // stored locally.
    public static boolean goalExists(String goal_slug) {
        synchronized(DataStore.class) {
            String filename = mBaseDir + goal_slug + ".json";
            File file = new File(filename);
            return (file.exists());
        }
    }

    public static boolean goalExists(String username, String goal_slug) {
        synchronized(DataStore.class) {
            // This gives "user/slug.json" under mBaseDir, the same path statsFilename builds. The
            // one-argument form with a bare slug looks directly in mBaseDir.
            return goalExists(username + "/" + goal_slug);
        }
    }

    // Private routine to set the list of active or archived goals for a user
    private static void setGoals(String username, boolean historic,
                                 JSONArray goals) throws DataException {
        synchronized(DataStore.class) {
            String filename;
            File dir = new File(userDirectory(username));
            if (historic)
                filename = archivedFilename(username);
            else
                filename = activeFilename(username);

            File file = new File(filename);
            // The active and archived lists live in mBaseDir, not in this directory. Creating the
            // directory anyway is what makes the user visible to listUserDirectories and so to
            // clearOldUsers.
            dir.mkdirs();
            try {
                FileWriter writer = new FileWriter(file);
                // The readers take only the first line of each file, so every stored JSON value
                // must be written on a single line. FileWriter replaces any previous content.
                writer.write(goals.toString());
                writer.close();
            } catch (FileNotFoundException e) {
                throw new DataException(filename);
            } catch (IOException e) {
                Log.w(TAG, "setGoals: IOException:" + e.getMessage());
                throw new DataException(filename);
            }
        }
    }

    // Return an array of active or archived goals for the user
    public static JSONArray getGoals(String username, boolean historic)
            throws DataException {
        synchronized(DataStore.class) {
            String filename;

            if (historic)
                filename = archivedFilename(username);
            else
                filename = activeFilename(username);
            File file = new File(filename);
            try {
                FileReader fr = new FileReader(file);
                BufferedReader reader = new BufferedReader(fr, READER_BUFSIZE);
                String line = reader.readLine();
                reader.close();
                // An empty goals file yields an empty list, while a missing file throws.
                // getGoalStats, getUserInfo and the point readers treat an empty file as an error
                // instead.
                if (line != null)
                    return new JSONArray(line);
                else
                    return new JSONArray();

            } catch (FileNotFoundException e) {
                throw new DataException(filename);
            } catch (IOException e) {
                Log.w(TAG, "getGoals: IOException:" + e.getMessage());
                throw new DataException(filename);
            } catch (JSONException e) {
                Log.w(TAG, "getGoals: JSONException:" + e.getMessage());
                throw new DataException(filename);
            }
        }
    }

    // Record in the datastore that there is a new active goal
    public static void addGoal(String user, String goal) {
        synchronized(DataStore.class) {
            JSONArray goals = null;

            try {
                goals = getGoals(user, false); // Refresh goals list
            } catch (DataException e) {
                // No readable goal list yet, so create an empty one
                try {
                    goals = new JSONArray();
                    // goals is assigned before this write, so the point is still added below and
                    // the list written again even if this write fails.
                    setGoals(user, false, goals);
                } catch (DataException e1) {
                    Log.w(TAG, "addGoal: Cannot create active goal list file:" + e1);
                }
            }

            // Checking membership first keeps each slug at most once in the active list.
            if (!Utilities.findString(goals, goal))
                goals.put(goal);
            try {
                setGoals(user, false, goals);
            } catch (DataException e){} // we tried our best
        }
    }

    // Record in the datastore that there is no longer an active goal
    public static void removeGoal(String user, String goal) {
        synchronized(DataStore.class) {
            JSONArray goals = null;

            // Remove the goal from the active goals list
            try {
                goals = getGoals(user, false);
            } catch (DataException e) {
            }

            // When no readable list exists, nothing is written, so removing never creates a list
            // file.
            if (goals != null) {
                goals = Utilities.removeString(goals, goal);
                try {
                    setGoals(user, false, goals);
                } catch (DataException e) {
                }
            }
        }
    }

    // Utility routine to test if goal exists in a user's local
    // goals list
    public static boolean goalInList(String user, String goal) {
        synchronized(DataStore.class) {
            JSONArray goals = null;
            try {
                goals = getGoals(user, false);
            } catch (DataException e) {
            }

            // An unreadable or missing list counts as "not in list".
            if ((goals == null) || (!Utilities.findString(goals, goal)))
                return false;

            return true;
        }
    }

    // Routines for making and testing the staleness of a goal
    public static void makeGoalFresh(String user, String goal_slug) {
        synchronized(DataStore.class) {
            Context ctx = Belvolix.getAppContext();
            SharedPreferences settings = ctx.getSharedPreferences(DATASTORE_DATA,
                                                                 Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // commit() is synchronous, so isGoalStale sees the new value as soon as this returns.
            editor.putBoolean(user + "/" + goal_slug + "_stale", false);
            editor.commit();
        }
    }

    public static void makeGoalStale(String user, String goal_slug) {
        synchronized(DataStore.class) {
            Context ctx = Belvolix.getAppContext();
            SharedPreferences settings = ctx.getSharedPreferences(DATASTORE_DATA,
                                                                 Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(user + "/" + goal_slug + "_stale", true);
            editor.commit();
        }
    }

    public static boolean isGoalStale(String user, String goal_slug) {
        synchronized(DataStore.class) {
            Context ctx = Belvolix.getAppContext();
            SharedPreferences settings = ctx.getSharedPreferences(DATASTORE_DATA,
                                                                 Context.MODE_PRIVATE);
            // A goal that was never marked reads as stale (default true). The key has the form
            // "user/slug_stale", for example "u1/pushups_stale".
            return settings.getBoolean(user + "/" + goal_slug + "_stale", true);
        }
    }

    // Compare updated_at and graph url of the refreshed goal statistics
    // with the existing stored properties; if no stats are stored yet,
    // store the refreshed ones.  Return true if the images need an update.
    public static boolean compareGoalStats(String username, String goal_slug,
                                           JSONObject refreshedStats) {
        synchronized(DataStore.class) {
            // File objects for local storage
            File dir = new File(userDirectory(username));
            File thumb = new File(thumbFilename(username,
                                                      goal_slug));
            File graph = new File(graphFilename(username,
                                                      goal_slug));
            File datapoints = new File(pointsFilename(username,
                                                             goal_slug));
            // Strings for remote storage
            String new_updated_at;
            String new_graph_url;
            String cur_updated_at;
            String cur_graph_url;

            dir.mkdirs();

            // Fetch the old stats.
            try {
                JSONObject currentStats = getGoalStats(username, goal_slug);
                cur_updated_at = currentStats.getString("updated_at");
                new_updated_at = refreshedStats.getString("updated_at");
                cur_graph_url = currentStats.getString("graph_url");
                new_graph_url = refreshedStats.getString("graph_url");
            } catch (JSONException e) {
                // A stored or refreshed stats object without updated_at or graph_url forces an
                // image update. In this case the refreshed stats are not written and the cached
                // images are kept.
                return true;
            } catch (DataException e) {
                // With no readable stats on disk, any cached images cannot be matched to a
                // version, so they are deleted and the refreshed stats become the stored copy.
                thumb.delete();
                graph.delete();

                // Store the refreshed goal stats
                try {
                    setGoalStats(username, goal_slug, refreshedStats);
                } catch (DataException f) {
                    Log.w(TAG, "compareGoalStats: Failed to write new stats for " +
                            username + "/" + goal_slug + ":" + f);
                }
                return true;
            }

            // Check if the updated_at or graph_url fields have
            // changed.
            if (!cur_updated_at.equals(new_updated_at)
                || !cur_graph_url.equals(new_graph_url)
                || !thumb.exists() || !graph.exists()) {
                return true;
            }

            // Check if we have any datapoints
            if (!datapoints.exists()) {
                return true;
            }

            // Everything looks OK, stats didn't need updating.
            return false;
        }
    }

    // Set the goal statistics information for username/goal_slug;
    // this method throws only if there was an error with the local
    // file storage.
    public static void setGoalStats(String username, String goal_slug,
                                    JSONObject info) throws DataException {
        // Insert goal into the goals database
        GoalsDataSource.openForWrite();
        GoalsDataSource.createGoal(username, goal_slug, info);
        GoalsDataSource.closeForWrite();

        synchronized(DataStore.class) {
            File dir = new File(userDirectory(username));
            String filename = statsFilename(username, goal_slug);

            dir.mkdirs();
            try {
                FileWriter writer = new FileWriter(filename);
                writer.write(info.toString());
                writer.close();
            } catch (IOException e) {
                Log.w(TAG, "setGoalStats: IOException:" + e.getMessage());
                throw new DataException(filename);
            }
        }
    }

    // Return the goal statistics information for username/goal_slug;
    // this method throws a DataException if
    //
    // a) There's a filesystem problem (e.g. no such file or directory).
    // b) There's invalid JSON (parsing failure).
    //
    public static JSONObject getGoalStats(String username, String goal_slug)
            throws DataException {
        synchronized(DataStore.class) {
            String filename = statsFilename(username, goal_slug);
            File file = new File(filename);

            try {
                FileReader fr = new FileReader(file);
                BufferedReader reader = new BufferedReader(fr, READER_BUFSIZE);
                String line = reader.readLine();
                reader.close();
                if (line != null)
                    return new JSONObject(line);
                else
                    throw new DataException(filename);
            }
            catch (FileNotFoundException e) {
                throw new DataException(filename);
            } catch (IOException e) {
                Log.w(TAG, "getGoalStats: IOException:" + e);
                throw new DataException(filename);
            } catch (JSONException e) {
                Log.w(TAG, "getGoalStats: JSONException:" + e);
                throw new DataException(filename);
            }
        }
    }

    // User-specific information is kept in its own store guarded by
    // a separate lock so that concurrent updates of it are serialized.
    private static final ReentrantLock userLock = new ReentrantLock();

    /**
     * Guarded by userLock rather than the class monitor, so user info access does not wait on goal
     * or point operations.
     */
    public static void setUserInfo(String username, JSONObject info) throws DataException {
        userLock.lock();
        try {
            File dir = new File(userDirectory(username));
            String filename = userFilename(username);
            // The info file sits in mBaseDir, but the directory is created so the user is listed
            // by listUserDirectories.
            dir.mkdirs();

            try {
                FileWriter writer = new FileWriter(filename);
                writer.write(info.toString());
                writer.close();
            } catch (IOException e) {
                Log.w(TAG, "setUserInfo: IOException:" + e.getMessage());
                throw new DataException(filename);
            }
        } finally {
            userLock.unlock();
        }
    }

    // Return the cached user information or throw a DataException
    // if the data is unavailable.
    public static JSONObject getUserInfo(String username) throws DataException {
        userLock.lock();
        try {
            String filename = userFilename(username);
            File file = new File(filename);

            try {
                FileReader fr = new FileReader(file);
                BufferedReader reader = new BufferedReader(fr, READER_BUFSIZE);
                String line = reader.readLine();
                reader.close();
                if (line != null)
                    return new JSONObject(line);
                else
                    throw new DataException(filename);
            }
            catch (FileNotFoundException e) {
                throw new DataException(filename);
            } catch (IOException e) {
                Log.w(TAG, "getUserInfo: IOException:" + e);
                throw new DataException(filename);
            } catch (JSONException e) {
                Log.w(TAG, "getUserInfo: JSONException:" + e);
                throw new DataException(filename);
            }
        } finally {
            userLock.unlock();
        }
    }

    // Methods for interacting with user goal data points
    public static void setDataPoints(String username,
                                     String goalname,
                                     String points) throws DataException {
        synchronized(DataStore.class) {
            File dir = new File(userDirectory(username));
            String filename = pointsFilename(username, goalname);

            dir.mkdirs();
            // A null points value deletes the stored file, after which getDataPoints throws and
            // compareGoalStats reports an update.
            if (points == null) {
                // If no points were provided, remove the points file.
                // (doesn't guarantee that there were ever points)
                (new File(filename)).delete();
                return;
            }

            try {
                FileWriter writer = new FileWriter(filename);
                // The string is stored unchanged without JSON validation. getDataPoints parses
                // only its first line.
                writer.write(points);
                writer.close();
            } catch (IOException e) {
                Log.w(TAG, "setDataPoints: IOException:" + e.getMessage());
                throw new DataException(filename);
            }
        }
    }

    // Return the stored datapoints for the given goal, or throw a
    // DataException if none are stored or they cannot be read.
    public static JSONArray getDataPoints(String username,
                                          String goal_slug) throws DataException {
        synchronized(DataStore.class) {
            String filename = pointsFilename(username, goal_slug);
            File file = new File(filename);

            try {
                FileReader fr = new FileReader(file);
                BufferedReader reader = new BufferedReader(fr, READER_BUFSIZE);
                String line = reader.readLine();
                reader.close();
                // Both an empty file and a missing file throw, so callers cannot tell "no points"
                // from "unreadable".
                if ((line != null) && (line.length() != 0)) {
                    return new JSONArray(line);
                }
                else {
                    Log.w(TAG, "getBufferedPoints: Empty or null JSON string!");
                    throw new DataException(filename);
                }
            }
            catch (FileNotFoundException e) {
                throw new DataException(filename);
            } catch (IOException e) {
                Log.w(TAG, "getDataPoints: IOException:" + e);
                throw new DataException(filename);
            } catch (JSONException e) {
                Log.w(TAG, "getDataPoints: JSONException:" + e);
                throw new DataException(filename);
            }
        }
    }

    // Return an array of the currently buffered or unsynced data
    // points for username, goalname
    public static JSONArray getBufferedPoints(String username,
                                              String goalname) throws DataException {
        synchronized(DataStore.class) {
            String filename = bufferFilename(username, goalname);
            File file = new File(filename);

            try {
                FileReader fr = new FileReader(file);
                BufferedReader reader = new BufferedReader(fr, READER_BUFSIZE);
                String line = reader.readLine();
                reader.close();

                if ((line != null) && (line.length() != 0)) {
                    return new JSONArray(line);
                }
                else {
                    Log.w(TAG, "getBufferedPoints: Empty or null JSON string!");
                    throw new DataException(filename);
                }
            }
            catch (FileNotFoundException e) {
                throw new DataException(filename);
            } catch (IOException e) {
                Log.w(TAG, "getBufferedPoints: IOException:" + e);
                throw new DataException(filename);
            } catch (JSONException e) {
                Log.w(TAG, "getBufferedPoints: JSONException:" + e);
                throw new DataException(filename);
            }
        }
    }

    // Remove all buffered or unsynced data points from the store for
    // given goal.
    public static void clearBufferedPoints(String username, String goalname) {
        synchronized(DataStore.class) {
            String filename = bufferFilename(username, goalname);
            File file = new File(filename);
            file.delete();
        }
    }

    // Write JSONArrays points out as the new buffered points
    // buffer.
    private static boolean setBufferedPoints(String username, String goalname,
                                             JSONArray points) {
        synchronized(DataStore.class) {
            File dir = new File(userDirectory(username));
            String filename = bufferFilename(username, goalname);

            dir.mkdirs();
            try {
                // Write out the new points file
                FileWriter writer = new FileWriter(filename, false);
                writer.write(points.toString() + "\n");
                writer.close();
                return true;
            } catch (IOException e) {
                Log.w(TAG, "clearBufferedPoints: IOException:" + e.getMessage());
                return false;
            }
        }
    }

    // Buffer a datapoint submission.  The point is also recorded in
    // the points database.  Buffered points are stored as an array in
    // local storage; every time bufferPoint is called, the entire
    // point array is read and re-written to storage.
    public static boolean bufferPoint(DataPoint point) {
        synchronized(DataStore.class) {
            // Write out the point in the points array
            try {
                PointsDataSource pointsDB = new PointsDataSource();
                pointsDB.open(point.mUsername, point.mGoalname);
                // "del" and "upd" both go through insertPoint. Any other state skips the database
                // and is only buffered.
                if ("add".equals(point.mState)) {
                    pointsDB.addPoint(point.toJSON());
                } else if ("del".equals(point.mState)) {
                    pointsDB.insertPoint(point.toJSON());
                } else if ("upd".equals(point.mState)) {
                    pointsDB.insertPoint(point.toJSON());
                }
                pointsDB.close(true);
            } catch (DataException e) {
                Log.w(TAG, "bufferPoint: Could not add datapoint to the data store.");
            }

            // Add the point to the points array and commit changes
            JSONArray points = null;
            try {
                points = getBufferedPoints(point.mUsername, point.mGoalname);
            } catch (DataException e) {
                // We get to initialize the data file
            }
            // A missing or unparseable buffer is replaced by a fresh array, so any entries in an
            // unreadable file are lost. The read, append and write all happen under one monitor,
            // so concurrent calls do not drop points.
            if (points == null)
                // Errors will be reported by setBufferedPoints
                points = new JSONArray();
            points.put(point.toJSON());

            return setBufferedPoints(point.mUsername, point.mGoalname, points);
        }
    }

    // Remove a point from the buffered points array, used after a
    // successful upload of the point to the server.
    public static boolean unbufferPoint(String username, String goalname,
                                        JSONObject point) {
        synchronized(DataStore.class) {
            JSONArray points;
            JSONArray newPoints = new JSONArray();
            try {
                points = getBufferedPoints(username, goalname);
            } catch (DataException e) {
                return false;
            }

            for (int i = 0; i < points.length(); i++) {
                try {
                    JSONObject p = points.getJSONObject(i);

                    // If the points are the same, then don't include
                    // it in the new points array.
                    if ((point.getString("requestid").equals(p.getString("requestid"))) &&
                            (point.getLong("timestamp") == p.getLong("timestamp")) &&
                            (point.getDouble("value") == p.getDouble("value")) &&
                            (point.getString("comment").equals(p.getString("comment")))) {
                    // Matching point is dropped
                    } else {
                        newPoints.put(p);
                    }
                } catch (JSONException e) {
                }
            }

            return setBufferedPoints(username, goalname, newPoints);
        }
    }

    // Update a point currently in the buffer to mark it as having
    // successfully been sent to the server at least once; update it
    // with the id of the point created on the server.
    public static void updateBufferedPoint(String username, String goalname,
                                           String oldPointId, JSONObject newPoint) {
        synchronized(DataStore.class) {
            JSONArray points;

            try {
                points = getBufferedPoints(username, goalname);
            } catch (DataException e) {
                return;
            }
            JSONArray newPoints = new JSONArray();

            for (int i = 0; i < points.length(); i++) {
                try {
                    JSONObject p = points.getJSONObject(i);
                    // Entries match on requestid alone. Nothing changes unless newPoint has an
                    // "id". Matched entries take state "cnf", and take daystamp only when newPoint
                    // supplies one. An entry that throws is left out of the rewritten buffer.
                    if (newPoint.getString("requestid").equals(p.getString("requestid")) &&
                            newPoint.has("id")) {
                        p.put("id", newPoint.get("id"));
                        p.put("state", "cnf");
                        if (newPoint.has("daystamp"))
                            p.put("daystamp", newPoint.get("daystamp"));
                    }
                    newPoints.put(p);
                } catch (JSONException e) {
                }
            }

            setBufferedPoints(username, goalname, newPoints);
        }
    }

    private static void deleteImage(String filename) {
        synchronized(DataStore.class) {
            File file = new File(filename);
            file.delete();
        }
    }

    private static void writeImage(String filename, byte[] blob) throws DataException {
        synchronized(DataStore.class) {
            try {
                // No directory is created here. If the user directory does not exist, the stream
                // cannot open and this throws DataException. An existing image is overwritten.
                FileOutputStream fos = new FileOutputStream(filename);
                fos.write(blob);
                fos.close();
            } catch (FileNotFoundException e) {
                throw new DataException(filename);
            } catch (IOException e) {
                Log.w(TAG, "writeImage: IOException:" + e);
                throw new DataException(filename);
            }
        }
    }

    private static Bitmap readImage(String filename) throws DataException {
        synchronized(DataStore.class) {
            // decodeFile returns null for a missing or undecodable file, so readers get null
            // rather than an exception.
            return BitmapFactory.decodeFile(filename);
        }
    }

    // Fetch the goal thumbnail bitmap data, or null if it cannot be
    // decoded.
    public static Bitmap getThumb(String username, String goalname) throws DataException {
        synchronized(DataStore.class) { // Shouldn't be a need for a lock
            String filename = thumbFilename(username, goalname);
            return readImage(filename);
        }
    }

    // Write the goal thumbnail (in PNG format) out to the data store.
    public static void setThumb(String username, String goalname, byte[] thumbBlob) throws DataException {
        synchronized(DataStore.class) {
            // A null blob deletes the cached thumbnail. compareGoalStats then reports that the
            // images need an update.
            if (thumbBlob != null)
                writeImage(thumbFilename(username, goalname), thumbBlob);
            else
                deleteImage(thumbFilename(username, goalname));
        }
    }

    // Fetch the goal graph bitmap data.
    public static Bitmap getGraph(String username, String goal_slug) throws DataException {
        synchronized(DataStore.class) { // Shouldn't be a need for a lock
            String filename = graphFilename(username, goal_slug);
            return readImage(filename);
        }
    }

    // Write the goal graph (in PNG format) out to the data store.
    public static void setGraph(String username, String goal_slug, byte[] graphBlob) throws DataException {
        synchronized(DataStore.class) {
            // A null blob deletes the cached graph, which likewise makes compareGoalStats return
            // true.
            if (graphBlob != null)
                writeImage(graphFilename(username, goal_slug), graphBlob);
            else
                deleteImage(graphFilename(username, goal_slug));
        }
    }
}
