/*
 * Runs a started service that turns a widget's sync request into a one-off sync for the user named
 * in the intent extras, then stops itself. Binding is not offered.
 */
package com.belvolix.belvolix;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class SyncService extends Service {
    private static final String TAG = "SyncService";
    private static final boolean LOCAL_LOGV = false;

    /**
     * Intent action triggered by any widgets who want to sync.
     */
    public static final String ACTION_WIDGET_WANTS_SYNC = "com.belvolix.belvolix.SyncService.widgetsync";
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service; nothing is done, and
        // START_NOT_STICKY keeps it from being recreated again.
        if (intent == null) {
           Log.w (TAG, "onStartCommand() received null intent. Service restarted by system?");
           return START_NOT_STICKY;
        }
        Bundle extras = intent.getExtras();
        String action = intent.getAction();

        // startsWith also accepts actions that add a suffix to the constant, for example the
        // constant followed by ".42".
        if (action != null && action.startsWith(ACTION_WIDGET_WANTS_SYNC)) {
            // A widget has requested a sync.
            String username = extras.getString("user");
            Log.v (TAG, "onStartCommand: a user's widget is requesting a sync. User: " + username);

            if (username != null) {
                Log.v(TAG, "SyncService: Requesting sync for " + username);
                SyncWorker.syncOnce(username, null, "SyncService onStartCommand: syncing because a widget asked for it", false);
            } else {
                Log.e (TAG, "Unable to trigger sync for user if user is null.");
            }
        }
        
        // stopSelf with startId stops the service only if no later start request has arrived, so
        // overlapping widget requests do not cut each other off.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }
    
    @Override
    public void onCreate() {
        // Nothing to initialize.
    }
}
