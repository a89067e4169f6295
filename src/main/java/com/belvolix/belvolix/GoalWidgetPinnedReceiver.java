/*
 * Receives the broadcast sent once a widget is pinned, carrying "goal", "user" and "appWidgetId"
 * extras. When the id and both names are present, it saves a new mapping and draws the widget
 * through GoalWidget.createNewOrReconfigureWidget.
 */
package com.belvolix.belvolix;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GoalWidgetPinnedReceiver extends BroadcastReceiver {

    private final static String TAG = "GoalWidgetPinnedReceiver";
    private final static boolean LOCAL_LOGV = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String goalName = intent.getStringExtra("goal");
        String userName = intent.getStringExtra("user");
        int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e(TAG,
                    "GoalDetailView received broadcast for" + intent.getAction() +
                            " with no appWidgetId! Can't save configuration!");
            return;
        }
        if (goalName == null || userName == null) {
            Log.e(TAG,
                    "GoalDetailView received broadcast for" + intent.getAction() +
                            " with no goalname or username! Can't save configuration!");
            return;
        }
        // A null value leaves the widget without a plus button and keeps "val" out of its detail
        // intent.
        GoalWidget.createNewOrReconfigureWidget(appWidgetId, userName, goalName, null);

    }

}
