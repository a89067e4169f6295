package com.belvolix.belvolix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Color;

import com.belvolix.belvolix.client.NetworkUtilities;
import com.belvolix.server.StandInServer;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up of the tests that talk to the server stand-in.
 */
public class TestSupport {
    /**
     * Signs in through the app's own NetworkUtilities against the stand-in and adds the account
     * the way AuthenticatorActivity does: password, user data "prov"/"email" and the auth token.
     * WorkManager is set up here, as the manifest's start-up entry does on a device.
     */
    public static Account signIn(String user, String password) throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        StandInServer.ensureRunning();
        JSONObject json = NetworkUtilities.signin(user, null, null, password).json;
        Account account = new Account(json.getString("username"), Belvolix.ACCOUNT_TYPE);
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        am.addAccountExplicitly(account, password, null);
        am.setUserData(account, Belvolix.KEY_PROVIDER, Belvolix.PROVIDER_BELVOLIX);
        am.setUserData(account, Belvolix.KEY_EMAIL, json.getString("email"));
        am.setAuthToken(account, Belvolix.AUTHTOKEN_BELVOLIX, json.getString("access_token"));
        return account;
    }

    /** Contrast ratio of a text colour on a background, as WCAG counts it: text reads from 4.5. */
    public static double contrast(int text, int background) {
        double a = Color.luminance(text) + 0.05, b = Color.luminance(background) + 0.05;
        return Math.max(a, b) / Math.min(a, b);
    }
}
