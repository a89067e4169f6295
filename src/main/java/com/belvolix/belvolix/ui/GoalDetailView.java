/*
 * Shows one stored goal and lets the user enter data for it. showGoal takes user, goal and preset
 * value from the intent and loads the goal's stats from DataStore into mGoal. It then puts a
 * GoalDetailFragment in the info frame and a DataEntry fragment in the entry frame. Entry
 * fragments reach back through DataEntryInterface for the goal, the keyboard and the preset value.
 * They also register themselves so that reloadGoal can reset and reload them together with the
 * info fragment. Reloads come from matching broadcasts, from a changed data list and from
 * submitted points. The refresh menu item asks the server on another thread and posts the outcome
 * back through mHandler.
 */
package com.belvolix.belvolix.ui;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.SyncWorker;
import com.belvolix.belvolix.client.BelvolixAPI;
import com.belvolix.belvolix.client.NetworkUtilities;
import com.belvolix.belvolix.util.Goal;
import com.belvolix.belvolix.util.GoalTimer;
import com.belvolix.belvolix.util.Utilities;

import java.util.ArrayList;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONObject;

/*
 * Activity showing one goal: GoalDetailFragment above and a data entry method below it.
 */
public class GoalDetailView extends AppCompatActivity implements DataEntry.DataEntryInterface {

    private static final String TAG = "GoalDetailView";
    private static final boolean LOCAL_LOGV = false;

    /**
     * Request code for the data list screen; onActivityResult reloads only for this code.
     */
    private static final int ACTIVITY_DATA_LIST = 1;

    private String mUsername;
    private String mGoalname;
    private String mDefaultValue;  // preset value from the goal widget
    private Goal mGoal;

    private ActionBar mAction = null;
    private GoalDetailFragment mGoalFragment;
    private CustomKeyboard mCustomKeyboard;
    /**
     * Filled and emptied by the entry fragments through register/unregisterEntryMethod; reloadGoal
     * walks it so every live method sees new goal data.
     */
    private ArrayList<DataEntry> mEntryMethods = new ArrayList<DataEntry>();
    /**
     * Bound to the main looper; refreshGraph uses it to get back to the UI thread from its worker.
     */
    private Handler mHandler = new Handler();

    // Updates and completed syncs of this goal, or of the whole account (null goal), reload it.
    private BroadcastReceiver goalUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String user = extras.getString("user");
            String goal = extras.getString("goal");
            // The user must match; the goal must match unless it is null, so an account-wide sync
            // reloads this screen too.
            if (mUsername.equals(user) && (goal == null || mGoalname.equals(goal))) {
                reloadGoal();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goaldetail_view);

        mAction = getSupportActionBar();
        mAction.setHomeButtonEnabled(true);
        mAction.setDisplayHomeAsUpEnabled(true);

        // Created before showGoal because showEntryMethod hides it.
        mCustomKeyboard = new CustomKeyboard(this, R.id.gdv_keyboard, R.xml.numeric_keyboard);

        DataStore.getInstance();

        // On failure the activity is already finishing and the receiver is never registered, which
        // onDestroy tolerates.
        if (!showGoal(getIntent())) {
            return;
        }

        IntentFilter filter = new IntentFilter("com.belvolix.belvolix.goal_update");
        filter.addAction("com.belvolix.belvolix.SYNC_COMPLETED_EVENT");
        // Not exported, so only broadcasts sent from within this app reach the receiver.
        ContextCompat.registerReceiver(this, goalUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the goal now shown.
        setIntent(intent);
        showGoal(intent);
    }

    /**
     * Reads the intent, loads its goal and shows it with the entry method that fits it. Finishes
     * and returns false when the goal is not stored.
     */
    private boolean showGoal(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mUsername = extras.getString("user");
            mGoalname = extras.getString("goal");
            mDefaultValue = extras.getString("val");
        }
        // A goal missing from DataStore, or an intent without extras, closes the screen instead of
        // showing stale or empty data.
        if (extras == null || !loadGoal()) {
            finish();
            return false;
        }
        mAction.setTitle(mUsername + "/" + mGoalname);

        // A fresh fragment for each call, so a new intent fully replaces the previous goal's view.
        mGoalFragment = new GoalDetailFragment();
        mGoalFragment.setGoalInfo(mGoal);
        getSupportFragmentManager().beginTransaction().replace(R.id.gdv_info_frame, mGoalFragment).commit();

        // From the timer notification: start or pause the goal's timer.
        if ("playpause".equals(intent.getAction())) {
            GoalTimer timer = GoalTimer.findOrCreate(mUsername, mGoalname);
            if (timer.isRunning()) {
                timer.stop();
            } else {
                timer.start();
            }
        }

        View methods = findViewById(R.id.gdv_entry_methods);
        // Goals with autodata get only the autodata entry and no method buttons. Otherwise the
        // intent's "timer" extra picks the timer entry, and the text entry is used when it is
        // absent. Extras are non-null here because of the check above.
        if (mGoal.mAutoData != null) {
            methods.setVisibility(View.GONE);
            showEntryMethod(new DataEntryAutoData());
        } else {
            methods.setVisibility(View.VISIBLE);
            showEntryMethod(extras.getBoolean("timer") ? new DataEntryTimer() : new DataEntrySimpleText());
        }
        return true;
    }

    private boolean loadGoal() {
        try {
            JSONObject data = DataStore.getGoalStats(mUsername, mGoalname);
            mGoal = new Goal(mUsername, Utilities.getTimeZone(mUsername), null, data);
            return true;
        } catch (DataStore.DataException e) {
            Log.w(TAG, "Could not load goal " + mUsername + "/" + mGoalname);
            return false;
        }
    }

    private void reloadGoal() {
        // On failure the previously loaded goal stays on screen unchanged.
        if (!loadGoal()) {
            return;
        }
        mGoalFragment.setGoalInfo(mGoal);
        mGoalFragment.reload();
        for (DataEntry method : mEntryMethods) {
            method.resetOnReload();
            method.reload();
        }
    }

    private void showEntryMethod(DataEntry method) {
        // Hidden first so a keyboard opened by the replaced method does not stay over the new one.
        mCustomKeyboard.hideCustomKeyboard();
        getSupportFragmentManager().beginTransaction().replace(R.id.gdv_entry_frame, method).commit();
    }

    public void onEntryMethodClick(View target) {
        int id = target.getId();
        if (id == R.id.gdv_entry_text) {
            showEntryMethod(new DataEntrySimpleText());
        } else if (id == R.id.gdv_entry_tally) {
            showEntryMethod(new DataEntryTally());
        } else if (id == R.id.gdv_entry_timer) {
            showEntryMethod(new DataEntryTimer());
        }
    }

    private void refreshGraph() {
        final Account account = Utilities.getAccount(mUsername);
        // Without an account nothing is sent and no toast is shown.
        if (account == null) {
            return;
        }
        Utilities.runOnThread(new Runnable() {
            public void run() {
                // Starts as an error so an AuthenticationException ends in the failure toast.
                int result = NetworkUtilities.GOALSUBMIT_ERROR;
                try {
                    result = BelvolixAPI.refreshGoal(account, mGoalname);
                } catch (AuthenticationException e) {
                    Log.e(TAG, "AuthenticationException" + e.getMessage());
                }
                final int finalResult = result;
                // The fragment and the toast are touched only on the main thread, through this
                // post.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalResult == NetworkUtilities.GOALSUBMIT_DONE) {
                            mGoalFragment.regenerating();
                        } else {
                            Toast.makeText(getBaseContext(), getText(R.string.gdv_refresh_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment's view exists from onStart on.
        if (mGoalFragment != null) {
            mGoalFragment.reload();
        }
    }

    @Override
    public void onDestroy() {
        // Throws when onCreate returned before registering, as for a missing goal.
        try {
            unregisterReceiver(goalUpdateReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Receiver not registered.");
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled result with no intent, or a list with no changes, does not reload.
        if (requestCode == ACTIVITY_DATA_LIST && intent != null
                && intent.getBooleanExtra(DataListView.KEY_DATACHANGED, false)) {
            reloadGoal();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.goaldetail_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.gdm_datapoints) {
            Intent i = new Intent(getBaseContext(), DataListView.class);
            i.putExtra("user", mUsername);
            i.putExtra("goal", mGoalname);
            startActivityForResult(i, ACTIVITY_DATA_LIST);
            return true;
        } else if (itemId == R.id.gdm_pin) {
            Utilities.pinWidget(this, mUsername, mGoalname, null);
            return true;
        } else if (itemId == R.id.gdm_refresh) {
            refreshGraph();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //
    // DataEntry.DataEntryInterface
    //

    @Override
    public CustomKeyboard getCustomKeyboard() {
        return mCustomKeyboard;
    }

    @Override
    public Goal getGoal() {
        return mGoal;
    }

    @Override
    public String getDefaultValue() {
        return mDefaultValue;
    }

    // A submitted point makes the goal stale until the next sync, which reload shows.
    @Override
    public void onDataSubmitted() {
        mGoalFragment.reload();
    }

    // The autodata entry's fetch button.
    @Override
    public void startSync() {
        // Nothing is reloaded here; the screen changes only when a matching broadcast reaches
        // goalUpdateReceiver.
        SyncWorker.syncOnce(mUsername, mGoalname, "GoalDetailView startSync: syncing due to autodata fetch", false);
    }

    @Override
    public boolean registerEntryMethod(DataEntry method) {
        // ArrayList.add always returns true and keeps duplicates, so a method registered twice is
        // reloaded twice; remove drops one occurrence.
        return mEntryMethods.add(method);
    }

    @Override
    public boolean unregisterEntryMethod(DataEntry method) {
        return mEntryMethods.remove(method);
    }
}
