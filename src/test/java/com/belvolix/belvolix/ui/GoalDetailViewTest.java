package com.belvolix.belvolix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;


import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.TestSupport;
import com.belvolix.belvolix.client.NetworkUtilities;
import com.belvolix.belvolix.util.Goal;
import com.belvolix.belvolix.util.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The goal screen against the server stand-in: each entry method's point reaches the server
 * (counts are compared before and after, as other tests add points too), and the menu opens the
 * goal's datapoints.
 */
@RunWith(RobolectricTestRunner.class)
public class GoalDetailViewTest {
    private static final String GOAL = "pushups";
    private String mToken;

    @Before
    public void setUp() throws Exception {
        Account account = TestSupport.signIn("alice", "alicepw");
        mToken = AccountManager.get(RuntimeEnvironment.getApplication())
                .peekAuthToken(account, Belvolix.AUTHTOKEN_BELVOLIX);
        // Fetches the goal with its points so the screen finds it in the store.
        NetworkUtilities.tryFetchGoal(account, GOAL, mToken, true, "test");
    }

    @Test
    public void typedValueReachesServer() throws Exception {
        GoalDetailView screen = open();
        TextView rate = screen.findViewById(R.id.gdv_rate);
        assertTrue(rate.getText().length() > 0);
        int lane = ((ColorDrawable) screen.findViewById(R.id.gdv_status_frame).getBackground()).getColor();
        // 4.5:1 is the WCAG contrast minimum for normal text; the rate must meet it on the lane
        // colour.
        assertTrue(TestSupport.contrast(rate.getCurrentTextColor(), lane) >= 4.5);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.gdv_graph).getVisibility());

        EditText value = screen.findViewById(R.id.dest_value);
        value.setText("");
        screen.findViewById(R.id.dest_add).performClick();
        // An empty value is refused with a toast, and no point is sent.
        assertTrue(ShadowToast.showedToast(screen.getText(R.string.de_invalid_point).toString()));

        // Read just before adding, as other tests change the count too.
        int before = serverNumpts();
        value.setText("3");
        screen.findViewById(R.id.dest_add).performClick();
        waitForNumpts(before + 1);
    }

    @Test
    public void tallyReachesServer() throws Exception {
        GoalDetailView screen = open();
        screen.findViewById(R.id.gdv_entry_tally).performClick();
        idle();
        screen.findViewById(R.id.detl_count).performClick();
        // The tally screen is started for a result; Robolectric only records the request, so the
        // screen is built from that intent.
        ShadowActivity.IntentForResult counter = shadowOf(screen).getNextStartedActivityForResult();
        TallyCounterView tally = Robolectric.buildActivity(TallyCounterView.class, counter.intent).setup().get();
        TextView digits = (TextView) ((TextSwitcher) tally.findViewById(R.id.tcv_counter)).getCurrentView();
        assertTrue(TestSupport.contrast(digits.getCurrentTextColor(), background(tally)) >= 4.5);
        // One tap adds one to the count.
        tally.findViewById(R.id.tcv_layout).performClick();
        tally.onBackPressed();
        // The result is handed back by hand, since Robolectric does not deliver it.
        shadowOf(screen).receiveResult(counter.intent, Activity.RESULT_OK, new Intent());
        idle();

        int before = serverNumpts();
        screen.findViewById(R.id.detl_add).performClick();
        waitForNumpts(before + 1);
    }

    @Test
    public void timerReachesServer() throws Exception {
        GoalDetailView screen = open();
        screen.findViewById(R.id.gdv_entry_timer).performClick();
        idle();
        // the idle timer's own colour reads on the theme's background
        TextView time = screen.findViewById(R.id.detm_time);
        // Measured against the theme's background colour rather than a lane colour.
        assertTrue(TestSupport.contrast(time.getCurrentTextColor(), background(screen)) >= 4.5);
        time.performClick();

        int before = serverNumpts();
        screen.findViewById(R.id.detm_add).performClick();
        waitForNumpts(before + 1);
    }

    @Test
    public void menuOpensDatapoints() {
        GoalDetailView screen = open();
        shadowOf(screen).clickMenuItem(R.id.gdm_datapoints);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(DataListView.class.getName(), started.getComponent().getClassName());
        DataListView list = Robolectric.buildActivity(DataListView.class, started).setup().get();
        // The list opened from the menu shows the goal's points.
        assertTrue(((ListView) list.findViewById(R.id.dlv_list)).getAdapter().getCount() > 0);
    }

    @Test
    public void wrongLaneShowsSafetySumAndGoalValuesRead() throws Exception {
        GoalDetailView screen = open();
        // pushups is in the wrong lane, so its safety sum shows where an on-track goal's clock would
        assertEquals("+5 due by midnight", ((TextView) screen.findViewById(R.id.gdv_safebuf)).getText().toString());
        Goal goal = screen.getGoal();
        // The value still to go is the goal value minus the current value, formatted by
        // Utilities.shn with 2 and 4.
        assertEquals(Utilities.shn(goal.mGoalValue - goal.mCurValue, 2, 4), goal.mValueToGo);

        JSONObject stats = DataStore.getGoalStats("alice", GOAL);
        // The buffer holds one entry that is not a point object and one well-formed point;
        // pointsPending must still report pending points.
        stats.put("lastdata_buffer", new JSONArray("[\"unreadable\", {\"timestamp\": 1, \"value\": 2, \"comment\": \"\"}]"));
        assertTrue(new Goal("alice", goal.mTZ, null, stats).pointsPending());

        // the entry's account follows the goal's user, even to one not on this device
        DataEntrySimpleText entry = new DataEntrySimpleText();
        entry.setGoalInfo(goal);
        // A second call with a user who has no account here must clear the account set by the
        // first call rather than keep it.
        entry.setGoalInfo(new Goal("carol", goal.mTZ, null, stats));
        assertNull(entry.mAccount);
    }

    private GoalDetailView open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoalDetailView.class);
        intent.putExtra("user", "alice");
        intent.putExtra("goal", GOAL);
        GoalDetailView screen = Robolectric.buildActivity(GoalDetailView.class, intent).setup().get();
        idle();
        return screen;
    }

    private static int background(Activity screen) {
        TypedValue background = new TypedValue();
        // Resolves the theme's background attribute, following references, to a colour value.
        screen.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        return background.data;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int serverNumpts() throws Exception {
        // Without datapoints=true the answer carries numpts but no point list.
        URL url = new URL(NetworkUtilities.BASE_URL + "/api/v1/users/alice/goals/" + GOAL + ".json?access_token=" + mToken);
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("numpts");
        }
    }

    // The main looper is not idled here: a submitted point makes the goal stale, and the
    // screen's regenerating bee then animates without end.
    private void waitForNumpts(int expected) throws Exception {
        // Polls the server every 50 ms for up to 10 s; the last assert reports the count it
        // actually found.
        long end = System.currentTimeMillis() + 10000;
        while (serverNumpts() != expected && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(expected, serverNumpts());
    }
}
