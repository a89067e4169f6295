/*
 * Posts its own point with a fixed comment to bob's "writing", syncs, and opens DataListView the
 * way the goal screen does. It then drives DataEditView twice, first to edit the point and then to
 * delete it. The editor is built by hand from the intent the list recorded, and returnResult waits
 * for it to finish and passes its result back to the list. servedPoint reads the server's JSON
 * directly, and row finds the point's position in the list adapter; both look the point up by
 * COMMENT.
 */
package com.belvolix.belvolix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.TestSupport;
import com.belvolix.belvolix.client.NetworkUtilities;
import com.belvolix.belvolix.util.DataPoint;
import com.belvolix.belvolix.util.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A goal's datapoints list against the server stand-in: a tapped row opens the edit screen, an
 * edited value reaches the server and shows in the reloaded list, and a deleted point is gone from
 * the server. Works on a point of its own on bob's goal "writing".
 */
@RunWith(RobolectricTestRunner.class)
public class DataEditViewTest {
    /**
     * Identifies this test's point in both the list and the server's answer, since other points on
     * the goal come and go.
     */
    private static final String COMMENT = "edit screen test";
    private String mToken;

    @Test
    public void editedAndDeletedPointsReachServerAndList() throws Exception {
        Account bob = TestSupport.signIn("bob", "bobpw");
        // Kept for the direct server reads in servedPoint.
        mToken = AccountManager.get(RuntimeEnvironment.getApplication()).peekAuthToken(bob, Belvolix.AUTHTOKEN_BELVOLIX);
        JSONObject mine = new JSONObject().put("timestamp", Utilities.now()).put("value", 11)
                .put("comment", COMMENT).put("requestid", "edit-" + Utilities.now());
        assertNotNull(NetworkUtilities.sendPoint("bob", "writing", mine));
        // Fetches the goal with its points so the list shows the new point when it opens.
        NetworkUtilities.tryFetchGoal(bob, "writing", mToken, true, "test");

        // as GoalDetailView's menu starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataListView.class);
        intent.putExtra("user", "bob");
        intent.putExtra("goal", "writing");
        // setup takes the activity through create, start and resume.
        DataListView list = Robolectric.buildActivity(DataListView.class, intent).setup().get();

        DataEditView edit = openEditor(list);
        ((EditText) edit.findViewById(R.id.dev_value)).setText("22");
        edit.findViewById(R.id.dev_update).performClick();
        // The list reloads only after it receives the editor's result.
        returnResult(list, edit);
        assertEquals(22, servedPoint().getDouble("value"), 0);
        ListView rows = list.findViewById(R.id.dlv_list);
        // Builds the row's view from the adapter; the value shows in double form, so 22 is
        // displayed as "22.0".
        TextView value = rows.getAdapter().getView(row(list), null, rows).findViewById(R.id.dli_value);
        assertEquals("22.0", value.getText().toString());

        edit = openEditor(list);
        edit.findViewById(R.id.dev_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnResult(list, edit);
        assertNull(servedPoint());
        // -1 means no row in the reloaded list has this test's comment.
        assertEquals(-1, row(list));
        list.finish();
        // After the changes, the list's result intent reports them through KEY_DATACHANGED.
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra(DataListView.KEY_DATACHANGED, false));
    }

    /* Taps this test's row and starts the editor with the intent the list started */
    private static DataEditView openEditor(DataListView list) {
        ListView rows = list.findViewById(R.id.dlv_list);
        // Robolectric records the startActivityForResult call without launching the activity.
        shadowOf(rows).performItemClick(row(list));
        // Only peeks, leaving the request queued for returnResult to take.
        Intent started = shadowOf(list).peekNextStartedActivityForResult().intent;
        assertEquals(DataEditView.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(DataEditView.class, started).setup().get();
    }

    /* Waits for the editor to finish with RESULT_OK and hands its result back to the list */
    private static void returnResult(DataListView list, DataEditView edit) throws Exception {
        // Waits up to 10 s for the editor to finish once its server call completes, idling the
        // main looper meanwhile.
        long end = System.currentTimeMillis() + 10000;
        while (!edit.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Takes the request queued by openEditor; receiveResult needs that intent to route the
        // result to the list's onActivityResult.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // Lets the list's reload run before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int row(DataListView list) {
        ListAdapter adapter = ((ListView) list.findViewById(R.id.dlv_list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (COMMENT.equals(((DataPoint) adapter.getItem(i)).mComment))
                return i;
        return -1;
    }

    private JSONObject servedPoint() throws Exception {
        // datapoints=true makes the server include the goal's points, which are read without going
        // through DataStore.
        URL url = new URL(NetworkUtilities.BASE_URL + "/api/v1/users/bob/goals/writing.json?datapoints=true&access_token=" + mToken);
        try (InputStream in = url.openStream()) {
            JSONArray points = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("datapoints");
            for (int i = 0; i < points.length(); i++)
                if (COMMENT.equals(points.getJSONObject(i).getString("comment")))
                    return points.getJSONObject(i);
            return null;
        }
    }
}
