/*
 * Keeps home-screen widgets showing the status of one goal each, storing every widget mapping in
 * one private preferences file: per-widget keys "<id>_user", "<id>_goal" and "<id>_value", plus a
 * "user/goal" key holding that pair's comma-separated widget ids. A redraw reads these keys and
 * passes through getRemoteViews, which loads the goal's stats and builds either the normal views
 * or a not-found view. It then pushes the views to AppWidgetManager and calls
 * scheduleWidgetUpdate, whose alarm reaches NotificationService, which calls updateWidget for the
 * pair again, so each redraw arms the next one. createNewOrReconfigureWidget writes a mapping
 * before the first redraw, and onDeleted and onDisabled remove mappings.
 */
package com.belvolix.belvolix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.collection.ArraySet;

import com.belvolix.belvolix.ui.GoalDetailView;
import com.belvolix.belvolix.ui.GoalListView;
import com.belvolix.belvolix.util.Goal;
import com.belvolix.belvolix.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides visual information about a goal on the device's homescreen.
 *
 * @see GoalDetailView
 */
public class GoalWidget extends AppWidgetProvider {
    private static final String TAG = "GoalWidget";
    private static final boolean LOCAL_LOGV = false;

    /**
     * Public name of the private preferences file that holds all the widget mapping keys read and
     * written in this class.
     */
    public static final String WIDGET_DATA = "AppWidgetProviderData";

    /**
     * Redraws a widget after its options change, but only when its saved goal name still appears
     * in the saved goal list for its saved user. Otherwise it logs and leaves the widget as it
     * was.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager,
                                          int appWidgetId,
                                          Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Retrieve static widget data that we saved when widget was created or reconfigured
        Context app_context = Belvolix.getAppContext();
        SharedPreferences app_data =
                app_context.getSharedPreferences(WIDGET_DATA, Context.MODE_PRIVATE);
        // A null value hides the plus button and leaves out the "val" extra when the views are
        // built.
        String valueString = app_data.getString(appWidgetId + "_value", null);
        String userName = app_data.getString(appWidgetId + "_user", null);
        if (userName == null) {
            Log.w(TAG, "Unable to refresh widget after reconfiguration, " +
                    "no saved username found for widget " + appWidgetId);
        }
        JSONArray goals;
        try {
            // If no goal list can be read for the user, the method returns without redrawing.
            goals = DataStore.getGoals(userName, false);
        } catch (DataStore.DataException e) {
            Log.w(TAG, "Unable to refresh widget after reconfiguration, " +
                    "no saved goals found for username " + userName);
            return;
        }
        ArraySet<String> goalSet = new ArraySet<String>();
        // Entries that getString rejects are skipped, so a malformed entry just drops out of the
        // set.
        for (int i = 0; i < goals.length(); i++) {
            try {
                goalSet.add(goals.getString(i));
            } catch (JSONException e) {
            }
        }
        String goalName = null;
        String gname = app_data.getString(appWidgetId + "_goal", null);
        if ((gname != null) && goalSet.contains(gname) && (goalSet.indexOf(gname) != -1)) {
            goalName = gname;
        }
        if (goalName != null) {
            updateWidget(context, appWidgetId, userName, goalName, valueString);
        } else {
            Log.w(TAG, "Unable to refresh widget after reconfiguration, " +
                    "no saved goalname found for widget " + appWidgetId);
        }
    }

    /**
     * Builds the normal widget views for an already loaded Goal. The status icon depends on the
     * last datapoint, pending points and staleness. The username shows when there are several
     * accounts or the safe-days text is "???". The background follows the urgency color, and a tap
     * opens GoalDetailView.
     */
    private static RemoteViews getRegularRemoteViews(Context context,
                                                     int appWidgetId,
                                                     String userName,
                                                     String goalName,
                                                     String valueString,
                                                     Goal g) {
        DataStore.getInstance();
        AccountManager accountManager =
                AccountManager.get(Belvolix.getAppContext());
        // Only the count of accounts matters here: more than one makes the username line visible.
        final Account[] accounts =
                accountManager.getAccountsByType("com.belvolix.belvolix");
        boolean languageIsGood = true;

        // An empty mSafeDays shows "N/A". A "???" result from safeDayText marks the text as
        // unusable, which forces the username line to show.
        String safeDaysText = Utilities.isEmpty(g.mSafeDays)
                ? "N/A"
                : g.safeDayText(false);
        if (safeDaysText.equals("???")) languageIsGood = false;

        // horizon is midnight today in the goal's time zone plus mDeadline seconds, the moment of
        // today's deadline; for mDeadline = 3600 it is 01:00 today.
        Calendar horizon = Calendar.getInstance(g.mTZ);
        horizon.set(Calendar.HOUR_OF_DAY, 0);
        horizon.set(Calendar.MINUTE, 0);
        horizon.set(Calendar.SECOND, 0);
        horizon.add(Calendar.SECOND, g.mDeadline);
        final boolean datapointPending = g.pointsPending();
        final boolean stale = DataStore.isGoalStale(g.mUserID, g.mGoalID);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.goal_widget);
        if ((!g.mWinner && g.mLoser) || (valueString == null)) {
            rv.setViewVisibility(R.id.widget_plus, View.GONE);
        }
        // mLastPointDate is compared in seconds, so horizon's milliseconds are divided by 1000.
        // Pending points win over staleness. With neither, a last point before the horizon hides
        // all three icons, and a point at or after it shows the checkmark. Stale without pending
        // shows refresh, and pending shows the icon.
        if ((g.mLastPointDate < (horizon.getTimeInMillis() / 1000)) && !datapointPending
                && !stale) {
            rv.setViewVisibility(R.id.widget_checkmark, View.GONE);
            rv.setViewVisibility(R.id.widget_refresh, View.GONE);
            rv.setViewVisibility(R.id.widget_icon, View.GONE);
        } else if (!datapointPending && !stale) {
            rv.setViewVisibility(R.id.widget_checkmark, View.VISIBLE);
            rv.setViewVisibility(R.id.widget_refresh, View.GONE);
            rv.setViewVisibility(R.id.widget_icon, View.GONE);
        } else if (!datapointPending) {
            rv.setViewVisibility(R.id.widget_checkmark, View.GONE);
            rv.setViewVisibility(R.id.widget_refresh, View.VISIBLE);
            rv.setViewVisibility(R.id.widget_icon, View.GONE);
        } else {
            rv.setViewVisibility(R.id.widget_checkmark, View.GONE);
            rv.setViewVisibility(R.id.widget_refresh, View.GONE);
            rv.setViewVisibility(R.id.widget_icon, View.VISIBLE);
        }

        if ((accounts.length > 1) || !languageIsGood) {
            rv.setViewVisibility(R.id.widget_username, View.VISIBLE);
            rv.setTextViewText(R.id.widget_username, userName);
        } else {
            rv.setViewVisibility(R.id.widget_username, View.GONE);
        }

        Resources r = context.getResources();
        // getDimension returns pixels, and dividing by density turns that back into
        // density-independent units for the setTextSize(float) call below.
        final float density = r.getDisplayMetrics().density;

        // Loser or winner hides line two. Otherwise line two shows mBaremin only when mYaw times
        // mDir is zero or positive, and keeps the layout's text in every other case.
        if (g.mLoser || g.mWinner) {
            rv.setViewVisibility(R.id.widget_linetwo, View.GONE);
        } else if (g.mYaw * g.mDir >= 0) {
            rv.setTextViewText(R.id.widget_linetwo, g.mBaremin);
        }
        rv.setTextViewText(R.id.widget_goalname, goalName);
        // "RIP" blanks both text lines and shows the rip view instead.
        if (safeDaysText.equals("RIP")) {
            rv.setTextViewText(R.id.widget_safedays, "");
            rv.setTextViewText(R.id.widget_linetwo, "");
            rv.setViewVisibility(R.id.widget_rip, View.VISIBLE);
        } else {
            rv.setTextViewText(R.id.widget_safedays, safeDaysText);
            // shrink the text for longer safe-day strings
            if (safeDaysText.length() >= 4) {
                // The base size is truncated to int, then reduced by one unit per character beyond
                // two, with a floor of 10. Example: 40 px at density 2 gives 20, and a 7-character
                // text gives 20 - 5 = 15.
                rv.setFloat(R.id.widget_safedays, "setTextSize",
                        Math.max((int) (r.getDimension(R.dimen.goalwidget_line1_textsize) / density)
                                - (safeDaysText.length() - 2), 10));
            }
            // INVISIBLE rather than GONE keeps the rip view's space in the layout.
            rv.setViewVisibility(R.id.widget_rip, View.INVISIBLE);
        }
        boolean nearSuccess = g.nearSuccess();
        // The color comes from mLane times mYaw, the safe-days string and nearSuccess. Each known
        // color maps to its own outer drawable, and any other color falls back to green.
        int urgencyColor = Utilities.getColorId(g.mLane * g.mYaw, g.mSafeDays,
                nearSuccess);
        int widgetBg;
        if (urgencyColor == R.color.beebrain_blue) {
            widgetBg = R.drawable.widget_box_outer_blue;
        } else if (urgencyColor == R.color.beebrain_red) {
            widgetBg = R.drawable.widget_box_outer_red;
        } else if (urgencyColor == R.color.beebrain_yellow) {
            widgetBg = R.drawable.widget_box_outer_yellow;
        } else if (urgencyColor == R.color.beebrain_orange) {
            widgetBg = R.drawable.widget_box_outer_orange;
        } else if (urgencyColor == R.color.beebrain_green) {
            widgetBg = R.drawable.widget_box_outer_green;
        } else {
            widgetBg = R.drawable.widget_box_outer_green;
        }
        rv.setInt(R.id.widget_bg_outer, "setBackgroundResource", widgetBg);

        // Only a real widget id gets a click action. The request code appWidgetId + 1000 keeps
        // each widget's PendingIntent apart from the others.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            Intent i = new Intent(Belvolix.getAppContext(), GoalDetailView.class);
            // The data URI differs per user and goal. The action also carries a random suffix from
            // 0 to 99, so successive builds usually yield a non-matching intent. When they do
            // match, FLAG_UPDATE_CURRENT replaces the old extras with these.
            i.setData(Uri.parse("belvolix://" + userName + "/" + goalName));
            Bundle extras = new Bundle();
            extras.putString("user", userName);
            extras.putString("goal", goalName);
            // For a winner "val" is put even when valueString is null; for a loser it is never
            // put.
            if (g.mWinner || (!g.mLoser && valueString != null)) {
                extras.putString("val", valueString);
            }
            i.putExtras(extras);
            i.setAction(userName + "/" + goalName + "/" + new Random().nextInt(100));
            PendingIntent pi = PendingIntent.getActivity(context, appWidgetId + 1000,
                    i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            rv.setOnClickPendingIntent(R.id.widget_layout, pi);
        }
        return rv;
    }

    /**
     * Finds the account whose name equals userName and builds that goal's views. A missing goal,
     * or stats that fail to load, yields the goal-not-found views. No matching account yields the
     * account-not-found views.
     */
    public static RemoteViews getRemoteViews(Context context,
                                             int appWidgetId,
                                             String userName,
                                             String goalName,
                                             String valueString) {
        DataStore.getInstance();
        AccountManager accountManager =
                AccountManager.get(Belvolix.getAppContext());
        final Account[] accounts =
                accountManager.getAccountsByType("com.belvolix.belvolix");
        for (Account account : accounts) {
            if (!account.name.equals(userName)) continue;
            if (!DataStore.goalInList(userName, goalName)) {
                return goal_not_found(context, appWidgetId, userName, goalName);
            } else {
                // Get data from DataStore
                TimeZone timeZone = Utilities.getTimeZone(userName);
                Goal g;
                try {
                    JSONObject data = DataStore.getGoalStats(userName, goalName);
                    // The goal is built from the stored stats JSON and the user's time zone, which
                    // is also used for the deadline math.
                    g = new Goal(userName, timeZone, null, data);
                } catch (DataStore.DataException e) {
                    Log.w(TAG, "updateWidget(): Could not load goal stats from DataStore " +
                            "while updating widget");
                    return goal_not_found(context, appWidgetId, userName, goalName);
                }
                return getRegularRemoteViews(
                        context, appWidgetId, userName, goalName, valueString, g);
            }
        }
        // user is not found
        return account_not_found(context, appWidgetId, userName);
    }

    /**
     * Works out the next time this goal's widget needs a redraw and sets an alarm for it. All
     * times are computed on a clock shifted back by mDeadline, so the shifted day ends at the
     * goal's deadline.
     */
    private static void scheduleWidgetUpdate(Context context,
                                             int appWidgetId,
                                             String userName,
                                             String goalName) {
        TimeZone timeZone = Utilities.getTimeZone(userName);

        DataStore.getInstance();
        Goal g;
        try {
            JSONObject data = DataStore.getGoalStats(userName, goalName);
            g = new Goal(userName, timeZone, null, data);
        } catch (DataStore.DataException e) {
            Log.e(TAG, "updateWidget(): Could not load goal stats from DataStore " +
                    "while scheduling widget update");
            // Without stats no alarm is set, so the refresh chain for this goal stops until some
            // other code calls updateWidget again.
            return;
        }
        // Shifting now back by the deadline offset lines the calendar day up with the goal's day.
        // Then the 23:xx tests below mean "the last hour before the deadline". This uses the
        // user's time zone.
        Calendar cal = Calendar.getInstance(timeZone);
        cal.add(Calendar.SECOND, -g.mDeadline);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        // With zero safe days before the last hour, the next redraw lands just after the next
        // whole hour. Example: deadline offset 0 at 14:37 gives 15:00:01.
        if (g.mSafeDays.equals("0") && hour < 23) {
            cal.set(Calendar.HOUR_OF_DAY, hour + 1);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 1);
            cal.set(Calendar.MILLISECOND, 0);
        } else if (g.mSafeDays.equals("0") && hour == 23) {
            // In the last hour the redraw comes five minutes later. Calendar is lenient, so 23:58
            // becomes minute 63, which rolls over to 00:03:01 of the next day.
            cal.set(Calendar.MINUTE, minute + 5);
            cal.set(Calendar.SECOND, 1);
            cal.set(Calendar.MILLISECOND, 0);
        } else {
            // Otherwise the alarm goes 59 seconds past the next deadline. Example: offset 3600 at
            // 10:00 shifts to 09:00, becomes 00:00:59 the next day, and adding the offset back
            // gives 01:00:59.
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.MINUTE, 1);
        }
        cal.add(Calendar.SECOND, g.mDeadline);

        // PendingIntents are matched on request code, action, data and component but not extras.
        // The per-goal data URI keeps goals apart under the shared request code, and repeat calls
        // for one goal give the same PendingIntent.
        Intent i = new Intent(context, NotificationService.class);
        i.setAction(NotificationService.ACTION_UPDATE_GOALWIDGET);
        i.setData(Uri.parse(
                "belvolix://goal/" + userName + "/" + goalName +
                        "/update-widget"));
        Bundle extras = new Bundle();
        extras.putString("user", userName);
        extras.putString("goal", goalName);
        i.putExtras(extras);
        PendingIntent pi =
                PendingIntent.getService(
                        context, Belvolix.ALARM_WIDGETUPDATE, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC is a wall-clock alarm type that does not wake a sleeping device.
        Utilities.setAlarm(am, AlarmManager.RTC, cal.getTimeInMillis(), pi);
    }

    // builds a remoteview for this appwidgetid,
    // then calls update on the app widget manager
    // and schedules the next update
    private static void updateWidget(Context context,
                                     int appWidgetId,
                                     String userName,
                                     String goalName,
                                     String valueString) {
        RemoteViews rv = getRemoteViews(context, appWidgetId, userName, goalName,
                valueString);
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        awm.updateAppWidget(appWidgetId, rv);

        // Scheduling follows every draw, including not-found views. If the goal stats then fail to
        // load, no alarm is set.
        scheduleWidgetUpdate(context, appWidgetId, userName, goalName);
    }

    /**
     * Shows "not found" with the plus, username and goal name hidden, and a tap opens the goal
     * list instead of a goal.
     */
    private static RemoteViews account_not_found(Context ctx, int appWidgetId, String user_name) {
        Log.w(TAG, "updateWidget(): Could not find user " + user_name + ". Deleted?");
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.goal_widget);
        rv.setViewVisibility(R.id.widget_plus, View.GONE);
        rv.setViewVisibility(R.id.widget_username, View.GONE);
        rv.setViewVisibility(R.id.widget_goalname, View.GONE);
        rv.setTextViewText(R.id.widget_safedays, "not");
        rv.setTextViewText(R.id.widget_linetwo, "found");
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            PendingIntent pi = PendingIntent.getActivity(ctx, appWidgetId + 1000,
                    new Intent(Belvolix.getAppContext(), GoalListView.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            rv.setOnClickPendingIntent(R.id.widget_layout, pi);
        }
        return rv;
    }

    /**
     * Shows the user and goal names with "not found" on a red background, hides all status icons,
     * and a tap opens the goal list.
     */
    private static RemoteViews goal_not_found(Context ctx,
                                              int appWidgetId,
                                              String user_name,
                                              String goal_name) {
        Log.w(TAG, "updateWidget(): Could not find goal " +
                goal_name + " for user " + user_name + ". Deleted?");
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.goal_widget);
        rv.setViewVisibility(R.id.widget_plus, View.GONE);
        rv.setViewVisibility(R.id.widget_checkmark, View.GONE);
        rv.setViewVisibility(R.id.widget_refresh, View.GONE);
        rv.setViewVisibility(R.id.widget_icon, View.INVISIBLE);
        rv.setViewVisibility(R.id.widget_rip, View.INVISIBLE);
        rv.setViewVisibility(R.id.widget_username, View.VISIBLE);
        rv.setViewVisibility(R.id.widget_goalname, View.VISIBLE);
        rv.setTextViewText(R.id.widget_goalname, goal_name);
        rv.setTextViewText(R.id.widget_username, user_name);
        rv.setTextViewText(R.id.widget_safedays, "???");
        rv.setInt(R.id.widget_bg_outer, "setBackgroundResource", R.drawable.widget_box_outer_red);
        rv.setTextViewText(R.id.widget_safedays, "not");
        rv.setTextViewText(R.id.widget_linetwo, "found");
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            PendingIntent pi = PendingIntent.getActivity(ctx,
                    appWidgetId + 1000,
                    new Intent(Belvolix.getAppContext(), GoalListView.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            rv.setOnClickPendingIntent(R.id.widget_layout, pi);
        }
        return rv;
    }

    /**
     * Redraws one widget from its saved mapping, and does nothing when the saved user or goal is
     * missing.
     */
    public static void updateWidget(Context context, int appWidgetId) {
        final SharedPreferences app_data =
                context.getSharedPreferences(WIDGET_DATA, Context.MODE_PRIVATE);
        final String userName = app_data.getString(appWidgetId + "_user", null);
        final String goalName = app_data.getString(appWidgetId + "_goal", null);
        final String valueString = app_data.getString(appWidgetId + "_value", null);
        if (userName != null && goalName != null) {
            updateWidget(context, appWidgetId, userName, goalName, valueString);
        }
    }

    /**
     * Redraws every widget stored for the pair, each with its own saved value, skipping any id
     * that is not an integer.
     */
    public static void updateWidget(Context context, String userName, String goalName) {
        final SharedPreferences app_data =
                context.getSharedPreferences(WIDGET_DATA, Context.MODE_PRIVATE);
        String stringIds = getWidgetIds(userName, goalName);
        if (stringIds != null) {
            String[] ids = stringIds.split(",");
            for (int i = 0; i < ids.length; i++) {
                int id = 0;
                try {
                    id = Integer.parseInt(ids[i]);
                } catch (NumberFormatException nfe) {
                    continue;
                }
                String valueString = app_data.getString(id + "_value", null);
                updateWidget(context, id, userName, goalName, valueString);
            }
        }
    }

    /**
     * Keeps the first occurrence of each integer id in order and drops tokens that fail to parse.
     * Example: "5,7,5,x" gives "5,7" and logs "x". Null or empty input is returned unchanged, and
     * input with no valid ids gives "".
     */
    public static String dedupeWidgetIds(String ids) {
        if (ids == null || ids.length() == 0) {
            return ids;
        }

        // Handle duplicates by using a set.
        LinkedHashSet<Integer> uniques = new LinkedHashSet<>();
        String[] tokens = ids.split(",");
        for (String idString : tokens) {
            try {
                uniques.add(Integer.parseInt(idString));
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "Widget id " + idString + " is not an integer");
            }
        }

        StringBuilder sb = new StringBuilder();
        for (int used : uniques) {
            sb.append(used).append(",");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Reads the pair's id list and returns it deduped, or null when the pair has no key.
     */
    private static String getWidgetIds(String userName, String goalName) {
        Context app_context = Belvolix.getAppContext();
        SharedPreferences app_data =
                app_context.getSharedPreferences(WIDGET_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor app_data_ed = app_data.edit();
        String stringIds = null;
        String key = userName + "/" + goalName;
        try {
            stringIds = app_data.getString(key, null);
        } catch (ClassCastException e) { // legacy widget data, fix
            int singleWidgetId = app_data.getInt(key, -1);
            if (singleWidgetId != -1) {
                stringIds = Integer.toString(singleWidgetId);
            }
            app_data_ed.remove(key);
            // we use commit() to force synchronous behavior.
            app_data_ed.commit();
        }
        return dedupeWidgetIds(stringIds);
    }

    /**
     * Only ids that AppWidgetManager still knows are kept in the pair's list; unknown ids lose
     * their per-widget keys. The new id is then removed from other pairs' lists, saved with its
     * user, goal and value, and appended to this pair's list. Finally the widget is redrawn, and
     * the method always returns true.
     */
    public static boolean createNewOrReconfigureWidget(int appWidgetId,
                                                       String userName,
                                                       String goalName,
                                                       String valueString) {

        Context app_context = Belvolix.getAppContext();
        SharedPreferences app_data =
                app_context.getSharedPreferences(WIDGET_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = app_data.edit();
        // Reconfigure widget
        String goalKey = userName + "/" + goalName;
        String stringIds = getWidgetIds(userName, goalName);
        String newWidgets = "";
        if (stringIds != null) {
            String[] ids = stringIds.split(",");
            for (int i = 0; i < ids.length; i++) {
                int id;
                try {
                    id = Integer.parseInt(ids[i]);
                } catch (NumberFormatException nfe) {
                    continue;
                }
                AppWidgetManager widgetMgr = AppWidgetManager.getInstance(Belvolix.getAppContext());
                AppWidgetProviderInfo wi = widgetMgr.getAppWidgetInfo(id);
                // If we can't get the widgetinfo for this widgetid,
                // get rid of it, as it's probably an orphaned widget
                if (wi == null) {
                    ed.remove(id + "_user");
                    ed.remove(id + "_goal");
                    ed.remove(id + "_value");
                    // Each orphan's removals are committed right away, before the next id is
                    // checked.
                    ed.commit();
                    continue;
                } else {
                    // Each kept id is followed by a comma, so the new id can be appended directly.
                    // Example: "3,9" with 9 orphaned and new id 12 becomes "3,12". An id already
                    // present is appended again, and getWidgetIds dedupes on each read.
                    newWidgets += ids[i] + ",";
                }
            }
        }

        // clearOldIdLinks skips this pair's key and uses its own editor, so its edits do not
        // overlap the keys written below.
        clearOldIdLinks(appWidgetId, userName, goalName);

        String widgets = newWidgets + appWidgetId;
        ed.putString(appWidgetId + "_user", userName);
        ed.putString(appWidgetId + "_goal", goalName);
        if (valueString == null) {
            ed.remove(appWidgetId + "_value");
        } else {
            ed.putString(appWidgetId + "_value", valueString);
        }
        ed.putString(goalKey, widgets);
        // commit writes synchronously, so the redraw below reads the new mapping back from
        // preferences.
        ed.commit();
        // and update
        updateWidget(app_context, appWidgetId);
        return true;
    }

    // remove this id from old goal/name: ids
    private static void clearOldIdLinks(int appWidgetId, String userName, String goalName) {
        Context app_context = Belvolix.getAppContext();
        SharedPreferences app_data =
                app_context.getSharedPreferences(WIDGET_DATA, Context.MODE_PRIVATE);
        Editor ed = app_data.edit();

        // iterate through saved preferences looking for widget id links
        for (String key : app_data.getAll().keySet()) {
            if (key.contains("/") && key.split("/").length == 2) { // this entry is a link
                String[] username_and_goal = key.split("/");
                if (username_and_goal[0].equals(userName) && username_and_goal[1].equals(goalName)) {
                    // don't modify the current widget
                    continue;
                }
                String entries = app_data.getString(key, null);
                if (entries == null) {
                    continue;
                }
                ArrayList<Integer> ids = new ArrayList<>();
                for (String entry : entries.split(",")) {
                    ids.add(Integer.parseInt(entry)); // at this point all entries should be ints
                }
                while (ids.remove((Integer) appWidgetId)) ;

                StringBuilder updated_entries = new StringBuilder();
                for (int i : ids) {
                    updated_entries.append(i).append(",");
                }
                if (updated_entries.length() > 0) {
                    updated_entries = updated_entries.deleteCharAt(updated_entries.length() - 1);
                }
                if (updated_entries.length() > 0) {
                    ed.putString(key, updated_entries.toString());
                } else {
                    ed.remove(key);
                }
                ed.apply();
            }
        }
    }

    /**
     * Left empty, so keys saved under oldWidgetIds are not moved to newWidgetIds here.
     */
    @Override
    public void onRestored(
            Context context, int[] oldWidgetIds, int[] newWidgetIds) {
    }

    /**
     * For each deleted id, its per-widget keys are removed and the id is taken out of its pair's
     * list. A pair whose list becomes empty has its key removed.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Context app_context = Belvolix.getAppContext();
        SharedPreferences app_data =
                app_context.getSharedPreferences(WIDGET_DATA, Context.MODE_PRIVATE);
        Editor ed = app_data.edit();

        for (int id : appWidgetIds) {

            // User and goal are read before the removals below are applied, because the pair key
            // is built from them.
            String userName = app_data.getString(id + "_user", null);
            String goalName = app_data.getString(id + "_goal", null);
            // remove any stored instance data
            ed.remove(id + "_user");
            ed.remove(id + "_goal");
            ed.remove(id + "_value");
            ed.apply();
            // remove this id from list of associated ids for (user,goal) pair
            String stringIds = getWidgetIds(userName, goalName);
            if (stringIds != null) {
                String[] ids = stringIds.split(",");
                boolean first = true;
                String widgets = "";
                for (int i = 0; i < ids.length; i++) {
                    int intID = 0;
                    try {
                        intID = Integer.parseInt(ids[i]);
                    } catch (NumberFormatException nfe) {
                        continue;
                    }
                    if (intID != id) {
                        if (first) first = false;
                        else widgets += ",";
                        widgets += ids[i];
                    }
                }
                if (widgets.length() != 0) {
                    ed.putString(userName + "/" + goalName, widgets);
                    ed.commit();
                } else {
                    ed.remove(userName + "/" + goalName);
                    ed.apply();
                }
            }
        }
        // The editor is shared across all ids, and this final apply covers any edit still pending.
        ed.apply();
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Runs when the last widget of this provider is removed. It clears the whole file except keys
     * that start with "urgent_" and contain no "/"; for example "urgent_a/b" is still removed.
     */
    @Override
    public void onDisabled(Context context) {

        super.onDisabled(context);

        SharedPreferences app_data =
                context.getSharedPreferences(WIDGET_DATA, Context.MODE_PRIVATE);
        Editor ed = app_data.edit();
        // remove all widget data except the urgent flags
        for (String key : app_data.getAll().keySet()) {
            if (!(key.startsWith("urgent_") && !key.contains("/"))) {
                ed.remove(key);
            }
        }
        ed.apply();
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * The base class dispatches the standard widget broadcasts to onUpdate, onDeleted, onDisabled
     * and the other callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        super.onReceive(context, intent);
    }

    /**
     * Redraws each id from its saved mapping, which also schedules its next alarm. Ids with no
     * saved user or goal are left untouched.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}
