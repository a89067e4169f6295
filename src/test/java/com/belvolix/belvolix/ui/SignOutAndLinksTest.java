/*
 * Exercises the goal list's menu after setUp has signed alice in, fetched her goals and let the
 * list finish starting. Confirming sign-out must remove the account and its sync timestamps. A
 * LOGIN_ACCOUNTS_CHANGED broadcast must then clear her stored goals and send the list to
 * LoggedOutView, and signing in again while LoggedOutView is stopped must make it start the goal
 * list when it returns. The new-goal and website items must open links that carry alice's auth
 * token, checked with the browser and URL-capture helpers from PreferencesTest.
 */
package com.belvolix.belvolix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.TestSupport;
import com.belvolix.belvolix.client.NetworkUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The goal list's menu: sign-out (confirm, account and its data gone, signed-out screen) and the
 * signed-in website links.
 */
@RunWith(RobolectricTestRunner.class)
public class SignOutAndLinksTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private Account mAccount;
    private GoalListView mList;

    @Before
    public void setUp() throws Exception {
        mAccount = TestSupport.signIn("alice", "alicepw");
        NetworkUtilities.tryFetchGoals(mAccount, null, true, "test");
        mList = Robolectric.buildActivity(GoalListView.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void signOutRemovesAccountAndDataAndShowsSignedOutScreen() throws Exception {
        SharedPreferences syncDetails = mApp.getSharedPreferences(Belvolix.SYNC_DETAILS_PREFS, Context.MODE_PRIVATE);
        // Both timestamps, the goal-level and the user-level one, exist after setUp's fetch, so
        // their removal below shows that sign-out cleared them.
        assertTrue(syncDetails.contains("alice/pushups_lasttimestamp"));
        assertTrue(syncDetails.contains("alice_lasttimestamp"));

        shadowOf(mList).clickMenuItem(R.id.glm_logout);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AccountManager.get(mApp).getAccountsByType(Belvolix.ACCOUNT_TYPE).length);
        assertFalse(syncDetails.contains("alice/pushups_lasttimestamp"));
        assertFalse(syncDetails.contains("alice_lasttimestamp"));

        // Android announces the removal to the manifest's receiver and to the open list
        mApp.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // getGoals must throw DataException once the data is gone. If it returns, the
        // AssertionError is thrown, and because it is not a DataException the catch does not
        // swallow it.
        try {
            DataStore.getGoals("alice", false);
            throw new AssertionError("alice's goals are still stored");
        } catch (DataStore.DataException expected) {
        }
        assertEquals(LoggedOutView.class.getName(),
                shadowOf(mList).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mList.isFinishing());

        // signing in again: the sign-in screen stops the signed-out one until the account is added
        ActivityController<LoggedOutView> out = Robolectric.buildActivity(LoggedOutView.class).setup();
        // Pausing then stopping puts the signed-out screen in the background, as when the sign-in
        // screen covers it. Restart, start and resume then bring it back with the account already
        // present.
        out.pause().stop();
        TestSupport.signIn("alice", "alicepw");
        out.restart().start().resume();
        assertEquals(GoalListView.class.getName(),
                shadowOf(out.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void websiteLinksCarryTheToken() throws Exception {
        PreferencesTest.installBrowser();
        String token = AccountManager.get(mApp).peekAuthToken(mAccount, Belvolix.AUTHTOKEN_BELVOLIX);
        // Every signed-in link shares this prefix; only the redirect target differs per menu item,
        // and the time value after it is not checked.
        String signedIn = NetworkUtilities.BASE_URL + "/api/v1/users/alice.json?access_token=" + token + "&redirect_to_url=";

        String url = PreferencesTest.openedUrl(mList, () -> shadowOf(mList).clickMenuItem(R.id.glm_newgoal));
        assertTrue(url, url.startsWith(signedIn + "https://www.belvolix.com/new&time="));
        url = PreferencesTest.openedUrl(mList, () -> shadowOf(mList).clickMenuItem(R.id.glm_website));
        assertTrue(url, url.startsWith(signedIn + "https://www.belvolix.com/alice&time="));
    }
}
