/*
 * Loads the account's active goals and their thumbnails on a background thread, posting progress
 * and the finished list through the handler to the context, which must be a GoalListView. The
 * thread checks for interruption after each goal, and an interrupted run posts no result.
 */
package com.belvolix.belvolix;

import android.accounts.Account;
import android.content.Context;
import android.os.Handler;

import com.belvolix.belvolix.ui.GoalListView;
import com.belvolix.belvolix.util.Goal;
import com.belvolix.belvolix.util.Utilities;

import java.util.ArrayList;

public class GoalUpdater {
    private static final String TAG = "GoalUpdater";
    private static final boolean LOCAL_LOGV = false;

    /**
     * The returned thread is the one that can be interrupted to cancel the update.
     */
    public static Thread update(final Account account, final Handler handler,
                                final Context context) {
        return Utilities.runOnThread(new Runnable() {
            public void run() {
                updateGoals(account, handler, context);
            }
        });
    }

    private static void sendResult(final ArrayList<Goal> goals, final Handler handler,
                                   final Context context) {
        // With no handler or context, the result is dropped rather than posted.
        if (handler == null || context == null) return;
        handler.post(new Runnable() {
            public void run() {
                ((GoalListView) context).updateCompleted(goals);
            }
        });
    }

    private static void sendProgress(final int progressOf, final int progressTo, final Handler handler,
            final Context context) {
        handler.post(new Runnable() {
            public void run() {
                ((GoalListView) context).updateProgress(progressOf, progressTo);
            }
        });
    }

    private static void updateGoals(Account account, Handler handler,
                                    final Context context) {
        final ArrayList<Goal> goals = new ArrayList<>(0);

        DataStore.getInstance();
        sendProgress(0, 100, handler, context);
        ArrayList<Goal> activegoals = Utilities.getActiveGoals(account);

        sendProgress(10, 100, handler, context);

        sendProgress(20, 100, handler, context);
        int numgoals = activegoals.size();
        // Progress is reported as i*100 + startPoint out of numUpds; with 4 goals numUpds is 500
        // and startPoint 100, giving 100, 200, 300 and 400 of 500, that is 20% to 80%.
        int numUpds = 1000 * numgoals/8;
        int startPoint = numUpds*2/10;
        for (int i = 0; i < numgoals; i++) {
            Goal tempGoal = activegoals.get(i);
            try {
                tempGoal.mThumb = DataStore.getThumb(tempGoal.mUserID, tempGoal.mGoalID);
            } catch (DataStore.DataException e) {
                // The goal is still added, keeping whatever thumbnail it already had.
                Belvolix.logNonFatalException(e);
            }
            goals.add(tempGoal);

            sendProgress(i * 100 + startPoint, numUpds, handler, context);

            // This also clears the interrupt flag; returning here skips the final progress and
            // result.
            if (Thread.interrupted()) {
                return;
            }
        }

        sendProgress(100, 100, handler, context);
        sendResult(goals, handler, context);
    }
}
