/*
 * Runs one-time syncs through SyncWorker under WorkManager's test driver and checks the outcome
 * against the server at NetworkUtilities.BASE_URL. A receiver for SYNC_COMPLETED_EVENT appends
 * each broadcast's "origin" extra to a list. waitForBroadcasts pumps the main looper until that
 * list reaches a given size, so each step waits for its own sync before asserting. served reads
 * bob's "writing" goal straight from the server with the account's token. The steps depend on
 * their order: the first sync fills DataStore, the second sends the buffered point, and the third
 * targets a goal that is absent.
 */
package com.belvolix.belvolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.belvolix.belvolix.client.NetworkUtilities;
import com.belvolix.belvolix.util.DataPoint;
import com.belvolix.belvolix.util.Utilities;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One-time syncs as the UI requests them, run by WorkManager against the server stand-in: the
 * goals and their points are stored, a point buffered while offline is sent first, and the
 * completion broadcast carries the sync's origin. Uses bob's goal "writing" (other tests count
 * its points relatively).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncWorkerTest {
    @Test
    public void syncStoresGoalsFlushesBufferAndBroadcastsOrigin() throws Exception {
        // signIn also initialises the test WorkManager, which syncOnce and syncOnceWithDelay rely
        // on.
        Account bob = TestSupport.signIn("bob", "bobpw");
        Context context = RuntimeEnvironment.getApplication();
        List<String> origins = new ArrayList<>();
        // Registered before any sync is requested so that no completion broadcast is missed; the
        // receiver runs on the main looper, which waitForBroadcasts idles.
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                origins.add(intent.getStringExtra("origin"));
            }
        }, new IntentFilter(SyncWorker.SYNC_COMPLETED_EVENT), ContextCompat.RECEIVER_NOT_EXPORTED);

        // No goal is named here, and afterwards the test expects both "coffee" and "writing" to be
        // in bob's stored list.
        SyncWorker.syncOnce("bob", null, SyncWorker.ORIGIN_MANUAL_ALL, false);
        waitForBroadcasts(origins, 1);
        assertEquals(SyncWorker.ORIGIN_MANUAL_ALL, origins.get(0));
        assertTrue(DataStore.goalInList("bob", "coffee") && DataStore.goalInList("bob", "writing"));
        String token = AccountManager.get(context).peekAuthToken(bob, Belvolix.AUTHTOKEN_BELVOLIX);
        // Compares the server's numpts with the number of points stored locally, so every point
        // the server holds for "writing" must have been stored.
        assertEquals(served(token).getInt("numpts"), DataStore.getDataPoints("bob", "writing").length());

        // A point buffered while offline goes out with the next sync
        DataPoint point = new DataPoint("0", "bob", "writing");
        // Value 7 with a distinctive comment, so that the served datapoints can be searched for it
        // after the sync.
        point.set(Utilities.now(), 7, "buffered offline");
        // The request id uses the current time, so a repeated run buffers a point with a different
        // id.
        point.setRequestId("offline-" + Utilities.now());
        point.setState("add");
        DataStore.bufferPoint(point);
        // This request waits for an initial delay, so it stays ENQUEUED until the loop below marks
        // that delay as met; without the loop no second broadcast arrives within the wait.
        SyncWorker.syncOnceWithDelay("bob", null, 8, "delayed", false);
        // Only work tagged for bob that is still ENQUEUED is released; the earlier sync's work is
        // in a different state by now.
        for (WorkInfo work : WorkManager.getInstance(context).getWorkInfosByTag("username-bob").get())
            if (work.getState() == WorkInfo.State.ENQUEUED)
                WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work.getId());
        waitForBroadcasts(origins, 2);
        assertEquals("delayed", origins.get(1));
        // The buffered comment appears in the server's datapoints only if the sync sent the point.
        assertTrue(served(token).getJSONArray("datapoints").toString().contains("buffered offline"));

        // A goal no longer in the list is skipped, and the sync still ends for the widgets
        SyncWorker.syncOnce("bob", "deleted-goal", "skipped", false);
        // A third broadcast must still arrive even though the named goal is not in bob's list.
        waitForBroadcasts(origins, 3);
        assertEquals("skipped", origins.get(2));
    }

    /**
     * Idles the main looper and sleeps 50 ms per round for up to 10 s, then asserts the exact
     * count. For example, with count 2 and only one broadcast after 10 s, the test fails, and so
     * would a third, unexpected broadcast.
     */
    private static void waitForBroadcasts(List<String> origins, int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (origins.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(count, origins.size());
    }

    private static JSONObject served(String token) throws Exception {
        // Asks for the goal together with its datapoints; the test reads both numpts and the
        // datapoints array from this response.
        URL url = new URL(NetworkUtilities.BASE_URL + "/api/v1/users/bob/goals/writing.json?datapoints=true&access_token=" + token);
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
