/*
 * Supplies the rows of a user's urgent-goals widget list. The constructor takes the widget ID from
 * an extra and the username from the intent's action, as UrgentWidget sets them, and loads that
 * user's goals. onDataSetChanged reloads the goals when the widget asks. getViewAt turns one goal
 * into a row with a color, safe-days text, a status icon and a fill-in intent that completes the
 * widget's click template.
 */
package com.belvolix.belvolix;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.belvolix.belvolix.database.GoalsDataSource;
import com.belvolix.belvolix.util.Goal;
import com.belvolix.belvolix.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class UrgentWidgetListProvider implements RemoteViewsService.RemoteViewsFactory {
	private Context context = null;
	private int appWidgetId;
	private String mUsername = null;

	/**
	 * Replaced whole by each load; this initial list only matters before the first load.
	 */
	private ArrayList<Goal> listItemList = new ArrayList<Goal>(10);
	private static final String TAG = "UrgentWidgetListProv";
	private static final boolean LOCAL_LOGV = BuildConfig.DEBUG & false;

	public UrgentWidgetListProvider(Context c, Intent intent) {
		context = c;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		// The action carries the username, not an Android action string.
		mUsername = intent.getAction();
		populateListItem(mUsername);
	}

	/**
	 * Reads every goal for the user between openForRead and closeForRead, then sorts them with
	 * Utilities.sortGoals, which sets the row order.
	 */
	private void populateListItem(String username) {
		GoalsDataSource goalsDS = GoalsDataSource.getInstance();
		GoalsDataSource.openForRead();
		listItemList = goalsDS.getAllGoals(username);
		GoalsDataSource.closeForRead();
		Utilities.sortGoals(listItemList);
	}

	@Override
	public int getCount() {
		return listItemList.size();
	}

	@Override
	public long getItemId(int position) {
		// Positions double as IDs, and hasStableIds returns false to match, since a reload can
		// move a goal to another position.
		return position;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the widget host show its default loading view.
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		final RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.urgent_item);
		Goal g;

		try {
			// A position past the end of the list is logged and reported through
			// logMessageToCrashlytics, and null is returned for that row.
			g = listItemList.get(position);
		} catch (IndexOutOfBoundsException iobe) {
			String errMsg = "UrgentWidgetListProvider.java: getViewAt():" + position + " out of bounds";
			Belvolix.logMessageToCrashlytics(errMsg);
			Log.w(TAG, errMsg);
			return null;
		}

		// Build a randomized action key for the fill-in intent
		Random rand = new Random();
		// reqcode lies in 0..99, which gives an action such as "user/goal/42".
		int reqcode = rand.nextInt(100);
		String datakey = g.mUserID + "/" + g.mGoalID + "/" + reqcode;
		// Update the safe-days and color
		boolean nearSuccess = g.nearSuccess();
		// The row color depends on mLane times mYaw, the safe-day count and whether the goal is
		// near success.
		int bgcolor = Utilities.getColor(g.mLane * g.mYaw, g.mSafeDays, nearSuccess);
		String daysLeft = g.safeDayText(true);

		// Populate the view with data
		remoteView.setInt(R.id.uli_color, "setBackgroundColor", bgcolor);
		remoteView.setTextViewText(R.id.uli_goal, g.mGoalID);
		remoteView.setTextViewText(R.id.uli_safedays, daysLeft);

		// Determine if a deadline has passed since last datapoint. If so, hide all icons
		Calendar deadline = Calendar.getInstance(g.mTZ);
		// deadline is today's midnight in the goal's zone plus mDeadline seconds; for example, an
		// mDeadline of 3600 gives 01:00 today.
		deadline.set(Calendar.HOUR_OF_DAY, 0);
		deadline.set(Calendar.MINUTE, 0);
		deadline.set(Calendar.SECOND, 0);
		deadline.add(Calendar.SECOND, g.mDeadline);

		final boolean pending = g.pointsPending();
		final boolean stale = DataStore.isGoalStale(g.mUserID, g.mGoalID);
		// mLastPointDate is compared in seconds. The states are checked in order: if nothing is
		// stale or pending but the last point came before today's deadline, every icon is hidden;
		// if nothing is stale or pending otherwise, a check is shown; stale data alone shows
		// refresh; any pending points show the upload icon.
		if (!stale && !pending && g.mLastPointDate < deadline.getTimeInMillis() / 1000) {
			// The deadline passed since last datapoint. Hide all icons for this goal
			remoteView.setViewVisibility(R.id.uli_checkmark, View.GONE);
			remoteView.setViewVisibility(R.id.uli_refresh, View.GONE);
			remoteView.setViewVisibility(R.id.uli_icon, View.INVISIBLE);
		} else if (!pending && !stale) {
			// No datapoints pending and no stale data. Show a check
			remoteView.setViewVisibility(R.id.uli_checkmark, View.VISIBLE);
			remoteView.setViewVisibility(R.id.uli_refresh, View.GONE);
			remoteView.setViewVisibility(R.id.uli_icon, View.GONE);
		} else if (!pending) {
			// Stale but no pending datapoints.  Show a refresh.
			remoteView.setViewVisibility(R.id.uli_checkmark, View.GONE);
			remoteView.setViewVisibility(R.id.uli_refresh, View.VISIBLE);
			remoteView.setViewVisibility(R.id.uli_icon, View.GONE);
		} else {
			// Datapoints pending. Show uploading / important icon
			remoteView.setViewVisibility(R.id.uli_checkmark, View.GONE);
			remoteView.setViewVisibility(R.id.uli_refresh, View.GONE);
			remoteView.setViewVisibility(R.id.uli_icon, View.VISIBLE);
		}

		// Set a template "fill-in" intent to handle activation
		String uniqueId = System.currentTimeMillis() + "";
		// Both the action and the category vary, the category being the current millisecond count,
		// so the rows' fill-in intents do not compare as equal. The extras give GoalDetailView its
		// user and goal.
		Intent fillInIntent = new Intent();
		fillInIntent.setAction(datakey);
		fillInIntent.addCategory(uniqueId);
		fillInIntent.putExtra("user", g.mUserID);
		fillInIntent.putExtra("goal", g.mGoalID);
		remoteView.setOnClickFillInIntent(R.id.uli_layout, fillInIntent);

		return remoteView;
	}

	@Override
	public int getViewTypeCount() {
		// Every row uses the single urgent_item layout.
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {
		populateListItem(mUsername);
	}

	@Override
	public void onDestroy() {
	}

}
