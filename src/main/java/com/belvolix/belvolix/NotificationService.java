/*
 * Runs the alarms set by GoalWidget.scheduleWidgetUpdate on the IntentService worker thread. For
 * ACTION_UPDATE_GOALWIDGET it reads the "user" and "goal" extras and redraws every widget stored
 * for that pair, and each redraw schedules the next alarm. A null action is logged, and any other
 * action is ignored.
 */
package com.belvolix.belvolix;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

// Service that handles scheduled goal widget updates.
public class NotificationService extends IntentService {
    private static final String TAG = "NotificationService";
    private static final boolean LOCAL_LOGV = false;

    /**
     * Has to equal the action that scheduleWidgetUpdate puts on its alarm intent, or the alarm is
     * ignored here.
     */
    public static final String ACTION_UPDATE_GOALWIDGET =
            "com.belvolix.belvolix.action.NotificationService.updgwidget";


    public NotificationService() {
        super("NotificationService");
    }

    private void initialize() {
        DataStore.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onHandleIntent(Intent intent) {
        initialize();

        String action = intent.getAction();
        if (action == null) {
            Log.e(TAG, "onHandleIntent: Received intent with null action.");
            return;
        }
        if (action.equals(ACTION_UPDATE_GOALWIDGET)) { // update this widget
            Bundle data = intent.getExtras();
            String username = data.getString("user");
            String goalname = data.getString("goal");
            GoalWidget.updateWidget(Belvolix.getAppContext(), username, goalname);

            return;
        }
    }
}
