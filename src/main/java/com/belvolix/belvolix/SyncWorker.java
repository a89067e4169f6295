/*
 * Runs Belvolix syncs as WorkManager jobs and keeps per-user sync bookkeeping in the "SyncDetails"
 * preferences. doWork reads the job's input data and either loops over every account of the app's
 * type (periodic job) or syncs one user or goal through doSync. doSync gets an auth token,
 * broadcasts a start event, flushes buffered points or fetches data, then broadcasts completion.
 * The static helpers read and write "_lastupdate", "_lasttimestamp" and "_syncerror" keys, and
 * enqueue one-time or periodic jobs whose tags are later queried by isSyncing.
 */
package com.belvolix.belvolix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belvolix.belvolix.client.BelvolixAPI;
import com.belvolix.belvolix.client.NetworkUtilities;
import com.belvolix.belvolix.util.Utilities;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.http.ParseException;
import org.apache.http.auth.AuthenticationException;
import org.json.JSONArray;
import org.json.JSONException;

public class SyncWorker extends Worker {

	private static final String TAG = "SyncWorker";
	private static final boolean LOCAL_LOGV = false;

    /**
     * Input-data keys shared by the enqueuing helpers below and doWork; the origin values are
     * passed on unchanged into the start broadcast and into the fetch and completion calls.
     */
    public static final String KEY_PERIODIC_SYNC = "periodicsync";
    public static final String KEY_SYNC_ORIGIN = "origin";
    public static final String KEY_SYNC_FORCEFETCH = "forcefetch";

    public static final String ORIGIN_PUSH = "push";
    public static final String ORIGIN_MANUAL_ALL = "mall";
    public static final String ORIGIN_TIMED = "timed";

    /**
     * Action names for the broadcasts doSync sends; doSync sends the started event itself and
     * passes completion to NetworkUtilities.broadcastSyncCompletion.
     */
    public static final String SYNC_STARTED_EVENT = "com.belvolix.belvolix.SYNC_STARTED_EVENT";
    public static final String SYNC_COMPLETED_EVENT = "com.belvolix.belvolix.SYNC_COMPLETED_EVENT";

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    /**
     * Shows a toast only when the "toastSyncsPref" setting is on; otherwise it does nothing.
     * doWork runs on a WorkManager background thread, so the toast is posted to the main looper
     * rather than shown directly.
     */
    private void logAndMaybeToast(String contents) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Belvolix.getAppContext());
        if (prefs != null && prefs.getBoolean("toastSyncsPref", false)) {
            final String text = contents;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Toasting: " + text);
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        Log.d(TAG, "Syncworker was stopped");
    }

    private void logSyncDetailsDiagnostics(SharedPreferences.Editor editor, String key, String jsonValue) {
        logSyncDetailsDiagnostics(editor, key, jsonValue, null);
    }

    /**
     * Wraps a single key/value pair in a map so that every overload ends in the map-based writer
     * below.
     */
    private void logSyncDetailsDiagnostics(SharedPreferences.Editor editor, String key, String jsonValue, String clientId) {
        Map<String, String> keyValueMap = new HashMap<>();
        keyValueMap.put(key, jsonValue);
        logSyncDetailsDiagnostics(editor, keyValueMap, clientId);
    }

    private void logSyncDetailsDiagnostics(SharedPreferences.Editor editor, Map<String, String> keyValueMap) {
        logSyncDetailsDiagnostics(editor, keyValueMap, null);
    }

		/**
		 * A null editor means a fresh editor on the "SyncDetails" file; every value is stored as a
		 * string, and apply() writes in the background, so the call never blocks the worker.
		 */
		private void logSyncDetailsDiagnostics(SharedPreferences.Editor editor, Map<String, String> keyValueMap, String clientId) {
      if (editor == null) editor = getApplicationContext().getSharedPreferences("SyncDetails", Context.MODE_PRIVATE).edit();
		  for (Map.Entry<String, String> entry : keyValueMap.entrySet()) {
        editor.putString(entry.getKey(), entry.getValue());
      }
      editor.apply();
		}


    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "doWork()");
		logSyncDetailsDiagnostics(null, "SYNC_DETAILS_LAST_DOWORK_TIMESTAMP", Utilities.nowString());
        final String user = getInputData().getString("user");
        final String goal = getInputData().getString("goal");
        final boolean forceRefetch = getInputData().getBoolean(KEY_SYNC_FORCEFETCH, false);
        final String origin = getInputData().getString(KEY_SYNC_ORIGIN);
        final boolean isPeriodicSync = getInputData().getBoolean(KEY_PERIODIC_SYNC, false);
        final String reason = getInputData().getString("reason");

		Log.d(TAG, "dowork(): username: " + user + "; goalname: " + goal + "; refetch: " + forceRefetch + "; origin: " + origin + "; isPeriodicSync: " + isPeriodicSync + "; reason: " + reason);

		Worker.Result rslt;
		// Periodic jobs carry only KEY_PERIODIC_SYNC (see updatePeriodicSync), so they must be
		// checked before the null-user test, or they would always fail.
		if (isPeriodicSync) {
		  logAndMaybeToast("Starting periodic Belvolix sync for all users and all goals");
			rslt = doPeriodicSync();
		} else if (user == null) {
		  Log.e(TAG, "null username, failing.");
			logSyncDetailsDiagnostics(null, "SYNC_DETAILS_LAST_DOWORK_NO_USERNAME_FAILURE_TIMESTAMP", Utilities.nowString());
			rslt = Worker.Result.failure();
		} else {
      String logmessage = "Starting Belvolix sync for user " + user;
      if (goal != null) logmessage += "'s goal " + goal;
      if (reason != null) logmessage += ": " + reason;
      logAndMaybeToast(logmessage);
			// An AuthenticationException escaping doSync is not turned into a failure result; it
			// is rethrown unchecked after its timestamp is recorded, so the outcome is left to
			// WorkManager.
			try {
				rslt = doSync(user, goal, forceRefetch, origin, true);
			} catch (AuthenticationException e) {
				logSyncDetailsDiagnostics(null, "SYNC_DETAILS_LAST_SYNC_DOWORK_AUTH_FAILURE_TIMESTAMP", Utilities.nowString());
				throw new RuntimeException(e);
			}
		}
    // Any result other than Success, including retry, is logged and toasted as a failure.
    if (rslt instanceof Result.Success) {
      logAndMaybeToast("Belvolix sync completed!");
			logSyncDetailsDiagnostics(null, "SYNC_DETAILS_LAST_SYNC_DOWORK_SUCCESS_TIMESTAMP", Utilities.nowString());
    } else {
		  logAndMaybeToast("Belvolix sync failed!");
			logSyncDetailsDiagnostics(null, "SYNC_DETAILS_LAST_SYNC_DOWORK_FAILURE_TIMESTAMP", Utilities.nowString());
    }
    return rslt;
    }

	@NonNull
	private Worker.Result doPeriodicSync() {
		logSyncDetailsDiagnostics(null, "SYNC_DETAILS_LAST_PERIODIC_SYNC_DOWORK_TIMESTAMP", Utilities.nowString());
    AccountManager am = AccountManager.get(Belvolix.getAppContext());
    Account[] accounts = am.getAccountsByType("com.belvolix.belvolix");

    List<Worker.Result> results = new ArrayList<>();
    Log.d(TAG, "doPeriodicSync()");
    // The first AuthenticationException aborts the loop, so later accounts are not synced in this
    // run.
    try {
        for (Account account : accounts) {
            results.add(doSync(account.name, null, false, ORIGIN_TIMED, true));
        }
    } catch (AuthenticationException e) {
        Log.e(TAG, "doPeriodicSync, auth exception: " + e.getMessage());
				logSyncDetailsDiagnostics(null, "SYNC_DETAILS_LAST_SYNC_DOWORK_AUTH_FAILURE_TIMESTAMP", Utilities.nowString());
        return Result.failure();
    }

    boolean allSuccess = true;
    for (Result result : results) {
			if (!(result instanceof Result.Success)) {
			  allSuccess = false;
			  break;
      }
    }

    // Success and failure times are stored as epoch milliseconds in separate keys, so each key
    // keeps its last value while the other one changes.
    SharedPreferences prefs = getApplicationContext().getSharedPreferences("SyncDetails", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    if (allSuccess) {
      editor.putLong("last_periodic_sync_success_key", System.currentTimeMillis());
      editor.apply();
			logSyncDetailsDiagnostics(null, "SYNC_DETAILS_LAST_PERIODIC_SYNC_DOWORK_ONLY_SUCCESS_TIMESTAMP", Utilities.nowString());
      return Result.success();
    } else {
      editor.putLong("last_periodic_sync_failure_key", System.currentTimeMillis());
      editor.apply();
			logSyncDetailsDiagnostics(null, "SYNC_DETAILS_LAST_PERIODIC_SYNC_DOWORK_FAILURE_TIMESTAMP", Utilities.nowString());
      return Result.failure();
    }
	}

	/**
	 * Syncs one user, or one goal when goalname is non-null, and sets the user's sync-error flag
	 * as it goes. Missing account, token errors and a goal no longer in the stored list return
	 * failure. Exceptions caught around the flush and fetch set the error flag but still reach the
	 * completion broadcast and return success. AuthenticationException is only declared here;
	 * inside the sync block it is caught below.
	 */
	public Result doSync(String username, String goalname, boolean forcefetch,
								String origin, boolean manualSync)
		throws AuthenticationException {
		Log.i(TAG, "doSync sync for user: " + username + ", goal:" + goalname + ", refetch: " + forcefetch + ", origin:" + origin + ", manual:" + manualSync);

		// Sync with Belvolix
		Account account = Utilities.getAccount(username);
		if (account == null) {
			Log.e(TAG, "doSync, null account failure");
			setSyncError(username, true);
			return Result.failure();
		}

		String authToken;
		try {
			authToken = Utilities.tryGetAuthToken(account);
		} catch (AuthenticatorException | IOException e) {
			Log.e(TAG, "authenticator exception when trying to get auth token: " + e.getMessage());
			setSyncError(username, true);
			return Result.failure();
		}
		// A null token is treated like a token exception: error flag set, failure returned, and no
		// start broadcast is sent.
		if (authToken == null) {
			Log.w(TAG, "doSync setting sync failure");
			setSyncError(username, true);
			Log.e(TAG, "Unable to get auth token from Android for " + username + "/" + goalname);
            return Result.failure();
		}

		Bundle extras = new Bundle();
		extras.putString("user", username);
		extras.putString("goal", goalname);
		extras.putString("origin", origin);

		Intent intent = new Intent(SYNC_STARTED_EVENT);
		// The data URI names user and goal; when goalname is null, string concatenation makes the
		// path segment the text "null". setPackage keeps the broadcast inside this app.
		intent.setData(Uri.parse("belvolix://" + username + "/" + goalname));
		intent.putExtras(extras);
		intent.setPackage(Belvolix.getAppContext().getPackageName());
		Belvolix.getAppContext().sendBroadcast(intent);

		// The error flag is cleared before the work starts and set again by any failure below, so
		// after the call it reflects only this attempt.
		setSyncError(username, false);
		UrgentWidget.setSyncUser(Belvolix.getAppContext(), username);

		try {
			// Always try to flush new points first.
			if (goalname == null) {
				// Whole-user sync: goals are fetched unless the flush returned true and
				// GlobalData.hasGooglePlay is set. The user-wide last-update string is stamped
				// whether or not a fetch ran.
				if (!BelvolixAPI.flushNewPoints(username) || !GlobalData.hasGooglePlay) {
					NetworkUtilities.tryFetchGoals(account, authToken, forcefetch, origin);
				}
				setLastUpdateString(username);
			} else {
				// Check whether the goal is still being used (otherwise don't sync it).
				try {
					// Linear scan of the stored goal names; an entry that cannot be read is logged
					// and skipped, and a null goal list counts as "not in use".
					boolean goalInUse = false;
					JSONArray goals = DataStore.getGoals(username, false);
					if (goals != null) {
						for (int i = 0; i < goals.length(); i++) {
							try {
								String goal = goals.getString(i);
								if (goal != null && goal.equals(goalname)) {
									goalInUse = true;
									break;
								}
							} catch (JSONException ex) {
								Belvolix.logNonFatalException(ex);
							}
						}
					}
					// A stale goal still gets the widget reset and the completion broadcast, so
					// listeners waiting on this goal are released, but the job reports failure.
					if (!goalInUse) {
						Log.e(TAG, "doSync: Skipping sync for possibly stale goal " + username + "/" + goalname);
						UrgentWidget.setSyncUser(Belvolix.getAppContext(), null);
						NetworkUtilities.broadcastSyncCompletion(username, goalname, origin);
						return Result.failure();
					}
				} catch (DataStore.DataException ex) {
					// Ignore for now, try to sync anyway.
					Belvolix.logNonFatalException(ex);
				}
				DataStore.isGoalStale(username, goalname);

				// Same rule as the whole-user path: a single goal is fetched unless its point
				// buffer flushed and Google Play is available.
				if (BelvolixAPI.flushPointBuffer(username, goalname) && GlobalData.hasGooglePlay) {
					// Points were flushed; no fetch here.
				} else {
					NetworkUtilities.tryFetchGoal(account, goalname, authToken, forcefetch, origin);
				}
			}
		} catch (DataStore.DataException e) {
			setSyncError(username, true);
			Log.w(TAG, "JSONException", e);
			Belvolix.logNonFatalException(e);
		} catch (JSONException e) {
		setSyncError(username, true);
			Log.w(TAG, "JSONException", e);
			Belvolix.logNonFatalException(e);
		} catch (ParseException e) {
			setSyncError(username, true);
			Log.w(TAG, "ParseException", e);
			Belvolix.logNonFatalException(e);
		} catch (AuthenticatorException e) {
			setSyncError(username, true);
			Log.w(TAG, "AuthenticatorException", e);
			Belvolix.logNonFatalException(e);
		} catch (OperationCanceledException e) {
			setSyncError(username, true);
			Log.w(TAG, "OperationCanceledException", e);
		} catch (SocketException e) {
			setSyncError(username, true);
			Log.w(TAG, "IOException", e);
			Belvolix.logNonFatalException(e);
		} catch (IOException e) {
			setSyncError(username, true);
			Log.w(TAG, "IOException", e);
			Belvolix.logNonFatalException(e);
		} catch (AuthenticationException e) {
		setSyncError(username, true);
			Log.w(TAG, "AuthenticationException for username=" + username + ", goal=" + goalname, e);
			Belvolix.logNonFatalException(e);
		}

		// Reached after a normal run or any caught exception: the widget's sync user is cleared
		// and completion is always broadcast before returning success.
		UrgentWidget.setSyncUser(Belvolix.getAppContext(), null);
		if (goalname != null) {
			DataStore.isGoalStale(username, goalname);
		}
		NetworkUtilities.broadcastSyncCompletion(username, goalname, origin);
		return Result.success();
	}

	/**
	 * Returns the user-wide stamp written by setLastUpdateString, or "" if none was written.
	 */
	static public String getLastUpdateString(String username) {
		SharedPreferences prefs = Belvolix.getAppContext().getSharedPreferences("SyncDetails", Context.MODE_PRIVATE);
		return prefs.getString(username + "_lastupdate", "");
	}

	static public void setLastUpdateString(String username) {
		setLastUpdateString(username, null);
	}

	/**
	 * Writes local time in the user's time zone as "yyyy.MM.dd HH:mm"; Calendar.MONTH is
	 * zero-based, hence the +1, so month index 0 is written as "01". A null goal writes the
	 * user-wide key "<user>_lastupdate", otherwise "<user>/<goal>_lastupdate".
	 */
	static public void setLastUpdateString(String username, String goalname) {
		String key = (goalname == null) ? (username + "_lastupdate")
                : (username + "/" + goalname + "_lastupdate");
		SharedPreferences prefs = Belvolix.getAppContext().getSharedPreferences("SyncDetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		Calendar now = Calendar.getInstance(Utilities.getTimeZone(username));
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DAY_OF_MONTH);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);

		editor.putString(key,
                String.format("%04d.%02d.%02d %02d:%02d", year, month, day, hour, minute));

		editor.apply();
	}

	/**
	 * Removes only the user-wide keys; per-goal "<user>/<goal>_..." keys written by the goal
	 * overloads stay in the file.
	 */
	static public void clearSyncDetails(String username) {
		SharedPreferences prefs = Belvolix.getAppContext().getSharedPreferences("SyncDetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.remove(username + "_lastupdate");
		editor.remove(username + "_lasttimestamp");
		editor.remove(username + "_syncerror");

		editor.apply();
	}

	/**
	 * Returns 1 rather than 0 when no timestamp has been stored for the user.
	 */
	static public long getLastUpdateTimestamp(String username) {
		SharedPreferences prefs = Belvolix.getAppContext().getSharedPreferences("SyncDetails", Context.MODE_PRIVATE);
		return prefs.getLong(username + "_lasttimestamp", 1);
	}

	static public void setLastUpdateTimestamp(String username, long timestamp) {
		SharedPreferences prefs = Belvolix.getAppContext().getSharedPreferences("SyncDetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(username + "_lasttimestamp", timestamp);
		editor.apply();
	}

	static public void setLastUpdateTimestamp(String username, String goalname, long timestamp) {
		SharedPreferences prefs = Belvolix.getAppContext().getSharedPreferences("SyncDetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(username + "/" + goalname + "_lasttimestamp", timestamp);
		editor.apply();
	}

  /**
   * Looks up the per-goal stamp first and falls back to the user-wide stamp, then to "". For
   * example, if only "u1_lastupdate" exists, a query for u1/g1 returns that value.
   */
  static public String getLastUpdateString(
      String username, String goalname) {
    SharedPreferences prefs = Belvolix.getAppContext()
      .getSharedPreferences("SyncDetails", Context.MODE_PRIVATE);
    String result = prefs.getString(username + "_lastupdate", "");
    return prefs.getString(username + "/" + goalname + "_lastupdate", result);
  }

  /**
   * Same fallback as the string variant: per-goal timestamp, else user-wide, else 1.
   */
  static public long getLastUpdateTimestamp(String username, String goalname) {
    SharedPreferences prefs = Belvolix.getAppContext()
      .getSharedPreferences("SyncDetails", Context.MODE_PRIVATE);
    long result = prefs.getLong(username + "_lasttimestamp", 1);
    return prefs.getLong(username + "/" + goalname + "_lasttimestamp", result);
  }


	/**
	 * Reads the flag that doSync sets; an unknown user reads as false. Getter and setter are
	 * synchronized on the class, so the two do not overlap.
	 */
	static public synchronized boolean getSyncError(String username) {
		SharedPreferences prefs = Belvolix.getAppContext().getSharedPreferences("SyncDetails", Context.MODE_PRIVATE);
		return prefs.getBoolean(username + "_syncerror", false);
	}

	static private synchronized void setSyncError(String username, boolean error) {
		if(error) Log.e(TAG, "Setting Sync Error for " + username);
		SharedPreferences prefs = Belvolix.getAppContext().getSharedPreferences("SyncDetails", Context.MODE_PRIVATE);
		String pref_sync = username + "_syncerror";
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(pref_sync, error);
		editor.apply();
	}

  /**
   * Schedules the unique "periodicSync" job: every two hours, first run after ten minutes, only
   * with a network connection, input carrying only the periodic flag. REPLACE cancels any existing
   * job with that name, so enqueuing is skipped while one is running, leaving that run
   * uninterrupted until the next call.
   */
  static public void updatePeriodicSync() {
    Log.i(TAG, "Updating periodic sync");

    Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();

    PeriodicWorkRequest periodicSyncWork = new PeriodicWorkRequest.Builder(SyncWorker.class, 2, TimeUnit.HOURS)
		// Run every two hours, the first run after ten minutes.
		.setInitialDelay(10, TimeUnit.MINUTES)
		// Linear backoff of ten seconds on retry.
		.setBackoffCriteria(BackoffPolicy.LINEAR, 10 * 1000, TimeUnit.MILLISECONDS)
    .setInputData(new Data.Builder().putBoolean(KEY_PERIODIC_SYNC, true).build())
    .addTag("periodicSync")
    .setConstraints(constraints)
    .build();


    if (!isPeriodicSyncSyncing()) {
    	Log.i(TAG, "Enqueuing periodic sync.");
			WorkManager.getInstance(Belvolix.getAppContext()).enqueueUniquePeriodicWork("periodicSync", ExistingPeriodicWorkPolicy.REPLACE, periodicSyncWork);
		} else {
    	Log.w(TAG, "Skipping enqueuing periodic sync, will try again next time.");
		}
  }

  /**
   * Blocks on the WorkManager query until it answers; an execution or interrupt error is printed
   * and treated as "not running".
   */
  static private boolean isPeriodicSyncSyncing() {
  	WorkQuery.Builder workQueryBuilder = WorkQuery.Builder.fromTags(Arrays.asList("periodicSync"));
  	workQueryBuilder.addStates(Arrays.asList(WorkInfo.State.RUNNING));
  	WorkQuery query = workQueryBuilder.build();

    ListenableFuture<List<WorkInfo>> workInfoFuture = WorkManager.getInstance(Belvolix.getAppContext()).getWorkInfos(query);
    try {
      for (WorkInfo workInfo : workInfoFuture.get()) {
        if (workInfo.getState() == WorkInfo.State.RUNNING) {
          return true;
        }
      }
    } catch (ExecutionException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return false;
  }

  public static boolean isSyncing(Account account) {
  	return isSyncing(account.name);
  }

  /**
   * WorkQuery tags match if any one of them is present, so this is true while the periodic job
   * runs (for any user), while a job enqueued with a null username (tag "username-") runs, or
   * while this user's job runs. It blocks like isPeriodicSyncSyncing and returns false on errors.
   */
  public static boolean isSyncing(String username) {
	  WorkQuery.Builder workQueryBuilder = WorkQuery.Builder.fromTags(Arrays.asList("periodicSync", "username-", "username-" + username));
	  workQueryBuilder.addStates(Arrays.asList(WorkInfo.State.RUNNING));
	  WorkQuery query = workQueryBuilder.build();

		ListenableFuture<List<WorkInfo>> workInfoFuture = WorkManager.getInstance(Belvolix.getAppContext()).getWorkInfos(query);
		try {
      for (WorkInfo workInfo : workInfoFuture.get()) {
        if (workInfo.getState() == WorkInfo.State.RUNNING) {
					return true;
				}
      }
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	  return false;
  }

  /**
   * Enqueues an immediate one-time sync; see syncOnceWithDelay.
   */
  static public void syncOnce(String username, String goalname, String origin, boolean forceFetch) {
    syncOnceWithDelay(username, goalname, 0, origin, forceFetch);
  }

  /**
   * Enqueues a plain, non-unique one-time job, so repeated calls each queue their own sync. Tags
   * are "username-<user>", "goalname-<goal>" and the pair joined by "/", with null parts left
   * empty; for user u1 and no goal the tags are "username-u1", "goalname-" and
   * "username-u1/goalname-". Only the username tag is matched by isSyncing.
   */
  static public void syncOnceWithDelay(String username, String goalname, long delay_seconds, String origin, boolean forceFetch) {
    Context context = Belvolix.getAppContext();
		String usernameTag = "username-";
		if (username != null) usernameTag += username;
		String goalnameTag = "goalname-";
		if (goalname != null) goalnameTag += goalname;

    OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(SyncWorker.class)
				.setInitialDelay(delay_seconds, TimeUnit.SECONDS)
        .setInputData(new Data.Builder()
        .putString("user", username)
        .putString("goal", goalname)
            .putBoolean(KEY_SYNC_FORCEFETCH, forceFetch)
            .putString(KEY_SYNC_ORIGIN, origin)
        .build())
        .addTag(usernameTag)
				.addTag(goalnameTag)
				.addTag(usernameTag + "/" + goalnameTag)
        .build();
    WorkManager.getInstance(context).enqueue(oneTimeWorkRequest);
	}
}
