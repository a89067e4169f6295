/*
 * Drives the plug-in flow end to end. APIAuthorizationView is started for TASKER_EDIT_SETTING with
 * a calling activity from the TASKER package, its goal, action and value fields are filled, and
 * the bundle it returns is replayed as TASKER_FIRE_SETTING broadcasts through fire.
 * SubmissionService is created directly and registered for bindService, so submissions reach the
 * server without a real bind. serverGoal reads the server's copy of the goal with the token kept
 * in mAccessToken. waitForNumpts polls because submissions finish asynchronously. Each fired
 * action is checked against a count one above the last, so the steps must run in this order.
 */
package com.belvolix.belvolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;


import com.belvolix.belvolix.client.NetworkUtilities;
import com.belvolix.belvolix.ui.APIAuthorizationView;
import com.belvolix.belvolix.util.GoalTimer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The Tasker plug-in: Tasker opens APIAuthorizationView to edit a setting and keeps the blurb and
 * bundle it returns; firing the setting starts and stops the goal timer or submits a value
 * through SubmissionService to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskerReceiverTest {
    /**
     * Package of the calling activity; the returned setting's "pkgname" must equal it.
     */
    private static final String TASKER = "net.dinglisch.android.taskerm";
    private static final String GOAL = "reading";
    /**
     * Set at the start of the test; serverGoal and its callers need it, so they can only run after
     * that.
     */
    private String mAccessToken;

    @Test
    public void settingStartsStopsTimerAndSubmitsValue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Account account = TestSupport.signIn("alice", "alicepw");
        mAccessToken = AccountManager.get(context).peekAuthToken(account, Belvolix.AUTHTOKEN_BELVOLIX);
        // Goals are fetched first so the goal spinner has GOAL to select; otherwise getPosition
        // below returns -1.
        NetworkUtilities.tryFetchGoals(account, mAccessToken, false, "test");
        // Robolectric does not bind services for real. Registering this instance's binder makes
        // any bindService to SubmissionService get it, so fired settings use this service.
        SubmissionService service = Robolectric.buildService(SubmissionService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, SubmissionService.class), service.onBind(new Intent()));

        // The component comes from resolving the action against the manifest, so the test also
        // checks that some activity handles TASKER_EDIT_SETTING.
        Intent edit = new Intent(TaskerReceiver.TASKER_EDIT_SETTING);
        edit.setComponent(new ComponentName(context,
                context.getPackageManager().resolveActivity(edit, 0).activityInfo.name));
        ActivityController<APIAuthorizationView> controller = Robolectric.buildActivity(APIAuthorizationView.class, edit);
        // Set before setup so the caller is already known when the screen is created.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(TASKER, TASKER + ".ActionEdit"));
        APIAuthorizationView screen = controller.setup().get();
        Spinner goals = screen.findViewById(R.id.av_goal_spinner);
        // Selects the spinner entry by its text rather than by a fixed index, so the order of
        // goals does not matter.
        goals.setSelection(((ArrayAdapter<String>) goals.getAdapter()).getPosition(GOAL));
        ((Spinner) screen.findViewById(R.id.av_actiontype_spinner)).setSelection(TaskerReceiver.TASKER_ADDVALUE);
        // Lets the selection callbacks queued on the main looper run before the value is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.av_addvalue)).setText("2.5");
        screen.findViewById(R.id.authorize_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Bundle result = shadowOf(screen).getResultIntent().getExtras();
        // The blurb combines action, value, user and goal, for example "Add 2.5 to alice/reading".
        assertEquals("Add 2.5 to alice/" + GOAL, result.getString(TaskerReceiver.TASKER_EXTRA_BLURB));
        Bundle setting = result.getBundle(TaskerReceiver.TASKER_EXTRA_BUNDLE);
        assertEquals(TASKER, setting.getString("pkgname"));
        assertEquals("2.5", setting.getString("val"));

        // A baseline is read because the server may already hold points for this goal; later
        // checks are relative to it.
        int before = serverNumpts();
        fire(setting, TaskerReceiver.TASKER_STARTTIMER);
        assertTrue(GoalTimer.findOrCreate("alice", GOAL).isRunning());
        // Leaves a measurable gap between start and stop.
        Thread.sleep(10);
        fire(setting, TaskerReceiver.TASKER_STOPTIMER);
        assertFalse(GoalTimer.findOrCreate("alice", GOAL).isActive());
        // Stopping the timer is expected to submit exactly one point.
        waitForNumpts(before + 1);
        fire(setting, TaskerReceiver.TASKER_ADDVALUE);
        waitForNumpts(before + 2);
        JSONArray points = serverGoal().getJSONArray("datapoints");
        // The newest point is taken as the last element of the datapoints array, and its value
        // must equal the typed 2.5 exactly.
        assertEquals(2.5, points.getJSONObject(points.length() - 1).getDouble("value"), 0);
        // A copy of the setting without "val": firing add-value with it must submit nothing.
        Bundle noValue = new Bundle(setting);
        noValue.remove("val");
        fire(noValue, TaskerReceiver.TASKER_ADDVALUE);
        // Checked right after fire, without polling; a late submission would not be caught here.
        assertEquals(before + 2, serverNumpts());
    }

    /**
     * Copies the setting so the caller's bundle keeps no "taskeract". setPackage limits delivery
     * to this app, and idling the main looper lets the receiver run before fire returns.
     */
    private static void fire(Bundle setting, int taskeract) {
        Bundle bundle = new Bundle(setting);
        bundle.putInt("taskeract", taskeract);
        Intent fire = new Intent(TaskerReceiver.TASKER_FIRE_SETTING);
        fire.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        fire.putExtra(TaskerReceiver.TASKER_EXTRA_BUNDLE, bundle);
        RuntimeEnvironment.getApplication().sendBroadcast(fire);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject serverGoal() throws Exception {
        URL url = new URL(NetworkUtilities.BASE_URL + "/api/v1/users/alice/goals/" + GOAL + ".json?datapoints=true&access_token=" + mAccessToken);
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private int serverNumpts() throws Exception {
        return serverGoal().getInt("numpts");
    }

    /**
     * Polls the server every 50 ms for up to 10 s, with one HTTP request per round, then asserts
     * the exact count; a count that overshoots fails too.
     */
    private void waitForNumpts(int expected) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (serverNumpts() != expected && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(expected, serverNumpts());
    }
}
