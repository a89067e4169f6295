/*
 * Runs one sequence of calls on a single goal timer and checks its notification at each step.
 * start posts an ongoing notification, and stop leaves the timer active but not running, with a
 * stopped title. The notification's content intent opens a GoalDetailView showing the timer's
 * text. Its first action starts the timer again through a KEY_TIMER_PLAYPAUSE intent, and reset
 * removes the notification.
 */
package com.belvolix.belvolix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.TestSupport;
import com.belvolix.belvolix.client.NetworkUtilities;
import com.belvolix.belvolix.ui.GoalDetailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A goal's timer: start, pause and stop keep its ongoing notification in step, and tapping the
 * notification opens the goal screen on the timer; its action starts or pauses the timer.
 */
@RunWith(RobolectricTestRunner.class)
public class GoalTimerTest {
    private static final String GOAL = "reading";

    @Test
    public void startPauseStopWithNotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Account account = TestSupport.signIn("alice", "alicepw");
        // Only the reading goal is fetched, using the token AccountManager already holds for alice
        // after sign-in.
        NetworkUtilities.tryFetchGoal(account, GOAL, AccountManager.get(app)
                .peekAuthToken(account, Belvolix.AUTHTOKEN_BELVOLIX), true, "test");
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // The check after the playpause action looks the timer up again by the same user and goal,
        // so the detail screen and this test have to reach the same timer state through
        // findOrCreate.
        GoalTimer timer = GoalTimer.findOrCreate("alice", GOAL);
        timer.start();
        Notification shown = notifications.getNotification(timer.mNotificationId);
        // FLAG_ONGOING_EVENT stops the user from swiping the notification away while the timer is
        // started.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("alice/" + GOAL + ": " + app.getText(R.string.notif_timer_started),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        timer.stop();
        assertTrue(timer.isActive() && !timer.isRunning());
        shown = notifications.getNotification(timer.mNotificationId);
        assertEquals("alice/" + GOAL + ": " + app.getText(R.string.notif_timer_stopped),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Sending the content intent only records the activity start on the application shadow.
        // Robolectric does not launch it, so the test builds the screen from that intent itself.
        shown.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        GoalDetailView screen = Robolectric.buildActivity(GoalDetailView.class, opened).setup().get();
        // The time field must show exactly timer.toString() for the stopped timer.
        assertEquals(timer.toString(), ((TextView) screen.findViewById(R.id.detm_time)).getText().toString());

        // the notification's action opens the goal screen with "playpause", which starts the timer
        shown.actions[0].actionIntent.send();
        Intent playPause = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Belvolix.KEY_TIMER_PLAYPAUSE, playPause.getAction());
        Robolectric.buildActivity(GoalDetailView.class, playPause).setup();
        assertTrue(GoalTimer.findOrCreate("alice", GOAL).isRunning());

        // Unlike stop, reset cancels the notification, so its id no longer maps to one.
        timer.reset();
        assertNull(notifications.getNotification(timer.mNotificationId));
    }
}
