/*
 * Tracks elapsed time on one user's goal, keeps it in a GoalTimerDataSource row, and mirrors its
 * state in an ongoing notification. The time is split into mStartTime, the epoch-millisecond start
 * of the running interval (-1 when stopped), and mCurrentTime, the milliseconds from finished
 * intervals. start, stop and reset change these fields, write the whole object through
 * updateDatabase, and then post or cancel the notification. The notification's tap and play/pause
 * actions both open GoalDetailView for the same user and goal.
 */
package com.belvolix.belvolix.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.database.GoalTimerDataSource;
import com.belvolix.belvolix.ui.GoalDetailView;

import java.util.Calendar;
import java.util.Random;

/**
 *  Represents a timer associated with Belvolix goals.  Implemented using
 *  a GoalTimerDataSource to ensure it persists across application launches
 *  and restarts.
 */
public class GoalTimer {
    private static final String TAG = GoalTimer.class.getSimpleName();
    private static final boolean LOCAL_LOGV = false; // verbose log

    /* The actual timer state data, independent of the source which saves it.  */
    public long mId=-1;
    public String mUsername;
    public String mGoalSlug;
    /**
     * Running means this is positive; stop and reset set it to -1, and toString and getHours read
     * it to decide whether to add the live interval.
     */
    public long mStartTime;
    /**
     * Sum of finished intervals in milliseconds; while running, the shown time is this plus now()
     * minus mStartTime.
     */
    public long mCurrentTime;
    public int mNotificationId; // For finding and cancelling the notification

    /**
     * Created on first use by getTimerSource and shared by every instance's updateDatabase.
     */
    private static GoalTimerDataSource mTimerSource = null;
    private static Random mRandom = new Random();
    /**
     * Fetched from the first Context given to showNotification or hideNotification, then reused by
     * all instances.
     */
    private static NotificationManager mNotificationManager;

    /**
     * A second source, used only by findOrCreate and created on its first call.
     */
    private static GoalTimerDataSource sTimerSource = null;

    /**
     * Wall-clock epoch milliseconds; all start and stop arithmetic uses this value.
     */
    public static long now() {
        long nowMillis = Calendar.getInstance().getTimeInMillis();

        return nowMillis;
    }

    @Override
    public String toString() {

        // Example: started 90,500 ms ago with 3,000 ms stored gives 93,500 ms; when stopped, only
        // the stored total counts.
        long time = mStartTime < 0 ? mCurrentTime : (now() - mStartTime + mCurrentTime);
        // Rounds to whole seconds, so 93,500 ms becomes 94 s and prints as 00:01:34.
        long totalSeconds = Math.round(time / 1000.0);
        long seconds = totalSeconds % 60;
        long minutes = totalSeconds / 60 % 60;
        // Hours do not wrap at 24, so 90,000 s prints as 25:00:00.
        long hours = totalSeconds / 3600;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    public double getHours() {
        long time = mStartTime < 0 ? mCurrentTime : (now() - mStartTime + mCurrentTime);
        // Rounds to whole seconds before converting, so 5,400 s gives 1.5 h.
        double hours = Math.round(time / 1000.0) / 3600.0;

        // Keeps three decimals, so 100 s, about 0.02778 h, becomes 0.028.
        return Math.rint(1000*hours) / 1000;
    }

    public boolean isActive() {
        // A paused timer with stored time still counts as active, not only a running one.
        return mStartTime > 0 || mCurrentTime != 0;
    }

    public boolean isRunning() {
        return mStartTime > 0;
    }
    public void reset() {
        mStartTime = -1;
        mCurrentTime = 0;
        // Persists the zeroed state first, then removes this timer's notification.
        updateDatabase();
        hideNotification(Belvolix.getAppContext());
    }

    public void start() {
        // Returns early so a second start cannot overwrite mStartTime and drop the interval
        // already running.
        if (isRunning()) {
            return;
        }

        mStartTime = now();
        updateDatabase();
        showNotification(Belvolix.getAppContext());
    }

    public void stop() {
        if (!isRunning()) {
            return;
        }
        // The interval is added before mStartTime is cleared, because the sum needs its old value.
        mCurrentTime += now() - mStartTime;
        mStartTime = -1;
        updateDatabase();
        // Stopping reposts the notification with the stopped text instead of cancelling it.
        showNotification(Belvolix.getAppContext());
    }

    public GoalTimer(String mUsername, String mGoalSlug) {
        mNotificationId = mRandom.nextInt(Integer.MAX_VALUE);  // Avoids negative numbers

        this.mUsername = mUsername;
        this.mGoalSlug = mGoalSlug;
        // reset writes the blank state to the database and cancels any notification under the new
        // id.
        reset();
    }

    private static GoalTimerDataSource getTimerSource() {

        if(mTimerSource == null) {
            mTimerSource = new GoalTimerDataSource(Belvolix.getAppContext());
        }

        return(mTimerSource);
    }

    /**
     * Locks on the instance; each call opens the source, writes every field of this timer, and
     * closes it again.
     */
    synchronized private void updateDatabase() {
        GoalTimerDataSource timers = getTimerSource();

        timers.open();
        timers.updateTimer(this);
        timers.close();
    }

    /**
     * Locks on the class, so concurrent lookups run their open, find and close steps one after
     * another on the shared source.
     */
    public static synchronized GoalTimer findOrCreate(String username, String goalslug) {
        
        if (sTimerSource == null) {
            sTimerSource = new GoalTimerDataSource(Belvolix.getAppContext());
        }
        sTimerSource.open();
        GoalTimer timer = sTimerSource.findOrCreateTimer(username, goalslug);
        sTimerSource.close();
        return timer;
    }

    private void hideNotification(Context context) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotificationManager.cancel(mNotificationId);
    }

    private PendingIntent makePendingIntentForGoalDetail(Context context, String requestedUser, String requestedGoalID) {
        Intent intent = new Intent(context, GoalDetailView.class);
        Bundle extras = new Bundle();
        extras.putString("user", requestedUser);
        extras.putString("goal", requestedGoalID);
        extras.putBoolean("timer", true);
        // The data URI makes intents for different goals unequal when PendingIntents are matched,
        // since extras are ignored in that match.
        intent.setDataAndType(Uri.parse(requestedUser + "/" + requestedGoalID), "text/plain");
        intent.putExtras(extras);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A new random request code for each notification update yields a separate PendingIntent
        // rather than reusing an earlier one.
        int randomRequestCode = mRandom.nextInt(Integer.MAX_VALUE);  // can't be negative
        PendingIntent menuPendingIntent = PendingIntent.getActivity(context, randomRequestCode,
                                                                    intent, flags);

        return menuPendingIntent;
    }

    private PendingIntent makePendingIntentForPlayPause(Context context, String requestedUser, String requestedGoalID) {
        Intent intent = new Intent(context, GoalDetailView.class);
        Bundle extras = new Bundle();
        extras.putString("user", requestedUser);
        extras.putString("goal", requestedGoalID);
        extras.putBoolean("timer", true);
        
        intent.setDataAndType(Uri.parse(requestedUser + "/" + requestedGoalID), "text/plain");
        intent.putExtras(extras);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The "playpause" action marks this intent apart from the content intent, which sets no
        // action.
        intent.setAction("playpause");
        // Fixed request code 300: with FLAG_UPDATE_CURRENT, the same goal reuses and updates one
        // PendingIntent, and the data URI still separates goals.
        PendingIntent menuPendingIntent = PendingIntent.getActivity(context, 300,
                                                                    intent, flags);

        return menuPendingIntent;
}

private void showNotification(Context context) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        String gid = mUsername+"/"+mGoalSlug;
        String tickerText;
        String contentText;

        // The running state picks both texts, and "ggg" in the ticker template is replaced by
        // user/goal.
        if (isRunning()) {
            contentText = context.getText(R.string.notif_timer_started).toString();
            tickerText = context.getText(R.string.notif_timer_ticker_start).toString().replaceAll("ggg", gid);
        } else {
            contentText = context.getText(R.string.notif_timer_stopped).toString();
            tickerText = context.getText(R.string.notif_timer_ticker_stop).toString().replaceAll("ggg", gid);
        }

        PendingIntent menuPendingIntent =
            makePendingIntentForGoalDetail(context, mUsername, mGoalSlug);

        // In the title template, "ggg" becomes user/goal and "ttt" becomes the started or stopped
        // text.
        final String title =
            context.getText(R.string.notif_timer_title).toString().replaceAll("ggg", gid).replaceAll("ttt", contentText);

        Notification notification =
            new NotificationCompat.Builder(context, context.getString(
                R.string.timer_notification_channel_id))
            .setSmallIcon(R.drawable.ticker_logo)
            .setContentIntent(menuPendingIntent)
            .addAction(R.drawable.ticker_logo, context.getText(R.string.notif_timer_playpause),
                       makePendingIntentForPlayPause(context, mUsername, mGoalSlug))
            .setTicker(tickerText)
            .setContentTitle(title)
            .setCategory(Notification.CATEGORY_ALARM)
                        .setWhen(System.currentTimeMillis())
            .build();

        // Marks the notification ongoing so it stays until hideNotification cancels it.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        // Posting under the timer's own id replaces its earlier notification, not adding another.
        mNotificationManager.notify(mNotificationId, notification);
    }
}
