/*
 * Signs in alice in setUp, loads her goals and wraps SubmissionService's binder in a Messenger.
 * Each test first gets an app token through authorize(), which drives APIAuthorizationView as a
 * user would. It then sends request bundles with send(), where what 1 adds a point and what 2
 * deletes by req_id. send waits for the reply on the main looper. Success is checked against
 * numpts read straight from the server. Observed reply codes: 100 for success, 101 for a wrong
 * token, 102 for no username, 103 for an old or missing protocol version, and 104 for an unknown
 * request.
 */
package com.belvolix.belvolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.ArrayAdapter;
import android.widget.Spinner;


import com.belvolix.belvolix.client.NetworkUtilities;
import com.belvolix.belvolix.ui.APIAuthorizationView;
import com.belvolix.belvolix.util.DataPoint;

import org.json.JSONObject;
import org.junit.Before;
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
 * The API for other apps: an app asks APIAuthorizationView for a token for one goal, then adds and
 * deletes points through SubmissionService's Messenger; wrong requests get the error codes.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmissionServiceTest {
    private static final String APP = "com.example.logger";
    private static final String GOAL = "steps";
    /**
     * The account's own token, used only for direct server reads in serverNumpts, not the token
     * granted to the app.
     */
    private String mAccessToken;
    private Messenger mService;
    /**
     * Set by the reply handler in send and cleared before each request.
     */
    private Message mReply;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Account account = TestSupport.signIn("alice", "alicepw");
        mAccessToken = AccountManager.get(context).peekAuthToken(account, Belvolix.AUTHTOKEN_BELVOLIX);
        NetworkUtilities.tryFetchGoals(account, mAccessToken, false, "test");
        Intent bind = new Intent("com.belvolix.belvolix.EDITPOINT").setPackage(context.getPackageName());
        // Calling onBind directly yields the service's binder without a real bind; messages sent
        // to it go to the service's handler.
        mService = new Messenger(Robolectric.buildService(SubmissionService.class, bind).create().get().onBind(bind));
    }

    @Test
    public void authorizedAppAddsAndDeletesPoint() throws Exception {
        String token = authorize();
        // Read before adding, so the test holds whatever points the server already has.
        int before = serverNumpts();
        Message added = send(1, request(token));
        assertEquals(100, added.what);
        assertEquals(before + 1, serverNumpts());

        Bundle delete = request(token);
        // The req_id from the add reply names the point to delete.
        delete.putString("req_id", added.getData().getString("req_id"));
        assertEquals(100, send(2, delete).what);
        assertEquals(before, serverNumpts());
    }

    @Test
    public void wrongRequestsGetErrorCodes() throws Exception {
        String token = authorize();
        assertEquals(101, send(1, request("not-the-token")).what);
        Bundle oldProtocol = request(token);
        oldProtocol.putString("protover", "20120101");
        assertEquals(103, send(1, oldProtocol).what);
        Bundle unknown = request(token);
        unknown.putString("req_id", "no-such-request");
        assertEquals(104, send(2, unknown).what);
        // Missing fields are answered, not a crash of the service's thread
        Bundle noProtocol = request(token);
        noProtocol.remove("protover");
        assertEquals(103, send(1, noProtocol).what);
        Bundle noUser = request(token);
        noUser.remove("username");
        assertEquals(102, send(1, noUser).what);
        // A point buffered locally with a request id but not yet sent to the server.
        DataPoint waiting = new DataPoint("0", "alice", GOAL);
        waiting.setRequestId("waiting-to-be-sent");
        DataStore.bufferPoint(waiting);
        // This delete carries no req_id, and it is still answered with 104 while the buffered
        // point waits.
        assertEquals(104, send(2, request(token)).what);
    }

    @Test
    public void switchingUserAuthorizesTheGoalShown() throws Exception {
        // A second signed-in account gives the user spinner a second entry.
        NetworkUtilities.tryFetchGoals(TestSupport.signIn("bob", "bobpw"), null, false, "test");
        APIAuthorizationView screen = openAuthorization();
        Spinner goals = screen.findViewById(R.id.av_goal_spinner);
        // The goal is chosen before the user switch; the assertion then expects whatever goal the
        // spinner shows afterwards.
        goals.setSelection(1);
        // Runs the selection callbacks posted to the main looper before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) screen.findViewById(R.id.av_user_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.authorize_button).performClick();
        Bundle result = shadowOf(screen).getResultIntent().getExtras();
        assertEquals("bob", result.getString("username"));
        assertEquals(goals.getSelectedItem(), result.getString("slug"));
    }

    /** The app starts the authorization screen for a result. */
    private static APIAuthorizationView openAuthorization() {
        Intent intent = new Intent("com.belvolix.belvolix.AUTHORIZE");
        intent.putExtra("pkgname", APP);
        intent.putExtra("appname", "Logger");
        intent.putExtra("protover", "20131030");
        // The component is the activity the manifest maps to the AUTHORIZE action; if none
        // resolves, this line throws.
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name));
        ActivityController<APIAuthorizationView> controller = Robolectric.buildActivity(APIAuthorizationView.class, intent);
        // Set before setup() runs onCreate, so getCallingActivity already returns the app's
        // component there.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(APP, APP + ".MainActivity"));
        return controller.setup().get();
    }

    /** The user picks the goal and grants it. */
    private String authorize() {
        APIAuthorizationView screen = openAuthorization();
        Spinner goals = screen.findViewById(R.id.av_goal_spinner);
        goals.setSelection(((ArrayAdapter<String>) goals.getAdapter()).getPosition(GOAL));
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.authorize_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Bundle result = shadowOf(screen).getResultIntent().getExtras();
        assertEquals("alice", result.getString("username"));
        assertEquals(GOAL, result.getString("slug"));
        assertNotNull(result.getString("token"));
        return result.getString("token");
    }

    private static Bundle request(String token) {
        Bundle data = new Bundle();
        data.putString("pkgname", APP);
        data.putString("protover", "20131030");
        data.putString("username", "alice");
        data.putString("slug", GOAL);
        data.putString("token", token);
        data.putDouble("value", 7);
        data.putString("comment", "from the logger");
        return data;
    }

    private Message send(int what, Bundle data) throws Exception {
        mReply = null;
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        // The reply handler runs on the main looper, so replies arrive only while the loop below
        // idles it.
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                // Copied because the looper recycles the reply Message once handleMessage returns.
                mReply = Message.obtain(reply);
            }
        });
        mService.send(msg);
        // The service may answer from its own thread, so the loop polls for up to ten seconds,
        // idling the main looper every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (mReply == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(mReply);
        return mReply;
    }

    private int serverNumpts() throws Exception {
        // Reads the goal's JSON from the server with the account token and returns its numpts
        // count.
        URL url = new URL(NetworkUtilities.BASE_URL + "/api/v1/users/alice/goals/" + GOAL + ".json?access_token=" + mAccessToken);
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("numpts");
        }
    }
}
