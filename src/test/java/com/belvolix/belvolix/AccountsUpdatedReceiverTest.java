package com.belvolix.belvolix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belvolix.belvolix.client.NetworkUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An account removed in Android's settings: Android's broadcast reaches the receiver from the
 * manifest, which clears the account's stored data, so that the account added again syncs in full.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsUpdatedReceiverTest {
    @Test
    public void removedAccountLosesStoredData() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Account account = TestSupport.signIn("bob", "bobpw");
        AccountManager am = AccountManager.get(app);
        NetworkUtilities.tryFetchGoals(account, am.peekAuthToken(account, Belvolix.AUTHTOKEN_BELVOLIX), false, "test");
        assertTrue(DataStore.goalInList("bob", "coffee"));

        am.removeAccountExplicitly(account);
        app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DataStore.goalInList("bob", "coffee"));

        // added again: one refresh lists all its goals
        account = TestSupport.signIn("bob", "bobpw");
        NetworkUtilities.tryFetchGoals(account, am.peekAuthToken(account, Belvolix.AUTHTOKEN_BELVOLIX), false, "test");
        assertTrue(DataStore.goalInList("bob", "coffee") && DataStore.goalInList("bob", "writing"));
    }
}
