/*
 * Abstract fragment base for the ways a goal's datapoints are entered. After the host activity is
 * created, it is cast to DataEntryInterface, the fragment registers itself, and the goal, default
 * value and keyboard are pulled from the host; onResume repeats the goal and default value load
 * through reload. Subclasses supply parsePoint, preSubmit and cleanup. addPoint parses and runs
 * preSubmit on the UI thread, submitPoint sends the point on a worker thread, and the outcome is
 * posted back through mHandler to onSubmitResult. onDetach unregisters the fragment and clears the
 * listener and goal.
 */
package com.belvolix.belvolix.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.GlobalData;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.SyncWorker;
import com.belvolix.belvolix.client.BelvolixAPI;
import com.belvolix.belvolix.util.DataPoint;
import com.belvolix.belvolix.util.Goal;
import com.belvolix.belvolix.util.Utilities;

import java.util.TimeZone;

import org.apache.http.auth.AuthenticationException;

public abstract class DataEntry extends Fragment {
    private static final boolean LOCAL_LOGV = false;
    /**
     * An instance field, so the tag carries the concrete subclass name with a (p) suffix.
     */
    private final String TAG = getClass().getSimpleName() + "(p)";
    protected DataEntryInterface mListener;
    /**
     * Bound to the looper of the thread that constructs the fragment; submitPoint posts results
     * through it.
     */
    private Handler mHandler = new Handler();
    protected Goal mGoal;
    protected Account mAccount;
    protected String mUsername;
    protected String mGoalname;
    protected TimeZone mTimezone = TimeZone.getDefault();
    private Toast mToast = null;
    protected CustomKeyboard mCustomKeyboard = null;

    // Interface that the host activity implements for communication with data entry methods
    public interface DataEntryInterface {
        CustomKeyboard getCustomKeyboard();
        Goal getGoal();
        String getDefaultValue();
        void onDataSubmitted();
        void startSync();
        // Allow data entry methods to register and unregister themselves.
        boolean registerEntryMethod(DataEntry method);
        boolean unregisterEntryMethod(DataEntry method);
    }


    private void setCustomKeyboard(CustomKeyboard keyboard) {
        mCustomKeyboard = keyboard;
    }
    /**
     * A null goal is logged and leaves the previous goal, names and account in place. Otherwise
     * the account is looked up by username. When none matches, mAccount is null and submitPoint
     * returns 0 without contacting the server.
     */
    protected void setGoalInfo(Goal goal) {
        if (goal == null) {
            Log.w(TAG, "setGoalInfo: null goal");
            return;
        }
        mGoal = goal;
        mUsername = mGoal.mUserID;
        mGoalname = mGoal.mGoalID;
        mTimezone = mGoal.mTZ;

        Account [] accounts=AccountManager.get(Belvolix.getAppContext()).getAccountsByType("com.belvolix.belvolix");
        mAccount = null;
        for (Account account : accounts) {
            if (mUsername.equals(account.name)) {
                mAccount = account;
                break;
            }
        }
        if (mAccount == null)
            Log.e(TAG, "Could not find account with name " + mUsername);
    }
    /**
     * Returns false and loads nothing until both the host listener and the fragment's view exist.
     */
    public boolean reload() {
        if (mListener == null || getView() == null) {
            Log.w(TAG, "reload: Attempted before activity is created or view is created");
            return false;
        }
        setGoalInfo(mListener.getGoal());
        setDefaultValue(mListener.getDefaultValue());
        return true;
    }
    // Function called to reset the dataentry method onReload, to be overriden by child classes.
    public void resetOnReload () { }

    // Function called to set the default value of the data entry method
    public void setDefaultValue(String val) { }

    // Function called to parse data into a datapoint object. Returns null if invalid.
    protected abstract DataPoint parsePoint();

    // Function called to perform pre-submission actions (such as hiding the layout) that
    // must be done in the UI thread.
    protected abstract void preSubmit();

    /**
     * Runs on the UI thread. A null from parsePoint shows a toast and stops before preSubmit;
     * otherwise the point is sent on a new thread.
     */
    protected void addPoint() {
        final DataPoint pt = parsePoint();

        if (pt == null) {
            Toast.makeText(getActivity(), "Unable to parse and submit datapoint",
                    Toast.LENGTH_SHORT).show();
            Log.w(TAG, "addPoint: parsePoint() returned null.");
            return;
        }
        preSubmit();

        Utilities.runOnThread(new Runnable(){
            public void run(){
                submitPoint(pt, mHandler, DataEntry.this);
            }
        });
    }
    /**
     * Runs on the worker thread. The result stays 0 without an account or on
     * AuthenticationException. The handler is dereferenced, so it must be non-null. The result is
     * posted to entry before any sync is scheduled, and a nonzero result without Google Play
     * schedules a delayed sync for this point's user and goal.
     */
    protected int submitPoint(final DataPoint pt, Handler handler, final DataEntry entry) {
        int result = 0;
        try {
            if (mAccount != null) {
                result = BelvolixAPI.addPoint(mAccount, pt);
            }
        } catch (AuthenticationException e) {
            Log.e(TAG, "AuthenticationException" + e.getMessage());
        }
        // Copied to a final local so the Runnable can use it.
        final int finalResult = result;
        handler.post(new Runnable() {
            @Override
            public void run() { entry.onSubmitResult(pt, finalResult); }});
        if (result != 0 && !GlobalData.hasGooglePlay) {
            SyncWorker.syncOnceWithDelay(pt.mUsername, pt.mGoalname, 8,
                    "DataEntry, submitPoint: syncing after submitting point without Google Play",false);
        }
        return result;
    }
    // Each entry method implements this.
    protected abstract void cleanup(int result);
    /**
     * Called on the UI thread. The goal check matters because the host may have switched goals, or
     * the fragment may have detached and cleared mGoal, while the request was in flight. In either
     * case cleanup is skipped.
     */
    private void onSubmitResult(DataPoint pt, int result) {

        // If this is the goal that is currently being viewed then cleanup.
        if (mGoal != null && mGoal.mGoalID != null && pt != null && mGoal.mGoalID.equals(pt.mGoalname))
            cleanup(result);

        if(getActivity() != null) {
            CharSequence text = null;
            boolean display = false;

            // Only a failed submission is shown as a Toast.
            if (result == 0) {
                text = getText(R.string.gdv_ptsubmit_failed);
                display = true;
            } else if (result == 1) {
                text = getText(R.string.gdv_ptsubmit_done);
            } else if (result == 2) {
                text = getText(R.string.gdv_ptsubmit_buffered);
            }

            if (display) {
                // One Toast is reused, so a new message replaces the previous one rather than
                // adding another.
                if (mToast == null) {
                    mToast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
                } else {
                    mToast.setText(text);
                }
                mToast.setGravity(Gravity.CENTER, 0, 0);
                mToast.show();
            }
        }
        // The host is told after every result, failures included, as long as the fragment is still
        // attached.
        if(mListener != null) mListener.onDataSubmitted();
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The cast is the only check that the host implements DataEntryInterface; a host that
            // does not makes onActivityCreated throw.
            mListener = (DataEntryInterface) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement DataEntryListener");
        }
        // Registers before loading the goal. setDefaultValue runs before setCustomKeyboard here,
        // so on the first attach subclasses see mCustomKeyboard as null inside setDefaultValue.
        mListener.registerEntryMethod(this);
        setGoalInfo(mListener.getGoal());
        setDefaultValue(mListener.getDefaultValue());
        setCustomKeyboard(mListener.getCustomKeyboard());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mGoal is set by onActivityCreated and cleared in onDetach, so nothing is reloaded when
        // no goal has been loaded.
        if (mGoal != null) {
            reload();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pending result toast is cancelled when the fragment pauses.
        if (mToast != null)
            mToast.cancel();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        // Clearing mListener and mGoal means a result that arrives later skips both cleanup and
        // onDataSubmitted.
        if (mListener != null)
            mListener.unregisterEntryMethod(this);
        mListener = null;
        mGoal = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
