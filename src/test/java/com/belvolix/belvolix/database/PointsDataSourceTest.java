package com.belvolix.belvolix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;

import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.TestSupport;
import com.belvolix.belvolix.client.BelvolixAPI;
import com.belvolix.belvolix.client.NetworkUtilities;
import com.belvolix.belvolix.util.DataPoint;
import com.belvolix.belvolix.util.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The points store: a goal sync fills it with the server's datapoints, which DataStore reads
 * back; a point added through BelvolixAPI is stored once with its server id, and deleting it by
 * id takes it out again.
 */
@RunWith(RobolectricTestRunner.class)
public class PointsDataSourceTest {
    private static final String SLUG = "writing";

    @Test
    public void syncFillsStoreAndAddedPointIsStoredAndDeleted() throws Exception {
        Account account = TestSupport.signIn("bob", "bobpw");
        JSONObject goal = NetworkUtilities.tryFetchGoal(account, SLUG, null, false, "test");
        int numpts = DataStore.getDataPoints("bob", SLUG).length();
        assertEquals(goal.getInt("numpts"), numpts);

        DataPoint point = new DataPoint("0", "bob", SLUG);
        point.set(Utilities.now(), 2.5, "points test");
        BelvolixAPI.addPoint(account, point);
        JSONArray points = DataStore.getDataPoints("bob", SLUG);
        assertEquals(numpts + 1, points.length());
        String id = null;
        for (int i = 0; i < points.length(); i++)
            if (point.mRequestId.equals(points.getJSONObject(i).optString("requestid")))
                id = points.getJSONObject(i).optString("id", null);
        assertTrue(id != null);

        BelvolixAPI.deletePoint(account, new DataPoint(id, "bob", SLUG));
        points = DataStore.getDataPoints("bob", SLUG);
        assertEquals(numpts, points.length());
        assertTrue(!points.toString().contains(id));
    }
}
