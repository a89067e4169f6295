package com.belvolix.belvolix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accounts.Account;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.TestSupport;
import com.belvolix.belvolix.util.DataPoint;
import com.belvolix.belvolix.util.Utilities;
import com.belvolix.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in, sync and point changes through the app's own NetworkUtilities/BelvolixAPI against the
 * server stand-in. Tests that change points use bob's goals.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilitiesTest {
    @Test
    public void signInGivesTokenOnlyForTheRightPassword() {
        StandInServer.ensureRunning();
        // The two calls differ only in the password; a null result means the sign-in was refused.
        assertNull(BelvolixAPI.authenticate(Belvolix.PROVIDER_BELVOLIX, "alice", null, null, "wrong", null, null, null, false));
        assertNotNull(BelvolixAPI.authenticate(Belvolix.PROVIDER_BELVOLIX, "alice", null, null, "alicepw", null, null, null, false));
    }

    @Test
    public void interruptedTokenListingReturnsQuietly() throws Exception {
        TestSupport.signIn("bob", "bobpw");
        // The interrupt flag is set before the call, and the test passes as long as
        // deviceTokenList returns without throwing.
        Thread.currentThread().interrupt();
        try {
            NetworkUtilities.deviceTokenList("bob");
        } finally {
            // Thread.interrupted clears the flag so later code on this runner thread does not see
            // a pending interrupt.
            Thread.interrupted();
        }
    }

    @Test
    public void syncStoresGoalsWithTheirPointsAndLaterChanges() throws Exception {
        Account bob = TestSupport.signIn("bob", "bobpw");
        NetworkUtilities.tryFetchGoals(bob, null, false, "test");
        assertEquals(2, DataStore.getGoals("bob", false).length());
        int before = DataStore.getDataPoints("bob", "coffee").length();
        // After a full sync, the stored point count must equal the numpts figure in the goal's
        // stats.
        assertEquals(DataStore.getGoalStats("bob", "coffee").getInt("numpts"), before);

        // A point added elsewhere reaches the next (differential) sync
        JSONObject elsewhere = new JSONObject().put("timestamp", Utilities.now()).put("value", 1)
                .put("comment", "from the web").put("requestid", "web-" + Utilities.now());
        // Posts the point to the server directly; a non-null result means the server accepted it.
        assertNotNull(NetworkUtilities.sendPoint("bob", "coffee", elsewhere));
        NetworkUtilities.tryFetchGoals(bob, null, false, "test");
        JSONArray points = DataStore.getDataPoints("bob", "coffee");
        // Exactly one more point than before: the later sync adds the new point without dropping
        // or repeating the earlier ones.
        assertEquals(before + 1, points.length());
        assertNotNull(find(points, "from the web"));
    }

    @Test
    public void addedEditedAndDeletedPointsAreServedBack() throws Exception {
        Account bob = TestSupport.signIn("bob", "bobpw");
        NetworkUtilities.tryFetchGoals(bob, null, false, "test");
        DataPoint point = new DataPoint("0", "bob", "writing");
        point.set(Utilities.now(), 321, "edit me");
        // addPoint reports success as 1.
        assertEquals(1, BelvolixAPI.addPoint(bob, point));
        JSONObject served = servedPoint(bob, "edit me");
        assertEquals(321, served.getDouble("value"), 0);

        // Built from the server's copy, so the edit carries the point's server-side identity
        // rather than the local "0".
        DataPoint edited = new DataPoint(served, "bob", "writing");
        edited.mValue = 654;
        assertEquals(1, BelvolixAPI.updatePoint(bob, edited));
        assertEquals(654, servedPoint(bob, "edit me").getDouble("value"), 0);

        assertEquals(1, BelvolixAPI.deletePoint(bob, edited));
        // servedPoint fetches again, so null here means the server no longer serves the deleted
        // point.
        assertNull(servedPoint(bob, "edit me"));
    }

    /* Fetches the goal's points from the stand-in afresh and returns the one with this comment */
    private static JSONObject servedPoint(Account account, String comment) throws Exception {
        NetworkUtilities.tryFetchGoal(account, "writing", null, true, "test");
        return find(DataStore.getDataPoints(account.name, "writing"), comment);
    }

    /**
     * Scans the points in order and returns the first whose comment matches exactly, or null if
     * none match; getString throws if a point has no comment.
     */
    private static JSONObject find(JSONArray points, String comment) throws Exception {
        for (int i = 0; i < points.length(); i++)
            if (comment.equals(points.getJSONObject(i).getString("comment")))
                return points.getJSONObject(i);
        return null;
    }
}
