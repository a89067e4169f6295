/*
 * Listens for broadcasts and, only when the action reports that the device's login accounts
 * changed, calls DataStore.handleDeletedAccounts; any other action is ignored.
 */
package com.belvolix.belvolix;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AccountsUpdatedReceiver extends BroadcastReceiver {
    private static final String TAG = "AccountsUpdatedReceiver";
    private static final boolean LOCAL_LOGV = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION)) {
            DataStore.handleDeletedAccounts();
        }
    }
}
