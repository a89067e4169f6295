/*
 * Hands built RemoteMessages to a BelvolixFcmListenerService made by Robolectric, after alice is
 * signed in and her goals are synced. It then checks three things: the WorkManager work queued
 * under each tag, the notifications posted, and the timestamps written to the "PushDetails" shared
 * preferences. The second test follows the token: onNewToken uploads it at once, and the unique
 * "checkFCMToken" work from TokenWorker uploads it again. Each path must leave an upload-success
 * timestamp behind.
 */
package com.belvolix.belvolix.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.TestSupport;
import com.belvolix.belvolix.TokenWorker;
import com.belvolix.belvolix.client.NetworkUtilities;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pushes as FCM hands them to the app's service: syncs queued with WorkManager, notifications
 * posted, and the PushDetails diagnostics; the device token reaches the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BelvolixFcmListenerServiceTest {
    /**
     * PushDetails key holding the time of the last successful token upload; both token paths must
     * set it.
     */
    private static final String UPLOADED = "PUSH_DETAILS_LAST_FCM_TOKEN_UPLOAD_SUCCESS_TIMESTAMP";
    private Context mContext;
    private BelvolixFcmListenerService mService;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Granted up front so that posting notifications is not refused on SDKs that require this
        // runtime permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Account account = TestSupport.signIn("alice", "alicepw");
        // Syncs alice's goals with her stored token so her account and goals are in place before
        // any push arrives.
        NetworkUtilities.tryFetchGoals(account, AccountManager.get(mContext).peekAuthToken(account, Belvolix.AUTHTOKEN_BELVOLIX), false, "test");
        mService = Robolectric.buildService(BelvolixFcmListenerService.class).create().get();
    }

    @Test
    public void messagesSyncNotifyAndRecordDiagnostics() throws Exception {
        // a high-priority sync delivered as normal: deprioritised
        mService.onMessageReceived(new RemoteMessage(data("action", "sync", "username", "alice", "slug", "pushups"),
                RemoteMessage.PRIORITY_NORMAL, RemoteMessage.PRIORITY_HIGH));
        // A now-safe sync also posts a notification titled "<slug> now safe" whose text is the
        // safesum (see the checks below).
        mService.onMessageReceived(message("action", "sync", "username", "alice", "slug", "steps",
                "now_safe", "true", "safesum", "safe for 2 days"));
        mService.onMessageReceived(message("action", "alert", "alerttype", "reminder", "username", "alice",
                "slug", "reading", "title", "reading due", "body", "read a chapter"));
        // Countdown in epoch seconds, one hour from now.
        long countdown = System.currentTimeMillis() / 1000 + 3600;
        mService.onMessageReceived(message("action", "zeno", "alerttype", "zeno", "username", "alice",
                "slug", "weight", "title", "weight derails", "body", "weigh in", "countdown", String.valueOf(countdown)));
        // These three cover a deleted goal, an action the service does not know, and a user with
        // no account on this device.
        mService.onMessageReceived(message("action", "delgoal", "username", "alice", "slug", "gone"));
        mService.onMessageReceived(message("action", "shrug", "username", "alice"));
        mService.onMessageReceived(message("action", "sync", "username", "carol", "slug", "pushups"));
        // Runs the main-looper work the messages queued, so the work is enqueued and the
        // notifications are posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WorkInfo.State.SUCCEEDED, onlyWork("username-alice/goalname-pushups").getState());
        assertEquals(WorkInfo.State.SUCCEEDED, onlyWork("username-alice/goalname-steps").getState());
        // Exactly one sync for alice was queued with an empty goal part in its tag.
        assertEquals(WorkInfo.State.SUCCEEDED, onlyWork("username-alice/goalname-").getState());
        // carol is not signed in on this device, so her sync queues nothing.
        assertTrue(work("username-carol").isEmpty());

        // Keyed by title, so the three distinct titles each keep their own entry.
        Map<String, Notification> posted = new HashMap<>();
        for (Notification n : shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            posted.put(n.extras.getString(Notification.EXTRA_TITLE), n);
        // Exactly three notifications are posted: the now-safe one, the reminder and the zeno
        // alert; the plain syncs, delgoal and the unknown action post none.
        assertEquals(3, posted.size());
        assertEquals("safe for 2 days", posted.get("steps now safe").extras.getString(Notification.EXTRA_TEXT));
        assertEquals("read a chapter", posted.get("reading due").extras.getString(Notification.EXTRA_TEXT));
        Notification zeno = posted.get("weight derails");
        // The notification time is the countdown converted to milliseconds; for example, now +
        // 3600 s becomes (now + 3600) × 1000 ms.
        assertEquals(countdown * 1000, zeno.when);
        // The timeout is the time left until the countdown, at most one hour; the 10 s slack
        // allows for the time that passes before the service computes it.
        assertTrue(zeno.getTimeoutAfter() > 3590000 && zeno.getTimeoutAfter() <= 3600000);

        SharedPreferences details = mContext.getSharedPreferences("PushDetails", Context.MODE_PRIVATE);
        // Each of these keys must hold a timestamp; the key is passed as the failure message so a
        // failure names it.
        for (String key : new String[] { "PUSH_DETAILS_LAST_MESSAGE_TIMESTAMP", "PUSH_DETAILS_LAST_DEPRIORITIZED_TIMESTAMP",
                "PUSH_DETAILS_LAST_SYNC_MESSAGE_TIMESTAMP", "PUSH_DETAILS_LAST_NOW_SAFE_MESSAGE_TIMESTAMP",
                "PUSH_DETAILS_LAST_REMINDER_MESSAGE_TIMESTAMP", "PUSH_DETAILS_LAST_GOAL_DELETED_MESSAGE_TIMESTAMP",
                "PUSH_DETAILS_LAST_UNKNOWN_MESSAGE_TIMESTAMP" })
            assertNotNull(key, details.getString(key, null));
        // The pushups sync was sent as high priority but delivered as normal, so alice is recorded
        // as the last deprioritised user.
        assertEquals("alice", details.getString("PUSH_DETAILS_LAST_DEPRIORITIZED_USER", null));
        assertEquals("carol", details.getString("PUSH_DETAILS_LAST_PUSH_FOR_UNKNOWN_ACCOUNT_USERNAME", null));
    }

    @Test
    public void newTokenAndTokenWorkerUploadToken() throws Exception {
        SharedPreferences details = mContext.getSharedPreferences("PushDetails", Context.MODE_PRIVATE);
        mService.onNewToken("token-from-fcm");
        assertEquals("token-from-fcm", details.getString("PUSH_DETAILS_LAST_NEW_TOKEN", null));
        assertNotNull(details.getString(UPLOADED, null));
        // Cleared so that the worker's upload must write the success timestamp afresh.
        details.edit().clear().commit();

        TokenWorker.scheduleFCMTokenCheck();
        WorkInfo check = WorkManager.getInstance(mContext).getWorkInfosForUniqueWork("checkFCMToken").get().get(0);
        // The test driver runs the work only once its constraints are marked as met.
        WorkManagerTestInitHelper.getTestDriver(mContext).setAllConstraintsMet(check.getId());
        // Polls for up to 10 s, idling the main looper each round, until the worker records an
        // upload.
        long end = System.currentTimeMillis() + 10000;
        while (details.getString(UPLOADED, null) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(details.getString(UPLOADED, null));
        assertNull(details.getString("PUSH_DETAILS_LAST_FCM_TOKEN_UPLOAD_ERROR_TIMESTAMP", null));
    }

    private static RemoteMessage message(String... pairs) {
        return new RemoteMessage(data(pairs), RemoteMessage.PRIORITY_NORMAL, RemoteMessage.PRIORITY_NORMAL);
    }

    /**
     * Reads the arguments as key/value pairs; an odd count throws on the last key.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            data.put(pairs[i], pairs[i + 1]);
        return data;
    }

    private List<WorkInfo> work(String tag) throws Exception {
        return WorkManager.getInstance(mContext).getWorkInfosByTag(tag).get();
    }

    private WorkInfo onlyWork(String tag) throws Exception {
        List<WorkInfo> infos = work(tag);
        // Passes the tag as the message, so a wrong count names the tag it was for.
        assertEquals(tag, 1, infos.size());
        return infos.get(0);
    }
}
