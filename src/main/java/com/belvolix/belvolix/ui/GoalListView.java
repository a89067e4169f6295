/*
 * Shows the goal list for one account of the app's account type and keeps it current while the
 * screen is open. onCreate picks a starting account from the intent's "user" extra or the stored
 * "userPref", and setAccount clears the list and starts a GoalUpdater thread that fills
 * mSelfGoals. Two broadcast receivers then patch that list as single goals change and as
 * whole-account syncs finish. A WorkManager observer and a one-second countdown refresh the
 * subtitle, the stale-data warning and the refresh spinner through updateSyncStatus.
 * mCurrentAccount indexes mAccounts and is negative while no account is selected, so handlers
 * check it before indexing.
 */
package com.belvolix.belvolix.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.GlobalData;
import com.belvolix.belvolix.GoalUpdater;
import com.belvolix.belvolix.NotificationUtilities;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.SyncWorker;
import com.belvolix.belvolix.TokenWorker;
import com.belvolix.belvolix.util.Goal;
import com.belvolix.belvolix.util.Utilities;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Covers the deprecated APIs used below, such as PreferenceManager, MenuItemCompat action views,
 * GooglePlayServicesUtil, startActivityForResult and PackageInfo.versionCode.
 */
@SuppressWarnings("deprecation")
public class GoalListView extends AppCompatActivity
{
    /**
     * Request code given to startActivityForResult for the settings screen and matched again in
     * onActivityResult.
     */
    private static final int ACTIVITY_PREFERENCES = 2;
    /**
     * Compile-time switch for verbose logging; while it is false the Log.v calls it guards never
     * run.
     */
    private static final boolean LOCAL_LOGV = false;
    private static final String TAG = "GoalListView";

    /**
     * Static, so it is shared by all instances; newCountdownTick adds one per tick and resets it
     * at 30, so the subtitle is rebuilt about every 30 seconds.
     */
    static int secondsSinceLastUpdate; // updated every countdown tick

    /**
     * Accounts of the app's type as last read; updateAccounts replaces the array when the number
     * of accounts changes.
     */
    private Account[] mAccounts;
    /**
     * Besides real indexes, updateAccounts sets -1 to force setAccount to treat the next index as
     * an account change, and the sync receiver reads -1 as the empty view; -2 only lasts until the
     * first setAccount call.
     */
    private int mCurrentAccount = -2; // -2 means we don't know
    /**
     * Parallel to mAccounts and rebuilt with it in onCreate and updateAccounts.
     */
    private String[] mAccountNames;
    private AccountManager mAccountManager;
    ConnectivityManager mConn;

    ActionBar mAction;

    private GoalListAdapter mAdapter;
    private FancyRecyclerView mFancyRecyclerView;

    /**
     * Kept sorted by handleGoalChange. onDestroy sets it to null, and the goal-update receiver
     * checks for that before touching it.
     */
    private ArrayList<Goal> mSelfGoals;
    private SharedPreferences mSharedPrefs;

    /**
     * Created on the main thread, so work posted to it runs there; it is handed to GoalUpdater and
     * to AccountManager.removeAccount for their callbacks.
     */
    private Handler mHandler = new Handler();
    private CountDownTimer mCountdown;
    /**
     * Keeps start and cancel paired, because CountDownTimer.start on a running timer would begin
     * the 30 days again.
     */
    private boolean countingDown = false;

    /**
     * Used to turn stored update strings into times and to set up goals; setAccount and the sync
     * receiver reload it per account.
     */
    private TimeZone mTimezone = TimeZone.getDefault();
    /**
     * Passed to the adapter with each list update and reloaded per account, like mTimezone.
     */
    private boolean mDeadbeatStatus = false;

    /**
     * Goal-loading thread returned by GoalUpdater.update; it is non-null while a load runs, is
     * interrupted by a new load or onDestroy, and is cleared by updateCompleted.
     */
    private Thread mUpdateThread;
    /**
     * The update views are looked up in updateGoalsAsync. The sync views are looked up lazily
     * wherever they are first needed, because receivers may fire before any other path has found
     * them.
     */
    View updateLayout = null;
    View syncLayout = null;
    ProgressBar updateProgress = null;
    ProgressBar syncProgress = null;

    LinearLayout mEmptyView;
    TextView mWarningText;

    SwipeRefreshLayout mSwipeRefresh;

    /**
     * Set in onCreateOptionsMenu; the spinner methods do nothing while it is still null.
     */
    private Menu mMenu = null;

    private MenuItem searchMenuItem;
    private SearchView searchView;

    // the result of the permission request is not used
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });

    // called on main thread
    private BroadcastReceiver goalUpdateReceiver = new BroadcastReceiver()
    {
        // Handles one goal-update broadcast. It acts only if the broadcast's user is the shown
        // account, and it always refreshes the sync status and progress bar. A null goal id
        // signals the end of the whole operation, so only the bar changes. Otherwise the goal is
        // matched by goal id and user id and refreshed from DataStore, or created and appended if
        // absent, and the list is then re-sorted and pushed to the adapter.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            String user = extras.getString("user"); // this should always be here
            String goalId = extras.getString("goal"); // can be null if the event is completion of goal-updates operation!
            // A missing "prog" defaults to 100, which setSyncProgressBar treats as finished and
            // hides the bar.
            int progress = extras.getInt("prog", 100); // default is done

            // Read fresh rather than from mAccounts, because accounts may have changed since
            // updateAccounts last ran; the bounds check prevents indexing past a shorter list, and
            // the name check drops broadcasts for any other account.
            Account[] accounts = mAccountManager.getAccountsByType("com.belvolix.belvolix");
            if (mCurrentAccount < 0 || mCurrentAccount >= accounts.length) {
                return;
            }
            if (!accounts[mCurrentAccount].name.equals(user)) {
                return;
            }

            updateSyncStatus();

            setSyncProgressBar(progress);

            if (goalId == null || mSelfGoals == null) {
                // this is so it doesn't happen when goals not initialized (i.e. empty view visible).
                return;
            }

            JSONObject goalJson;
            Bitmap thumb;
            try
            {
                // If nothing matches, goal still holds the last element after the loop, so
                // existingGoal, not goal != null, decides between updating and inserting.
                Goal goal = null;
                boolean existingGoal = false;
                int numGoals = mSelfGoals.size();
                for (int i = 0; i < numGoals; ++i)
                {
                    goal = mSelfGoals.get(i);
                    if (goal.mGoalID.equals(goalId) && goal.mUserID.equals(user))
                    {
                        existingGoal = true;
                        break;
                    }
                }
                // Either read can throw DataException; the list is then left as it was and only a
                // warning is logged.
                goalJson = DataStore.getGoalStats(user, goalId);
                thumb = DataStore.getThumb(user, goalId);
                if (goal != null && existingGoal)
                {
                    goal.setGoal(user, mTimezone, thumb, goalJson);
                }
                else
                {
                    // this is a new goal! let's add it
                    goal = new Goal(user, goalId);
                    // Without a thumbnail the new goal is added holding only its ids; a later
                    // broadcast for the same goal finds it and fills it in through the update
                    // branch.
                    if (thumb != null)
                        goal.setGoal(user, mTimezone, thumb, goalJson);
                    mSelfGoals.add(goal);
                }
                // Re-sorts mSelfGoals in place and hands it to the adapter, so a newly appended
                // goal takes its sorted position.
                handleGoalChange();
            }
            catch (DataStore.DataException e)
            {
                Log.w(TAG, "Can't update goal for " + user + "/" + goalId);
            }
        }
    };

    /**
     * Receives sync-completed broadcasts for any account. It can correct the selected account, and
     * for the shown account it finishes the sync display and prunes goals that are no longer
     * active.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver()
    {
        // called on main thread
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            String user = extras.getString("user"); // this should always be there
            String goal = extras.getString("goal"); // should be null for this event

            // Broadcasts that carry a goal id are per-goal events, not the end of a whole-account
            // sync, so they are ignored here.
            if (goal != null) return; // not a syncall update!

            // The sync views may not have been looked up yet when the first broadcast arrives.
            if (syncLayout == null)
            {
                syncLayout = findViewById(R.id.glv_sync_layout);
                syncProgress = (ProgressBar) findViewById(R.id.glv_progress_sync);
            }

            // always check for errors even if the current account is different
            // It might have changed but we need to handle all errors
            Account[] accounts = mAccountManager.getAccountsByType("com.belvolix.belvolix");
            // An index past the fresh list means an account was removed. With none left,
            // setAccount(-1) opens the logged-out screen; otherwise the first account is selected,
            // which starts a new load. In both cases the broadcast is not processed further.
            if (mCurrentAccount >= accounts.length)
            {
                if (accounts.length == 0)
                {
                    setAccount(-1);//the user signed out while in the sync, so we changed accounts
                }
                else
                {
                    // account index is out of bounds!
                    setAccount(0);
                }
                return;
            }
            // -1 is the state updateAccounts leaves just before reselecting, so there is no shown
            // account to update.
            if (mCurrentAccount == -1) //empty view
                return;

            if (!accounts[mCurrentAccount].name.equals(user))
            {
                return; // account has changed, so we covered it
            }

            // Runs the icon, time zone and pruning work first, so the status refresh that follows
            // sees the new time zone.
            handleSyncCompleted(user);
            updateSyncStatus();
        }

        // Finishes a completed sync for the shown account: swaps the refresh icon, reloads the
        // account's time zone and deadbeat flag, hides the sync bar, and then drops listed goals
        // that are missing from the stored active list.
        private void handleSyncCompleted(String user)
        {
            // turn sync icon into refresh icon
            if (syncMenuItem != null)
            {
                // The menu may not exist yet, hence the null check above. A recorded sync error
                // selects the waiting-style icon; otherwise the plain refresh icon returns.
                if (SyncWorker.getSyncError(user))
                {
                    syncMenuItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_refresh_wait, null));
                }
                else
                {
                    syncMenuItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_refresh, null));
                }
            }

            mTimezone = Utilities.getTimeZone(user);
            mDeadbeatStatus = Utilities.getDeadbeatStatus(user);

            // A value of 100 already hides the layout and resets the bar to 0; hideSyncProgressBar
            // then hides it again, relying on the lookup that setSyncProgressBar made.
            setSyncProgressBar(100);
            hideSyncProgressBar();

            // zombies: goals we have even though they are not active anymore
            // let's remove them if they were archived, and not if added
            int numZombies = mSelfGoals.size();
            JSONArray activeGoals;
            try
            {
                // The entries are read below as goal id strings. If the list can't be read,
                // nothing is pruned and the list is not re-sorted.
                activeGoals = DataStore.getGoals(user, false);
            }
            catch (DataStore.DataException e)
            {
                Log.w(TAG, "SYNC receiver cannot retrieve goal lists for " + user);
                return;
            }
            int numGoals = activeGoals.length();
            // Removal shifts later goals down by one, so the loop bound and the index both step
            // back. Example: goals [a,b,c] and active ids [a,c]; at i=1, b has no match and is
            // removed, numZombies becomes 2, i returns to 1, and the next pass checks c, now at
            // index 1.
            for (int i = 0; i < numZombies; ++i)
            {
                Goal zombie = mSelfGoals.get(i);
                boolean gotZombie = false;
                for (int j = 0; j < numGoals; ++j)
                {
                    try
                    {
                        String goalid = activeGoals.getString(j);
                        if (zombie.mGoalID.equals(goalid))
                        {
                            gotZombie = true;
                            break;
                        }
                    }
                    catch (JSONException e)
                    {
                        // An unreadable entry is logged and skipped, and the inner loop moves on
                        // to the next id.
                        Log.w(TAG, "SYNC receiver encountered JSON error in active goal list for " + user);
                    }
                }
                if (!gotZombie)
                {
                    mSelfGoals.remove(i);
                    --numZombies;
                    --i; // cancel the ++i for this round
                }
            }
            // Re-sorts and pushes the pruned list to the adapter.
            handleGoalChange();
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so account changes are tracked only while
     * the screen is visible; onResume calls updateAccounts to catch up on anything missed.
     */
    private BroadcastReceiver accountsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateAccounts();
        }
    };

    /**
     * The refresh action item, found in onCreateOptionsMenu; the sync receiver swaps its icon
     * between the plain and the error form.
     */
    private MenuItem syncMenuItem = null;

    /**
     * mCountdown stays null when onCreate returned early with no accounts, and countingDown keeps
     * repeated resumes from restarting the timer.
     */
    private void startCountdown()
    {
        if (mCountdown != null && !countingDown)
        {
            mCountdown.start();
            countingDown = true;
        }
    }

    private void stopCountdown()
    {
        if (mCountdown != null && countingDown)
        {
            mCountdown.cancel();
            countingDown = false;
        }
    }

    private void showSyncProgressBar()
    {
        syncLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike setSyncProgressBar it does no lookup, so syncLayout must already be set;
     * handleSyncCompleted calls it right after setSyncProgressBar, which does the lookup.
     */
    private void hideSyncProgressBar()
    {
        syncLayout.setVisibility(View.GONE);
    }

    /**
     * Values 0 to 99 set the bar; anything else, including 100 and negatives, counts as done: the
     * layout is hidden and the bar reset to 0. Example: 42 shows 42 percent, and 100 hides the
     * bar. It never makes the layout visible; updateSyncStatus does that while a sync runs.
     */
    private void setSyncProgressBar(int progress)
    {
        if (syncLayout == null)
        {
            syncLayout = findViewById(R.id.glv_sync_layout);
            syncProgress = (ProgressBar) findViewById(R.id.glv_progress_sync);
        }
        if (progress >= 0 && progress < 100)
        {
            syncProgress.setProgress(progress);
        }
        else
        {
            // sync is done!
            syncLayout.setVisibility(View.GONE);
            syncProgress.setProgress(0);
        }
    }

    /**
     * The adapter is created late in onCreate, after the first setAccount call, so calls made
     * before it exists are skipped.
     */
    private void updateGoals(ArrayList<Goal> goals, boolean deadbeat)
    {
        if (mAdapter != null)
        {
            mAdapter.update(goals, deadbeat);
        }

    }

    /**
     * Opens the detail screen for one goal, passing the user and goal ids as the "user" and "goal"
     * extras.
     */
    public void onGoalSelected(String user, String goal)
    {
        Intent intent = new Intent(getBaseContext(), GoalDetailView.class);
        intent.putExtra("user", user);
        intent.putExtra("goal", goal);
        startActivity(intent);

    }

    /**
     * With an account selected, it observes WorkManager jobs that carry any of the listed tags for
     * as long as this activity lives. The query's username tag is fixed at call time, but the
     * callback rebuilds the tag from the current index and refreshes status when a job for that
     * user is running. With no account selected, it clears the spinner and subtitle on the UI
     * thread.
     */
    private void observeSyncStatus()
    {
        if (mCurrentAccount >= 0 && mAccounts != null)
        {
            // Events are delivered on the main thread. If running on a worker thread, use
            // observeForever(Observer) instead.
            WorkQuery query = WorkQuery.Builder.fromTags(Arrays.asList("periodicSync",
                    "username-", "username-" + mAccounts[mCurrentAccount].name))
                    .build();

            WorkManager.getInstance(Belvolix.getAppContext()).getWorkInfosLiveData(query)
                    .observe(this, new Observer<List<WorkInfo>>()
                    {
                        @Override
                        public void onChanged(List<WorkInfo> workInfos)
                        {
                            // The index can change between building the query and a callback, so
                            // it is checked again before mAccounts is indexed.
                            if (mCurrentAccount < 0) {
                                Log.w(TAG, "sync status changed; Account not set");
                                return;
                            }
                            if (mCurrentAccount >= mAccounts.length) {
                                Log.w(TAG, "Sync status changed; Account index out of bounds");
                                return;
                            }
                            if (mAccounts.length == 0) {
                                Log.w(TAG, "Sync status changed; no accounts");
                                return;
                            }
                            String tag = "username-" + mAccounts[mCurrentAccount].name;
                            // One running job with the current user's tag is enough, so the loop
                            // stops after the first refresh.
                            for (WorkInfo workInfo : workInfos)
                            {
                                // If work for the current user is running
                                if (workInfo != null && workInfo.getTags().contains(tag) && workInfo.getState() == WorkInfo.State.RUNNING)
                                {
                                    updateSyncStatus();
                                    break;
                                }
                            }
                        }
                    });
        }
        else
        {
            // runOnUiThread runs the Runnable at once when called on the main thread and posts it
            // otherwise.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // stop spinner just in case
                    stopSyncSpinner();

                    updateSyncStatus();

                    if (mAction != null) mAction.setSubtitle("");
                }
            });
        }
    }

    // sets the last update message
    private void updateSyncStatus()
    {
        // Derives three things from SyncWorker data for the shown account: the stale-data warning,
        // the spinner with the sync bar, and the action-bar subtitle. numGoals stays 0 when
        // mSelfGoals is null, which suppresses the warning.
        int numGoals = 0;
        if (mSelfGoals != null)
        {
            numGoals = mSelfGoals.size();
        }

        // Returns before any view is touched when the index doesn't fit the current array,
        // including the -1 and -2 states.
        if (mCurrentAccount < 0 || mAccounts == null || mAccounts.length == 0 || mCurrentAccount >= mAccounts.length)
        {
            Log.e(TAG, "Cannot update sync status because account is unknown");
            return;
        }

        String text = "";
        String lastupdate = "";
        boolean syncing = SyncWorker.isSyncing(mAccounts[mCurrentAccount]);

        if (mCurrentAccount >= 0)
        {
            lastupdate = SyncWorker.getLastUpdateString(mAccounts[mCurrentAccount].name);
            long timestamp = Utilities.updateStringToTimestamp(lastupdate, mTimezone);

            // if numGoals==0, don't show a warning
            // if sync was long ago & not currently syncing, warn
            if ((numGoals != 0) && (Utilities.now() - timestamp > 60*60*24) && !syncing && mCurrentAccount >= 0)
            {
                mWarningText.setVisibility(View.VISIBLE);
            }
            else
            {
                mWarningText.setVisibility(View.GONE);
            }

            // update the subtitle
            text = Utilities.updateInfo(lastupdate, mTimezone);
        }
        else
        {
            //no current account, so no warning necessary
            mWarningText.setVisibility(View.GONE);
        }

        if (syncLayout == null)
        {
            syncLayout = findViewById(R.id.glv_sync_layout);
            syncProgress = (ProgressBar) findViewById(R.id.glv_progress_sync);
        }

        // While syncing, the spinner and sync bar show. Otherwise both are hidden and the
        // swipe-refresh animation stops, which is how a pull-to-refresh started by startRefresh is
        // ended.
        if (syncing)
        {
            startSyncSpinner();

            syncLayout.setVisibility(View.VISIBLE);

        }
        else
        {
            stopSyncSpinner();

            syncLayout.setVisibility(View.GONE);
            mSwipeRefresh.setRefreshing(false);
        }


        if (mAction != null)
        {
            // With an empty last-update string the subtitle is cleared instead of showing the
            // formatted text.
            if (lastupdate.equals(""))
                mAction.setSubtitle("");
            else
                mAction.setSubtitle(text);
        }
    }

    /**
     * Records whether Play Services is usable in GlobalData.hasGooglePlay and also returns it; the
     * two failure kinds differ only in the log message. onCreate registers the FCM token only when
     * this returns true.
     */
    private boolean checkPlayServices() {

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (status != ConnectionResult.SUCCESS) {

            if(GooglePlayServicesUtil.isUserRecoverableError(status)) {
                // Google Play Services is not available or needs update.
                Log.w(TAG, "checkPlayServices(): Cannot find Google Play Services. Falling back on delayed syncs.");

            } else {

                Log.w(TAG, "checkPlayServices(): Unsupported device!");
            }

            GlobalData.hasGooglePlay = false;
            return false;
        } else {
            GlobalData.hasGooglePlay = true;
            return true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // setIntent makes later getIntent calls see the new extras instead of the ones the
        // activity was first started with.
        setIntent(intent);
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras == null) return;
        String user = extras.getString("user");
        if (user == null) return;
        // Nothing changes when no account is selected or the named user is already shown; a name
        // that matches no known account is ignored by the loop below.
        if (mCurrentAccount < 0 || user.equals(mAccounts[mCurrentAccount].name)) return;

        for (int i = 0; i < mAccounts.length; ++i)
        {
            if (user.equals(mAccounts[i].name))
            {
                setAccount(i);
                break;
            }
        }
    }

    /**
     * Runs once a second from the countdown. It redraws the goal clocks only while the list is
     * idle, but it advances the tick count on every call. Example: on the 30th tick the count is
     * reset to 0 and the sync status is rebuilt.
     */
    private void newCountdownTick()
    {
        if (mAdapter == null){
            Log.d(TAG, "mAdapter is null");
            return;
        }
        // Clocks are redrawn only while the list is not scrolling, so rows are not rebound
        // during a scroll. The tick count still advances.
        if (mFancyRecyclerView != null && mFancyRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE)
        {
            mAdapter.updateClocks();
        }
        secondsSinceLastUpdate++;
        if (secondsSinceLastUpdate >= 30)
        {
            secondsSinceLastUpdate = 0;
            updateSyncStatus();
        }
    }

    /**
     * finish() removes this screen from the back stack, so Back from the logged-out screen doesn't
     * return to an empty list.
     */
    private void switchToLoggedOutActivity() {
        Intent i = new Intent(this, LoggedOutView.class);
        startActivity(i);
        finish();
    }

    /**
     * On API 33 and later it requests notification permission when it is not granted and no
     * rationale is due; when a rationale should be shown, nothing is requested. Earlier releases
     * need no runtime request.
     */
    private void askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                } 
            }
        }
    }

    /**
     * The order of steps matters. Accounts are read first, and with none the method leaves before
     * setContentView, since setAccount(-1) moves to the logged-out screen. mSwipeRefresh and
     * mSelfGoals must exist before setAccount, which uses both on an account change. The adapter
     * is created after it, so the first list arrives through the loader. The countdown is only
     * built here; onResume starts it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mAccountManager = AccountManager.get(getApplicationContext());
        mAccounts = mAccountManager.getAccountsByType("com.belvolix.belvolix");
        mAccountNames = new String[mAccounts.length];

        // setAccount(-1) stores "no accounts" as the preferred user when prefs are loaded, but
        // mSharedPrefs is still null at this point, so it only switches screens.
        if (mAccounts.length == 0) {
            setAccount(-1); // no accounts!
            return;
        }

        setContentView(R.layout.goallist_view);

        mAction = getSupportActionBar();
        if (mAction != null)
        {
            mAction.setHomeButtonEnabled(true);
            mAction.setDisplayHomeAsUpEnabled(true);
        }

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(Belvolix.getAppContext());
        mConn = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

        // we are our own receiver!
        ContextCompat.registerReceiver(this,
                syncReceiver,
                new IntentFilter("com.belvolix.belvolix.SYNC_COMPLETED_EVENT"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Registered as not exported, so only this app's broadcasts reach the two receivers;
        // onDestroy unregisters both.
        ContextCompat.registerReceiver(this,
                goalUpdateReceiver,
                new IntentFilter("com.belvolix.belvolix.goal_update"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // remember to register the device with the cloud
        // using separate thread so as to not slow down load of main goallist
        if(checkPlayServices())
        {
            askNotificationPermission();
            // Register this application with FCM.
            Belvolix app = (Belvolix)getApplication();
            // Runs the FCM token registration and the token-check scheduling on the application's
            // executor instead of the main thread.
            app.executorService.execute(new Runnable(){
                @Override
                public void run() {
                    Utilities.registerFCMToken();
                    TokenWorker.scheduleFCMTokenCheck(); // just in case a refresh takes place
                }
            });
        }
        else
        {
            Log.w(TAG, "onCreate: No valid Google Play Services found.");
        }

        // Create channels as background job
        new Handler().postDelayed(new Runnable()
        {
            // Runs on the main thread 1.5 seconds after onCreate, so notification channels are
            // created after the list screen has started loading.
            @Override
            public void run()
            {
                NotificationUtilities.createNotificationChannels(GoalListView.this.getApplicationContext());
            }
        }, 1500L);

        // set up a long-running countdown timer (30 days, ticking every second)
        mCountdown = new CountDownTimer(2592000000L, 1000L)
        {
            // 2592000000 ms is 30 days, and 1000 ms means one onTick per second, each calling
            // newCountdownTick.
            @Override
            public void onTick(long millisUntilFinished)
            {
                newCountdownTick();
            }

            // Nothing is done when the 30 days run out.
            @Override
            public void onFinish()
            {
            }
        };

        // look for layout named "swiperefresh", requery, set/unset listener
        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.glv_swiperefresh);
        // Pull-to-refresh starts a manual sync. If startRefresh declines, the animation is stopped
        // at once; otherwise updateSyncStatus stops it once the sync is no longer running.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                if (!startRefresh()) // make sure we can start refresh, otherwise cancel.
                {
                    mSwipeRefresh.setRefreshing(false);
                }
            }
        });

        mWarningText = (TextView) findViewById(R.id.glv_warning_text);

        // Called for its side effect of making sure the DataStore exists before the goal reads
        // that follow.
        DataStore.getInstance(); // make sure we have a datastore

        // The list must exist before setAccount below, which clears it when the account changes.
        if (mSelfGoals == null) {
            mSelfGoals = new ArrayList<Goal>(10);
        }
        else if (savedInstanceState == null)
        {
            // initialize empty collections
            // Note: if we are restoring state then we should keep what we have!
            mSelfGoals.clear();
        }

        // A non-null "user" extra overrides the stored "userPref"; with neither, the default ""
        // matches no account.
        Bundle extras = getIntent().getExtras();
        String initialUser = mSharedPrefs.getString("userPref", "");
        if (extras != null && extras.containsKey("user"))
            if(extras.getString("user") != null)
                initialUser = extras.getString("user");

        // Falls back to the first account when no account name matches initialUser.
        int initialAccount = 0;
        mAction.show();
        for (int i = 0; i < mAccounts.length; ++i) {
            mAccountNames[i] = mAccounts[i].name;
            if (initialUser != null && initialUser.equals(mAccountNames[i])) {
                initialAccount = i;
            }
        }
        // Starts the first goal load. mAdapter is still null, so setAccount's updateGoals call is
        // skipped and the goals reach the list later through handleGoalChange.
        setAccount(initialAccount);
        setTitle();

        // The adapter starts with its own empty list; later updates replace its contents through
        // update().
        mAdapter = new GoalListAdapter(this, new ArrayList<Goal>(10), mDeadbeatStatus);
        mFancyRecyclerView = findViewById(R.id.glv_goallist);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(GoalListView.this);
        mFancyRecyclerView.setLayoutManager(layoutManager);
        mFancyRecyclerView.setAdapter(mAdapter);

        // update database if needed
        if (DataStore.getUpgradeStatus())
        {
            // The upgrade dialog appears 500 ms after creation, and upgradeDatabase resets the
            // flag so it is offered once.
            Handler h = new Handler();
            h.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    upgradeDatabase();
                }
            }, 500);
        }

        // show changes
        Handler h2 = new Handler();
        // The what's-new check also runs 500 ms after creation, on the main thread.
        h2.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                showChangesDialog();
            }
        }, 500);

        // Called after setAccount, so the query's username tag is built from the chosen account.
        observeSyncStatus();
    }

    /**
     * Shows the upgrade notice with a single confirm button and clears DataStore's upgrade flag so
     * the notice is not shown again.
     */
    private void upgradeDatabase()
    {
        DialogQuery dbdialog = new DialogQuery(null, this,
                getText(R.string.dbupgrade_title).toString(),
                getText(R.string.dbupgrade_text).toString(),
                getText(R.string.dbupgrade_yes).toString(), null);
        dbdialog.show();
        DataStore.resetUpgradeStatus();
    }

    /**
     * Compares the installed versionCode with the stored "last_version" (default 0). On a mismatch
     * it shows the changes dialog when accounts exist and stores the new version either way.
     * Example: stored 0 and installed 57 shows the dialog and stores 57; the next launch sees 57
     * and skips it. If the package lookup fails, 0 is compared.
     */
    private void showChangesDialog()
    {
        // get the app versionCode; if it is not null then check to see if we need to show changes
        String packageName = getPackageName();
        int pVersion = 0;
        try
        {
            pVersion = getPackageManager().getPackageInfo(packageName, 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.w(TAG, "Cannot retrieve app version name!");
        }

        int lastSeenVersion = mSharedPrefs.getInt("last_version", 0);
        if (lastSeenVersion != pVersion)
        {
            // if we have no accounts then don't show changes; maybe we will jump to login activity
            if (mAccounts.length != 0)
            {
                DialogChanges changes = new DialogChanges(this);
                changes.show();
            }
            // remember pVersion
            SharedPreferences.Editor prefsEdit = mSharedPrefs.edit();
            prefsEdit.putInt("last_version", pVersion);
            prefsEdit.apply();
        }
    }

    private void createEmptyGallery()
    {
        // Wires the new-goal button of the empty-list layout and leaves that layout invisible.
        final Button newGoal = (Button) findViewById(R.id.glv_emptygallery_newgoal);
        newGoal.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With an account selected, the new-goal page is opened through
                // startBelvolixWebsite with the account name; without one, the site's home page is
                // opened in a plain browser intent.
                if (mCurrentAccount >= 0) {
                    Utilities.startBelvolixWebsite(GoalListView.this,
                            mAccounts[mCurrentAccount].name,
                            "https://www.belvolix.com/new");
                } else {
                    // no account!
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.belvolix.com"));
                    startActivity(i);
                }
            }
        });
        mEmptyView = (LinearLayout) findViewById(R.id.glv_emptygallery);
        mEmptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Exported, because LOGIN_ACCOUNTS_CHANGED_ACTION is sent by the system and not by this
        // app.
        IntentFilter acctFilter = new IntentFilter(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
        ContextCompat.registerReceiver(this,
                accountsReceiver,
                acctFilter,
                ContextCompat.RECEIVER_EXPORTED);
        if (LOCAL_LOGV) Log.v(TAG, "registering accounts receiver");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (LOCAL_LOGV) Log.v(TAG, "unregistering accounts receiver");
        try
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
            // registered; that exception is swallowed here.
            unregisterReceiver(accountsReceiver);
        }
        catch (IllegalArgumentException e)
        {
            // receiver already unregistered; suppress the exception and continue
        }
    }

    /**
     * Click handler that takes the clicked view. Feedback opens FeedbackView in the app; the logo
     * and "more" open the site's home page; help opens its contact page; any other view id is
     * ignored.
     */
    public void onGoalListClick(View target)
    {
        int id = target.getId();
        if (id == R.id.glv_help || id == R.id.glv_feedback || id == R.id.glv_more
                || id == R.id.belvolix_logo)
        {
            String url;
            if (id == R.id.glv_feedback)
            {
                /* open feedback activity */
                Intent f = new Intent(this, FeedbackView.class);
                startActivity(f);
                return;
            }
            else if (id == R.id.belvolix_logo || id == R.id.glv_more)
            {
                url = "https://www.belvolix.com/";
            }
            else
            {
                url = "https://www.belvolix.com/contact";
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Catches account changes made while the screen was stopped, since accountsReceiver is
        // only registered between onStart and onStop.
        updateAccounts();
        updateSyncStatus();

        startCountdown(); // #GUI clocks

        IntentFilter screenStateFilters = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilters.addAction(Intent.ACTION_SCREEN_OFF);

        // make sure we save changes when they are done via the detail view
        handleGoalChange();
    }

    /**
     * Sorts mSelfGoals in place, then hands that same list to the adapter with the current
     * deadbeat flag.
     */
    private void handleGoalChange()
    {
        Utilities.sortGoals(mSelfGoals);
        updateGoals(mSelfGoals, mDeadbeatStatus);
    }

    @Override
    public void onPause()
    {
        // Stops the per-second ticks while the screen is not in the foreground; onResume starts
        // them again.
        stopCountdown();
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Interrupts a goal load that is still running so it doesn't outlive the activity.
        if (mUpdateThread != null)
        {
            mUpdateThread.interrupt();
            mUpdateThread = null;
        }
        try
        {
            unregisterReceiver(goalUpdateReceiver);
            unregisterReceiver(syncReceiver);
        }
        catch (IllegalArgumentException e)
        {
            // already unregistered!
        }
        // Nulling the list makes any goal broadcast that still arrives return early at its null
        // check.
        mSelfGoals = null;
        super.onDestroy();
    }

    /**
     * Cancels any running load, shows the update bar at 0, and starts a new GoalUpdater thread
     * that is given the handler and this activity. The thread is kept so the next call or
     * onDestroy can interrupt it. This method returns true.
     */
    public boolean updateGoalsAsync(Account account)
    {
        if (mUpdateThread != null)
        {
            mUpdateThread.interrupt();
            mUpdateThread = null;
        }

        updateLayout = findViewById(R.id.glv_update_layout);
        updateProgress = (ProgressBar) findViewById(R.id.glv_progress_update);
        updateProgress.setProgress(0);
        updateLayout.setVisibility(View.VISIBLE);

        mUpdateThread = GoalUpdater.update(account, mHandler, this);

        return true;
    }

    /**
     * Hides the update bar once now reaches max; otherwise shows now as a percentage of max.
     * Example: now 3 and max 8 gives 300/8 = 37 after integer division. now 0 and max 0 takes the
     * first branch, so no division by zero happens.
     */
    public void updateProgress(int now, int max)
    {
        if (now >= max)
        {
            updateLayout.setVisibility(View.GONE);
        }
        else
        {
            updateProgress.setProgress((now * 100)/max);
        }
    }

    /**
     * Takes a finished goal list: returns if no accounts remain, hides the update bar, copies the
     * list into mSelfGoals, stores it for the current account, clears mUpdateThread, then
     * re-sorts, pushes and refreshes status. An empty list hides the stale-data warning.
     */
    public void updateCompleted(ArrayList<Goal> goals)
    {
        if (mAccounts.length == 0) return; // let's not trigger errors if we're signing out

        updateLayout.setVisibility(View.GONE);

        mSelfGoals = new ArrayList<Goal>(goals);
        if (mSelfGoals.size() == 0)
        {
            mWarningText.setVisibility(View.GONE);
        }

        if (mCurrentAccount >= 0)
        {
            Utilities.setGoalList(mAccounts[mCurrentAccount], mSelfGoals);
        }

        mUpdateThread = null;
        setTitle();

        handleGoalChange();
        updateSyncStatus();
    }

    // switches to the account at idx; a negative idx means there are no accounts
    private void setAccount(int idx)
    {
        // A negative index stores "no accounts" and opens the logged-out screen. Otherwise, on a
        // real change, it hides the progress views and empties the shown list, loads the account's
        // time zone and deadbeat flag, and starts the goal load. mCurrentAccount changes only
        // after the load has started, and the chosen name is stored as "userPref" so the next
        // launch reopens that account.
        SharedPreferences.Editor prefsEdit = null;
        if (mSharedPrefs != null) prefsEdit = mSharedPrefs.edit();

        if (idx < 0) // no accounts
        {
            if (prefsEdit != null)
            {
                prefsEdit.putString("userPref", "no accounts");
                prefsEdit.apply();
            }
            switchToLoggedOutActivity();
            return;
        }

        // Also true for the -1 and -2 states, so the first selection and the reselection in
        // updateAccounts both go through this reset.
        if (mCurrentAccount != idx)
        {
            // we are changing accounts.. let's make sure to hide any sync progress bar or spinners
            mSwipeRefresh.setRefreshing(false);
            // hide layouts
            if (updateLayout != null)
                updateLayout.setVisibility(View.GONE);
            if (syncLayout != null)
                syncLayout.setVisibility(View.GONE);

            // mCurrentAccount still holds the old value here, so this title is the previous one
            // until the setTitle call after the load starts.
            setTitle();
            mSelfGoals.clear();
            updateGoals(mSelfGoals, mDeadbeatStatus);
        }

        mTimezone = Utilities.getTimeZone(mAccounts[idx].name);
        mDeadbeatStatus = Utilities.getDeadbeatStatus(mAccounts[idx].name);

        // The index is stored only after the load has started, so updateSyncStatus and setTitle
        // then use the new account.
        if (updateGoalsAsync(mAccounts[idx]))
        {
            mCurrentAccount = idx;
            updateSyncStatus();
        }
        else
        {
            Toast.makeText(getBaseContext(), getText(R.string.glv_setaccount_error), Toast.LENGTH_SHORT).show();
        }
        setTitle();

        if (prefsEdit != null)
        {
            prefsEdit.putString("userPref", mAccounts[idx].name);
            prefsEdit.apply();
        }
    }

    // callback for AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION
    private void updateAccounts()
    {
        // Returns early when the number of accounts is unchanged. Otherwise it adopts the new
        // array, reselects the stored preferred account if it still exists, and falls back to the
        // first account or to the logged-out screen.
        Account[] accts = mAccountManager.getAccountsByType("com.belvolix.belvolix");

        // test to see if we really need to update everything
        // second conditions are needed for case where we aren't restoring
        // saved instance but have account detail loaded from last time
        if (accts.length == mAccounts.length)
            return;

        // Shows the action bar again whenever at least one account exists.
        if (accts.length != 0)
            mAction.show();

        // reset variables
        mAccounts = accts;
        mAccountNames = new String[mAccounts.length];
        for (int i = 0; i < mAccounts.length; ++i)
        {
            mAccountNames[i] = accts[i].name;
        }

        // initialization for the first time
        String initialAccountName = mSharedPrefs.getString("userPref", "");
        // Setting mCurrentAccount to -1 first makes setAccount run its change branch even if the
        // index is the same as before, so the shown list is cleared and reloaded for the rebuilt
        // array.
        for (int i = 0; i < mAccounts.length; ++i)
        {
            if (initialAccountName.equals(mAccounts[i].name))
            {
                // account exists
                // fake the current account name
                mCurrentAccount = -1;
                setAccount(i);
                updateGoals(mSelfGoals, mDeadbeatStatus);
                return;
            }
        }

        // what to do if it doesn't exist
        mAccounts = accts;
        // The stored preference names no current account: the first account is chosen, or
        // setAccount(-1) leaves for the logged-out screen when none remain.
        if (mAccounts.length != 0)
        {
            mCurrentAccount = -1;
            setAccount(0);
        }
        else
            setAccount(-1);

        updateGoals(mSelfGoals, mDeadbeatStatus);
    }

    /**
     * The title is the account name, or the no-accounts text while no account is selected; nothing
     * happens until an action bar exists.
     */
    private void setTitle()
    {
        // set the title bar to display the current user name
        if (mCurrentAccount < 0) {
            // empty view
            if (mAction != null) {
                mAction.setTitle(getText(R.string.glv_noaccounts_title));
            }
        } else {
            if (mAction != null) {
                mAction.setTitle(mAccounts[mCurrentAccount].name);
            }
        }
    }

    /**
     * Replaces the refresh icon with an inflated ImageView that rotates without end. If an action
     * view is already attached nothing is done, so repeated calls don't stack views or animations.
     * The decor view is passed only for layout parameters, because attachToRoot is false.
     */
    public void startSyncSpinner()
    {
        if (mMenu == null) return;
        MenuItem item = mMenu.findItem(R.id.action_refresh);
        if (MenuItemCompat.getActionView(item) == null)
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ImageView view = (ImageView) inflater.inflate(R.layout.iv_refresh, (ViewGroup) getWindow().getDecorView(), false);
            Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh);
            rotation.setRepeatCount(Animation.INFINITE);
            view.startAnimation(rotation);
            MenuItemCompat.setActionView(item, view);
        }
    }

    /**
     * Clears the animation before removing the action view, which brings back the item's normal
     * icon.
     */
    public void stopSyncSpinner()
    {
        if (mMenu == null) return;
        MenuItem item = mMenu.findItem(R.id.action_refresh);
        if (MenuItemCompat.getActionView(item) != null)
        {
            MenuItemCompat.getActionView(item).clearAnimation();
            MenuItemCompat.setActionView(item, null);
        }
    }

    public MenuItem getSearchMenuItem() {
        return searchMenuItem;
    }

    public SearchView getSearchView() {
        return searchView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Kept so the spinner methods can find the refresh item; until then they do nothing.
        mMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.goallist_menu, menu);
        syncMenuItem = menu.findItem(R.id.action_refresh);


        // Get the search view and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // Ties the SearchView to this activity's searchable configuration from the SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getText(R.string.search_hint));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Collapses the search field and clears its text, but returns false so the SearchView
            // still carries out its default submit handling.
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Collapse the search view when the search action is pressed
                MenuItem searchItem = getSearchMenuItem();
                if (searchItem != null) {
                    MenuItemCompat.collapseActionView(searchItem);
                }
                SearchView searchView = getSearchView();
                if (searchView != null) {
                    searchView.setQuery("", false);
                }

                return false; // Return false to let the SearchView handle the query as usual
            }

            // Returning true tells the SearchView the change was handled, so its default
            // suggestion display is not triggered as the text changes.
            @Override
            public boolean onQueryTextChange(String s) {
                return true;
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            // Collapses the search field, then returns false so the SearchView still runs its
            // default action for the clicked suggestion.
            @Override
            public boolean onSuggestionClick(int position) {
                // Collapse the search view when a suggestion is clicked
                MenuItem searchItem = getSearchMenuItem();
                if (searchItem != null) {
                    MenuItemCompat.collapseActionView(searchItem);
                }

                return false;
            }
        });


        // Add an OnFocusChangeListener to handle clearing the search query when closed
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            // When the field loses focus it is collapsed and cleared, so a half-typed query is not
            // kept.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Collapse the search view when it loses focus
                    MenuItem searchItem = getSearchMenuItem();
                    if (searchItem != null) {
                        MenuItemCompat.collapseActionView(searchItem);
                    }

                    // Clear the search query
                    SearchView searchView = getSearchView();
                    if (searchView != null) {
                        searchView.setQuery("", false);
                    }
                }
            }
        });



        // Spinner calls made before the menu existed did nothing, so the status is applied again
        // now that the refresh item is available.
        updateSyncStatus(); // update sync status to make sure spinner shows

        return true;
    }

    /**
     * Shows and enables Logout only while an account is selected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Handle the Logout menu item
        MenuItem logoutItem = menu.findItem(R.id.glm_logout);
        // If there is no current account, hide the Logout menu item
        if (mCurrentAccount < 0) {
            logoutItem.setEnabled(false);
            logoutItem.setVisible(false); // Hide it
        }
        else
        {
            logoutItem.setEnabled(true);
            logoutItem.setVisible(true);
        }
        return true;
    }



    /**
     * Asks for confirmation first; only the positive button calls logout, and the neutral button
     * only closes the dialog.
     */
    void showLogoutDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.logout_title);
        builder.setMessage(R.string.logout_text);
        builder.setPositiveButton(R.string.logout_yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                logout();
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.logout_no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Removes the shown account through AccountManager, with callbacks delivered on mHandler. It
     * then clears the account's sync details and per-goal timestamp keys, signs out of Google
     * Sign-In and revokes access, and reports the event. mAccounts is not re-read here, so the
     * logged-out screen opens only if that array is already empty.
     */
    void logout()
    {
        Account account;
        if (mCurrentAccount >= 0)
        {
            account = mAccounts[mCurrentAccount];

            mAccountManager.removeAccount(account, null, mHandler);

            // Remove the sync details
            SyncWorker.clearSyncDetails(account.name);

            SharedPreferences sp = Belvolix.getAppContext().getSharedPreferences(Belvolix.SYNC_DETAILS_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = sp.edit();
            // remove update and timestamp prefs
            int goalCount = mSelfGoals.size();
            for (int i = 0; i < goalCount; ++i)
            {
                Goal goal = mSelfGoals.get(i);
                prefsEdit.remove(account.name + "/" + goal.mGoalID + "_lastupdate");
                prefsEdit.remove(account.name + "/" + goal.mGoalID + "_lasttimestamp");
            }
            prefsEdit.apply();

            // Google logout & revoke
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(getApplicationContext(), GoogleSignInOptions.DEFAULT_SIGN_IN);
            googleSignInClient.signOut();
            googleSignInClient.revokeAccess();

            Belvolix.reportEvent("user_action", "signout", null, 0L);
        }

        if (mAccounts.length == 0) {
            switchToLoggedOutActivity();
        }
    }

    /**
     * Starts a search with the current account's name under "user" in the app-data bundle.
     */
    @Override
    public boolean onSearchRequested() {
        Bundle appData = new Bundle();
        appData.putString("user", mAccounts[mCurrentAccount].name);
        startSearch(null, false, appData, false);
        return true;
    }


    /**
     * Returns true only when a manual sync was started. It declines while a sync is already
     * running, without a network connection, or with no account selected; the swipe listener uses
     * false to stop its animation at once. The analytics event is sent both when the network check
     * fails and when a sync starts.
     */
    private boolean startRefresh()
    {
        if (mCurrentAccount >= 0)
        {
            if (SyncWorker.isSyncing(mAccounts[mCurrentAccount]))
            {
                if (LOCAL_LOGV) Log.v(TAG, "Requested a refresh CANCEL NOW");
                Log.w(TAG, "Not starting refresh because we are currently syncing");
                return false;
            }
            else // sync is a-go
            {
                if (!Utilities.checkNetwork())
                {
                    // make a toast to notify the user we can't
                    Toast.makeText(getBaseContext(), getText(R.string.no_connection), Toast.LENGTH_LONG).show();
                    Belvolix.reportEvent("user_action", "sync_manual_user", null, 1L);
                    return false;
                }
                SyncWorker.syncOnce(mAccounts[mCurrentAccount].name, null, "GoalListView startRefresh: syncing due to refresh button or swipe", false);
                Belvolix.reportEvent("user_action", "sync_manual_user", null, 1L);
                return true;
            }
        }
        else
        {
            // no current account
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returning false leaves the search item to the framework, which expands its action view.
        if (item.getItemId() == R.id.search)
        {
            return false;
        }
        else if (item.getItemId() == R.id.action_refresh)
        {
            // The result is not needed here, because the menu button has no animation to undo.
            startRefresh();
            return true;
        }
        // Handle item selection
        else if (item.getItemId() == R.id.glm_settings)
        {
            Intent i = new Intent (getBaseContext(), Preferences.class);
            // The settings screen's result comes back to onActivityResult under
            // ACTIVITY_PREFERENCES.
            startActivityForResult(i, ACTIVITY_PREFERENCES);
            return true;
        }
        else if (item.getItemId() == R.id.glm_newgoal)
        {
            if (mCurrentAccount >= 0) {
                Utilities.startBelvolixWebsite(GoalListView.this,
                        mAccounts[mCurrentAccount].name,
                        "https://www.belvolix.com/new");
                return true;
            } else {
                // no account!
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.belvolix.com"));
                startActivity(i);
                return true;
            }
        }
        else if (item.getItemId() == R.id.glm_website)
        {
            if (mCurrentAccount >= 0)
            {
                String url = "https://www.belvolix.com/" + mAccounts[mCurrentAccount].name;
                Utilities.startBelvolixWebsite(GoalListView.this,
                        mAccounts[mCurrentAccount].name,
                        url);
                return true;
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.belvolix.com"));
                startActivity(i);
                return true;
            }

        }
        else if (item.getItemId() == R.id.glm_logout)
        {
            showLogoutDialog();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only a non-null result intent is processed; for the settings screen its extras are read
     * directly. A changed user rereads the accounts and then selects the account stored in
     * "userPref". A changed view reloads goals, but only when no load is already running.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        switch(requestCode)
        {
            case ACTIVITY_PREFERENCES:
                boolean userchanged = extras.getBoolean("userchanged");
                boolean viewchanged = extras.getBoolean("viewchanged");
                if (userchanged)
                {
                    // find the new user .. or update if restored
                    updateAccounts();
                    // updateAccounts may already have selected an account; this loop selects the
                    // one named in "userPref" again, which restarts the load for it.
                    for (int i = 0; i < mAccounts.length; ++i)
                    {
                        if (mAccounts[i].name.equals(mSharedPrefs.getString("userPref", "")))
                        {
                            setAccount(i);
                            break;
                        }
                    }
                }
                // A running load is left alone rather than being restarted for a view change.
                if (mUpdateThread == null && viewchanged)
                {
                    if (mCurrentAccount >= 0) updateGoalsAsync(mAccounts[mCurrentAccount]);
                }
                break;
        }
    }

    private void refreshList()
    {
    }
}
