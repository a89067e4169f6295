package com.belvolix.belvolix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.belvolix.belvolix.ui.GoalDetailView;
import com.belvolix.belvolix.ui.GoalListView;

import java.util.Map;
import java.util.Random;

/**
 * Preferences layout: "urgent_<widgetId>_username" maps a widget to its user. "urgent_<username>"
 * holds that user's widget IDs, comma-separated, for example "12,45".
 */
public class UrgentWidget extends AppWidgetProvider {

    // Debugging
    private static final String TAG            = "UrgentWidget";
    private static final boolean LOCAL_LOGV    = BuildConfig.DEBUG & false;

    // Shared Preferences
    private static final String WIDGET_DATA = "AppWidgetProviderData";

    // Other
    private static String mSyncUsername = null;

    /************************************************************************
     * Public functions
     */
    public static void setSyncUser(Context context, String user) {
        String prevUser = mSyncUsername;
        mSyncUsername = user;
        if (prevUser != null)
            updateWidget(context, prevUser);
        if (user != null)
            updateWidget(context, user);
    }

    /************************************************************************
     * Private functions
     */
    private static void updateWidget(Context context, int appWidgetId, String username) {
        DataStore.getInstance();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        boolean foundUserAccount = false;
        AccountManager am = AccountManager.get(Belvolix.getAppContext());
        for (Account userAccount : am.getAccountsByType("com.belvolix.belvolix")) {
            if (userAccount.name.equals(username)) {
                foundUserAccount = true;
                break;
            }
        }
        // A missing account is only logged. The widget is still drawn for that username.
        if (!foundUserAccount) {
            Log.w(TAG, "updateWidget(): Could not find user " + username + ". Deleted?");
        }

        // Set up the remote views and update the widget
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.urgent_widget);

        // Bind the widget to the UrgentWidgetService, so that _it_ handles the creation of the listview
        Intent listViewIntent = new Intent(context, UrgentWidgetService.class);
        // UrgentWidgetListProvider reads the username from this action.
        listViewIntent.setAction(username);
        listViewIntent.setData(Uri.parse("belvolix://widget/list/" + username));
        listViewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Putting the whole intent, extras included, into its data URI makes list intents for
        // different widgets unequal. Intent equality ignores extras.
        listViewIntent.setData(Uri.parse(listViewIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(appWidgetId, R.id.listViewWidget, listViewIntent);
        remoteViews.setEmptyView(R.id.listViewWidget, R.id.empty_view);

        // Update the user name label and the sync indicator
        remoteViews.setTextViewText(R.id.ul_user, username);
        if (mSyncUsername != null && mSyncUsername.equals(username)) {
            // Sync is occurring in this account, show the clock...
            remoteViews.setViewVisibility(R.id.ul_clock, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.ul_refresh, View.GONE);
        } else {
            // ...otherwise show the refresh button
            remoteViews.setViewVisibility(R.id.ul_clock, View.GONE);
            remoteViews.setViewVisibility(R.id.ul_refresh, View.VISIBLE);
        }

        // The template must stay mutable so list items can fill it in
        Intent template = new Intent(context, GoalDetailView.class);
        Random rand = new Random();
        // The random code goes into both the action and the request code (appWidgetId+5000 up to
        // +14999). This keeps each template PendingIntent distinct.
        int reqcode = rand.nextInt(10000);
        template.setAction(username + "/" + reqcode + "/urgentwidget/");
        // From Android S a mutability flag is required. The template must be mutable so list items
        // can fill it in.
        int mutableFlag = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0;
        template.putExtra("widgetsource", appWidgetId);
        remoteViews.setPendingIntentTemplate(R.id.listViewWidget, PendingIntent.getActivity(context, appWidgetId+5000+reqcode, template, PendingIntent.FLAG_UPDATE_CURRENT | mutableFlag));

        // Add an intent to synchronize data for the goal list
        Intent syncintent = new Intent(context, SyncService.class);
        syncintent.setAction("com.belvolix.belvolix.SyncService.widgetsync:" + username);
        Bundle syncData = new Bundle();
        syncData.putString("user", username);
        syncData.putString("goal", null);
        syncintent.putExtras(syncData);
        // The request code is the same for every user. The action string containing the username
        // is what keeps these PendingIntents apart.
        remoteViews.setOnClickPendingIntent(R.id.ul_refresh, PendingIntent.getService(context, Belvolix.ALARM_GOALUPDATE, syncintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Add an intent to foward opening of a goal list
        Intent listintent = new Intent(context, GoalListView.class);
        listintent.putExtra("user", username);
        // The request code is offset per widget, so each widget gets its own list-opening
        // PendingIntent.
        remoteViews.setOnClickPendingIntent(R.id.ul_belvolix, PendingIntent.getActivity(context, appWidgetId+1000, listintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Trigger listview data refresh and instruct the widget manager to update the widget
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listViewWidget);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Widgets with no stored username, for example before createNewWidget has run, are left
     * untouched.
     */
    public static void updateWidget(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(WIDGET_DATA, Context.MODE_PRIVATE);
        String username = prefs.getString("urgent_" + appWidgetId + "_username", null);
        if (username == null)
            return;
        updateWidget(context, appWidgetId, username);
    }

    public static void updateWidget(Context context, String username) {
        // Get the list of app widget IDs to update. If none, just return
        String widgetIdsStr = getWidgetIds(username);
        if (widgetIdsStr == null)
            return;

        // Pieces that are not numbers, such as an empty piece, are skipped.
        for (String widgetId : widgetIdsStr.split(",")) {
            int appWidgetId;
            try {
                appWidgetId = Integer.parseInt(widgetId);
            } catch (NumberFormatException nfe) {
                continue;
            }
            updateWidget(context, appWidgetId, username);
        }
    }

    private static String getWidgetIds(String username) {
        Context appContext = Belvolix.getAppContext();
        SharedPreferences prefs = appContext.getSharedPreferences(WIDGET_DATA, Context.MODE_PRIVATE);
        // A stored value that is not a String is treated as no widget IDs
        String widgetIdsStr = null;
        try {
            widgetIdsStr = prefs.getString("urgent_" + username, null);
        } catch (ClassCastException e) {
            // skip
        }
        return widgetIdsStr;
    }

    /**
     * Drops stored IDs whose widget no longer exists, then appends the new one and always returns
     * true. For example, "3,7," with widget 7 gone plus new widget 9 gives "3,9".
     */
    public static boolean createNewWidget(int appWidgetId, String username) {
        Context appContext = Belvolix.getAppContext();
        SharedPreferences.Editor editor = appContext.getSharedPreferences(WIDGET_DATA, Context.MODE_PRIVATE).edit();

        // Determine the widget IDs already on file for this user
        String widgetIdsStr = getWidgetIds(username);

        // Iterate through the widget IDs, verifying that they are still valid
        StringBuilder widgetIds = new StringBuilder();
        if (widgetIdsStr != null) {
            // Iterate through to save only valid IDs. Widgets that no longer exist
            // lose their username entry.
            for (String widgetId : widgetIdsStr.split(",")) {
                int id = -1;
                try {
                    id = Integer.parseInt(widgetId);
                } catch (NumberFormatException nfe) { continue; }
                if (AppWidgetManager.getInstance(Belvolix.getAppContext()).getAppWidgetInfo(id) != null) {
                    // Widget still valid, save the ID
                    widgetIds.append(widgetId).append(",");
                } else {
                    // Widget deleted, remove the username entry
                    editor.remove("urgent_" + id + "_username");
                    editor.commit();
                }
            }
        }

        // Save this widget id and commit the change
        widgetIds.append(appWidgetId);
        editor.putString("urgent_" + appWidgetId + "_username", username);
        editor.putString("urgent_" + username, widgetIds.toString());
        editor.commit();
        // Must follow the commit, because updateWidget reads the widget's username back from
        // preferences.
        updateWidget(appContext, appWidgetId);

        return true;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Context appContext = Belvolix.getAppContext();
        SharedPreferences prefs = appContext.getSharedPreferences(WIDGET_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Remove the widgets from the lists of known widgets
        for (int deletedId : appWidgetIds) {
            // Determine if we have this ID on file
            String deletedUsername = prefs.getString("urgent_" + deletedId + "_username", null);

            // Remove from the user -> widget map
            editor.remove("urgent_" + deletedId + "_username");
            // Committed before getWidgetIds, which reads the stored preferences rather than this
            // editor.
            editor.commit();

            // Get the string of widget ids associated with the supplied user
            String widgetIdsStr = getWidgetIds(deletedUsername);
            if (widgetIdsStr == null)
                continue;

            // Iterate through the widget IDs, copying them to a new list
            StringBuilder newWidgetIds = new StringBuilder();
            boolean firstId = true;
            for (String widgetId : widgetIdsStr.split(",")) {
                int id = -1;
                try {
                    id = Integer.parseInt(widgetId);
                } catch (NumberFormatException nfe) { continue; }
                // Every occurrence of the deleted ID is dropped from the user's list.
                if (id == deletedId) continue;

                if (!firstId)
                    newWidgetIds.append(",");
                firstId = false;
                newWidgetIds.append(widgetId);
            }

            // Save the new widget list
            if (newWidgetIds.length() != 0)
                editor.putString("urgent_" + deletedUsername, newWidgetIds.toString());
            else
                editor.remove("urgent_" + deletedUsername);
            editor.commit();
        }

        // Commit all preferences
        editor.commit();
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        // Iterate through the list of widgets and remove any we have on file
        SharedPreferences prefs = context.getSharedPreferences(WIDGET_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Iterate through all shared preferences and remove the urgent-widget entries
        Map<String,?> allKeys = prefs.getAll();
        for(Map.Entry<String,?> entry : allKeys.entrySet()) {
            if (!entry.getKey().startsWith("urgent_")) continue;
            // 7 is the length of "urgent_".
            String suffix = entry.getKey().substring(7); // remove "urgent_" prefix
            // Keys whose remainder contains "/" are kept. All other "urgent_" entries are removed.
            if (suffix.contains("/")) continue;
            editor.remove(entry.getKey());
        }

        // Commit config changes
        editor.apply();
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final Bundle extras = intent.getExtras();

        // Handled directly as a single-widget delete using EXTRA_APPWIDGET_ID. Every other action
        // goes to the default dispatch.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] { appWidgetId });
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Iterate through the widget ids and call updateWidget for each
        for (int appWidgetId : appWidgetIds) {
            // IDs without a stored username are skipped inside updateWidget.
            updateWidget(context, appWidgetId);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
