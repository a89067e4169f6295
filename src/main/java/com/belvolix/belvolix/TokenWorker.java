/*
 * Runs Utilities.registerFCMToken from a periodic WorkManager job. scheduleFCMTokenCheck enqueues
 * the job to repeat every 7 days under a unique name, and each doWork run performs one
 * registration and reports success.
 */
package com.belvolix.belvolix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belvolix.belvolix.util.Utilities;

import java.util.concurrent.TimeUnit;

public class TokenWorker extends Worker {
    private static final String TAG = "TokenWorker";
    private static final boolean LOCAL_LOGV = BuildConfig.DEBUG & false;

    public TokenWorker(@NonNull final Context context, @NonNull final WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Shows msg as a short toast only when the "toastSyncsPref" preference is true; the toast is
     * posted to the main looper because a Worker runs off the main thread.
     */
    private void logAndMaybeToast(String msg) {
        final Context context = Belvolix.getAppContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null && prefs.getBoolean("toastSyncsPref", false)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                Log.d(TAG, "Toasting: " + msg);
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        Log.d(TAG, "stopped");
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "doWork()");
        Utilities.registerFCMToken();
        // Success is returned whatever registerFCMToken does, so WorkManager does not retry this
        // run.
        return Result.success();
    }

    public static void scheduleFCMTokenCheck() {
        Log.d(TAG, "scheduleFCMTokenCheck()");
        // The job runs only with a connected network and a battery that is not low.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build();
        PeriodicWorkRequest tokenCheck =
                new PeriodicWorkRequest.Builder(TokenWorker.class, 7, TimeUnit.DAYS)
                        .setConstraints(constraints)
                        .build();
        // KEEP leaves an already enqueued "checkFCMToken" request in place, so repeated calls do
        // not restart the 7-day period.
        WorkManager
                .getInstance(Belvolix.getAppContext())
                .enqueueUniquePeriodicWork("checkFCMToken", ExistingPeriodicWorkPolicy.KEEP, tokenCheck);
        Log.d(TAG, "Scheduled FCM token check");
    }
}
