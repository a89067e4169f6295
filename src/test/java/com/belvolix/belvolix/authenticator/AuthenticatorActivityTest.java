/*
 * Tests sign-in through Authenticator and AuthenticatorActivity against StandInServer. startSignin
 * calls Authenticator.addAccount and starts the returned KEY_INTENT, and one test does the same
 * with updateCredentials. signIn types the credentials, clicks sign-in, and polls the main looper
 * until the activity finishes, shows a message, or 20 s pass. The tests cover three cases. A
 * successful sign-in adds one account with its password, user data and token. A wrong password or
 * an unreachable server adds nothing and shows a message. Updating credentials answers the
 * AccountAuthenticatorResponse.
 */
package com.belvolix.belvolix.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.TestSupport;
import com.belvolix.belvolix.client.NetworkUtilities;
import com.belvolix.belvolix.ui.GoalListView;
import com.belvolix.belvolix.ui.LoggedOutView;
import com.belvolix.server.StandInServer;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.params.HttpParams;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.ServerSocket;

/**
 * Sign in: LoggedOutView asks AccountManager to add an account; Android then binds the manifest's
 * authenticator service and starts the intent Authenticator.addAccount returns (Robolectric's
 * AccountManager records the request but does neither, so the test does).
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AccountManager mAccountManager = AccountManager.get(mApp);

    /**
     * Sign-in in every test needs the server, so it is started before each one.
     */
    @Before
    public void setUp() {
        StandInServer.ensureRunning();
    }

    /**
     * Passes no response, so the returned intent is started as Android would start it after
     * addAccount.
     */
    private AuthenticatorActivity startSignin(Bundle options) {
        Intent intent = new Authenticator(mApp).addAccount(null, Belvolix.ACCOUNT_TYPE,
                Belvolix.ACCOUNT_TYPE, null, options).getParcelable(AccountManager.KEY_INTENT);
        return Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
    }

    /**
     * Returns the message view whether or not text appeared; callers check finishing and text
     * themselves.
     */
    private TextView signIn(AuthenticatorActivity activity, String user, String password) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.au_username)).setText(user);
        ((EditText) activity.findViewById(R.id.au_password)).setText(password);
        activity.findViewById(R.id.au_signin).performClick();
        TextView message = activity.findViewById(R.id.au_message);
        long end = System.currentTimeMillis() + 20000;
        // Stops on whichever comes first: the activity finishing (success), a non-empty message
        // (failure), or the 20 s limit.
        while (!activity.isFinishing() && message.length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return message;
    }

    @Test
    public void signInFromLoggedOutViewAddsAccountAndOpensGoalList() throws Exception {
        // Checks that the manifest maps the authenticator action to AuthenticationService, the
        // service Android would bind.
        Intent service = new Intent("android.accounts.AccountAuthenticator").setPackage(mApp.getPackageName());
        assertEquals(AuthenticationService.class.getName(),
                mApp.getPackageManager().resolveService(service, 0).serviceInfo.name);
        LoggedOutView loggedOut = Robolectric.buildActivity(LoggedOutView.class).setup().get();
        loggedOut.findViewById(R.id.glv_signin).performClick();
        // Options that LoggedOutView passed to addAccount; null would mean the click made no
        // request.
        Bundle options = shadowOf(mAccountManager).getNextAddAccountOptions();
        assertNotNull(options);

        AuthenticatorActivity activity = startSignin(options);
        signIn(activity, "alice", "alicepw");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Account account = new Account("alice", Belvolix.ACCOUNT_TYPE);
        // Exactly one account of the type, so no second account was added along with alice.
        assertEquals(1, mAccountManager.getAccountsByType(Belvolix.ACCOUNT_TYPE).length);
        assertEquals("alicepw", mAccountManager.getPassword(account));
        assertEquals("belvolix", mAccountManager.getUserData(account, "prov"));
        assertNotNull(mAccountManager.getUserData(account, "email"));
        // The token is looked up with ACCOUNT_TYPE as the token type.
        assertNotNull(mAccountManager.peekAuthToken(account, Belvolix.ACCOUNT_TYPE));

        // Android announces the new account; the signed-out screen hands on to the goal list.
        mApp.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        // Idling delivers the broadcast to LoggedOutView's receiver, which then starts
        // GoalListView.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GoalListView.class.getName(),
                shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordAddsNoAccountAndSaysWhy() throws Exception {
        AuthenticatorActivity activity = startSignin(new Bundle());
        TextView message = signIn(activity, "alice", "wrong");

        // A failed sign-in keeps the screen open so the user can retry.
        assertFalse(activity.isFinishing());
        assertEquals(mApp.getString(R.string.au_err_badpassword), message.getText().toString());
        assertEquals(0, mAccountManager.getAccountsByType(Belvolix.ACCOUNT_TYPE).length);

        // No way to the server: the sign-in says so instead of ending the app
        Field field = NetworkUtilities.class.getDeclaredField("mHttpClient");
        field.setAccessible(true);
        HttpParams params = ((AbstractHttpClient) field.get(null)).getParams();
        int closedPort;
        // Binds a free port and closes it at once, leaving a port that was just freed for the
        // proxy address.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", closedPort));
        try {
            // Clears the old message; otherwise signIn would return at once with the
            // wrong-password text.
            message.setText("");
            assertEquals(mApp.getString(R.string.no_connection), signIn(activity, "alice", "alicepw").getText().toString());
        } finally {
            // Removed in finally so later tests reach the server again even if the assertion
            // fails.
            params.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
    }

    @Test
    public void updatingCredentialsAnswersTheAccountManager() throws Exception {
        TestSupport.signIn("alice", "alicepw");
        // A one-element array lets the anonymous stub store the result it receives.
        Bundle[] answer = new Bundle[1];
        // Only onResult records anything; errors and continuations are ignored, so a failure shows
        // up as a null answer.
        AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle result) { answer[0] = result; }
            public void onRequestContinued() {}
            public void onError(int code, String message) {}
        });
        Intent intent = new Authenticator(mApp).updateCredentials(response, new Account("alice", Belvolix.ACCOUNT_TYPE),
                Belvolix.ACCOUNT_TYPE, null).getParcelable(AccountManager.KEY_INTENT);
        signIn(Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get(), "alice", "alicepw");

        // A non-null answer means the activity replied to the AccountAuthenticatorResponse after
        // the update.
        assertNotNull(answer[0]);
        assertEquals("alice", answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));
    }
}
