package com.belvolix.belvolix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.belvolix.belvolix.database.GoalsDataSource;
import com.belvolix.belvolix.util.Utilities;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/* This class functions as a global data store and for misc. tasks.
 * This is how it works: There's a single instance of GlobalData which
 * is referenced by the static method getInstance(). It's initialised
 * by calling init().
 */
public class GlobalData {
    private static final String TAG = "GlobalData";
    private static final boolean LOCAL_LOGV = false;
    private static GlobalData instance = null;
    public static boolean hasGooglePlay = false;

    private static SecureRandom random;
    private static Context sContext;

    private GlobalData() {
        Log.v(TAG,"Created Belvolix GlobalData.");
    }

    public void init(Context context) {
        // The body runs only once per process; later calls do nothing. The application context is
        // kept so no activity is held in the static field.
        if(sContext == null) {
            sContext = context.getApplicationContext();
            AccountManager am = AccountManager.get(sContext);

            Account[] accounts = am.getAccountsByType("com.belvolix.belvolix");
            int num = accounts.length;

            DataStore.getInstance();
            GoalsDataSource.getInstance();
            GoalsDataSource.openForRead();
            GoalsDataSource.closeForRead();

            // Accounts without a provider field are assumed to hold a Belvolix
            // login token. That token is invalidated and the account is marked
            // as a Belvolix one.
            for(int i = 0;i < num; i++) {
                // Accounts without "prov" are tried again on every later init until the token step
                // succeeds, because "prov" is only set on success.
                if(am.getUserData(accounts[i], "prov") == null) {
                    // getResult blocks, which the main thread that runs init may not do, so the
                    // token step runs on its own thread.
                    final Account account = accounts[i];
                    Utilities.runOnThread(() -> {
                        try {
                            // The wait is at most one second. A timeout or failure throws, and is
                            // logged below without marking the account.
                            Bundle bundle = am.getAuthToken(account,
                                    "com.belvolix.belvolix", null, false, null, null).
                                    getResult(1, TimeUnit.SECONDS);
                            if(bundle != null) {
                                // Invalidate token

                                String authtoken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                                am.invalidateAuthToken("com.belvolix.belvolix", authtoken);
                                am.setUserData(account, "prov", "belvolix");
                                am.setUserData(account, "email", account.name + "@unknown.com");
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Exception while invalidating token for " + account.name + ":" + e);
                            Belvolix.logNonFatalException(e);
                        }
                    });
                }

                // Copied into finals so the posted tasks below capture this account's values. Each
                // account gets its own refresh task and store task.
                final String[] goals = Utilities.getGoalList(accounts[i]);
                final String username = accounts[i].name;
                Utilities.runOnThread(() -> {
                    // Refresh the periodic sync and the widgets
                    SyncWorker.updatePeriodicSync();

                    for (String goal : goals) {
                        GoalWidget.updateWidget(sContext, username, goal);
                    }
                    UrgentWidget.updateWidget(sContext, username);
                });

                // Store the current stats of each goal in the database.
                new Handler().post(() -> {
                    for (String goal : goals) {
                        // The database flag is read when the posted task runs, not when it is
                        // posted, so goals are skipped until it is set.
                        if (GoalsDataSource.mDatabaseCreated) {
                            try {
                                JSONObject goalData = DataStore.getGoalStats(username, goal);
                                GoalsDataSource.openForWrite();
                                GoalsDataSource.createGoal(username, goal, goalData);
                                GoalsDataSource.closeForWrite();
                            } catch (DataStore.DataException e) {
                                Belvolix.logNonFatalException(e);
                            }
                        }
                    }
                });
            }
        }
    }

    // Go here to do the singleton thing
    public static synchronized GlobalData getInstance() {
        if (instance == null) {
            if (instance == null) {
                instance = new GlobalData();
            }
        }

        return instance;
    }

    // Generates segments of 26 chars from set of 32 available
    public static String newSessionToken() {
        // The generator is created on the first call and reused after that.
        if(random == null)
            random = new SecureRandom();

        // Each base-32 digit holds 5 bits, so 130 bits give at most 26 digits. There are fewer
        // when the top bits happen to be zero.
        BigInteger big = new BigInteger(130, random);
        return big.toString(32);
    }
}
