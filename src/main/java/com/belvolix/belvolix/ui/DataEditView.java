/*
 * Edits or deletes one existing datapoint of a user's goal. onCreate reads the point and goal from
 * the launching intent's extras, finds the matching account, and fills the value, comment and date
 * fields. The update and delete buttons then start a background thread that calls BelvolixAPI.
 * That worker posts its outcome back through mHandler to onSubmitResult on the UI thread, which
 * hides the progress dialog, returns the point's fields to the caller and finishes. mThread keeps
 * a second request from starting while one is running, and mProgressStatus records whether a
 * progress dialog was shown.
 */
package com.belvolix.belvolix.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.GlobalData;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.SyncWorker;
import com.belvolix.belvolix.client.BelvolixAPI;
import com.belvolix.belvolix.util.DataPoint;
import com.belvolix.belvolix.util.Utilities;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.auth.AuthenticationException;

public class DataEditView extends AppCompatActivity{
    private static final boolean LOCAL_LOGV = false;
    private static final String TAG = "DataEditView";
    private Account mAccount;
    private String mUsername;
    private String mGoalname;
    /**
     * Set by deletePoint or updatePoint when a worker starts, and cleared by that worker after it
     * posts its result. While it is non-null, further button presses are ignored.
     */
    private Thread mThread;
    /**
     * Built in onCreate from the intent extras. updatePoint overwrites its timestamp, value,
     * comment and daystamp before sending, and onSubmitResult returns those fields to the caller.
     */
    private DataPoint mPoint;
    private ActionBar mAction = null;
    /**
     * Replaced in onCreate by the user's zone from Utilities.getTimeZone; updatePoint builds the
     * new timestamp in this zone.
     */
    private TimeZone mTimezone = TimeZone.getDefault();
    private DatePicker mDatePicker = null;
    /**
     * Bound to the looper of the thread that constructs the activity; workers post their results
     * through it.
     */
    private Handler mHandler = new Handler();
    /**
     * True from the showProgress call in deletePoint or updatePoint until onSubmitResult, so the
     * result handler only hides a dialog this activity opened.
     */
    private boolean mProgressStatus = false;

    /**
     * Codes put under KEY_ACTION in the result intent to tell the caller which request finished.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_UPDATED = 1;
    public static final int ACTION_DELETED = 2;

    /**
     * Extra names shared with the caller. onCreate reads the order, count and point id under these
     * keys, while the value, comment, timestamp and daystamp extras are read and written under
     * matching literal names.
     */
    public static final String KEY_ACTION ="action";
    public static final String KEY_ORDER = "order";
    public static final String KEY_NUMPOINTS = "numpts";
    public static final String KEY_POINTID = "id";
    public static final String KEY_REQUESTID = "requestid";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_DAYSTAMP = "daystamp";
    public static final String KEY_COMMENT = "comment";

    /**
     * Runs on the UI thread via sendResult. Result 0 shows a failure toast and sets
     * RESULT_CANCELED, and 1 shows a success toast and sets RESULT_OK; any other value sets no
     * result. finish is called in every case, so the activity closes even after a failure. The
     * intent carries mPoint's current fields, which after an update are the edited ones.
     */
    private void onSubmitResult(int action, int result) {
        if (mProgressStatus) hideProgress();
        mProgressStatus = false;

        Intent intent = new Intent();
        intent.putExtra(KEY_ACTION, action);
        intent.putExtra("val", mPoint.mValue);
        intent.putExtra("timestamp", mPoint.mTimestamp);
        intent.putExtra("daystamp", mPoint.mDaystamp);
        intent.putExtra("comment", mPoint.mComment);

        if (result == 0) {
            Toast.makeText(getBaseContext(), getText(R.string.dev_pointsubmit_failed), Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED, intent);
        } else if (result == 1) {
            Toast.makeText(getBaseContext(), getText(R.string.dev_pointsubmit_done), Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK, intent);
        }
        finish();
    }
    /**
     * Hands the worker's result to the UI thread; nothing is posted when handler or context is
     * null. The cast requires context to be a DataEditView.
     */
    private void sendResult(final int action, final int result, Handler handler, final Context context) {
        if (handler != null && context != null)
            handler.post(new Runnable(){
                public void run(){
                    ((DataEditView)context).onSubmitResult(action, result);
                }
            });
    }
    /**
     * Runs on the worker thread started by deletePoint. With no account, or on
     * AuthenticationException, result stays 0 and the caller sees a failure. On a nonzero result
     * without Google Play, a delayed sync is scheduled for the user with no goal name.
     */
    private int deletePointAsync(Handler handler, Context context) {
        int result = 0;

        try {
            if (mAccount != null)
                result = BelvolixAPI.deletePoint(mAccount, mPoint);
        } catch (AuthenticationException e) {
            Log.e(TAG, "AuthenticationException" + e.getMessage());
        }
        if (result != 0 && !GlobalData.hasGooglePlay) {
            SyncWorker.syncOnceWithDelay(mUsername, null, 8,
                    TAG + " deletePointAsync: syncing goal after deleting point without Google Play", false);
        }
        // The result is posted before mThread is cleared, so the guard in deletePoint and
        // updatePoint stays set until the outcome is queued.
        sendResult(ACTION_DELETED, result, handler, context);
        mThread = null;
        return result;
    }
    /**
     * Only a Yes in the confirmation dialog starts the delete; No does nothing.
     */
    private DialogQuery.ClickListener deleteListener = new DialogQuery.ClickListener() {
        public void onYesClick() { deletePoint(); }
        public void onNoClick() { }
    };

    /**
     * Shows a non-cancelable progress dialog and starts deletePointAsync on a new thread. Returns
     * at once if a request is already running.
     */
    private void deletePoint() {
        if (mThread != null) return;
        Runnable query = new Runnable(){
            public void run(){
                deletePointAsync(mHandler, DataEditView.this);
            }
        };
        showProgress(R.string.dev_deleting);
        mProgressStatus = true;
        mThread = Utilities.runOnThread(query);
    }
    /**
     * Same flow as deletePointAsync, but sends the edited point with BelvolixAPI.updatePoint and
     * reports ACTION_UPDATED.
     */
    private int updatePointAsync(Handler handler, Context context) {
        int result = 0;

        try {
            if (mAccount != null)
                result = BelvolixAPI.updatePoint(mAccount, mPoint);
        } catch (AuthenticationException e) {
            Log.e(TAG, "AuthenticationException" + e.getMessage());
        }
        if (result != 0 && !GlobalData.hasGooglePlay) {
            SyncWorker.syncOnceWithDelay(mUsername, null, 8,
                    TAG + " UpdatePointAsync: syncing goal after updating point without Google Play", false);
        }
        sendResult(ACTION_UPDATED, result, handler, context);
        mThread = null;
        return result;
    }
    /**
     * Reads the value, comment and date from the form into mPoint, then starts updatePointAsync on
     * a worker thread. If Double.parseDouble rejects the value, including an empty field, a toast
     * is shown and mPoint and mThread are left untouched.
     */
    private void updatePoint() {
        if (mThread != null) return;
        try {
            TextView vtext= findViewById(R.id.dev_value);
            TextView ctext= findViewById(R.id.dev_comment);
            double value = Double.parseDouble(vtext.getText().toString());
            String comment = ctext.getText().toString();
            int year = mDatePicker.getYear();
            int month = mDatePicker.getMonth();
            int dayOfMonth = mDatePicker.getDayOfMonth();

            // Timestamp is set to 06:00 on the chosen day in the goal's time zone.
            Calendar d = Calendar.getInstance(mTimezone);
            // This set call fixes only the date, hour and minute. Seconds and milliseconds keep
            // the values Calendar.getInstance took from the current time.
            d.set(year, month, dayOfMonth, 6, 0);
            // DataPoint timestamps are in seconds, hence the division of the milliseconds by 1000.
            mPoint.set(d.getTimeInMillis()/1000, value, comment);
            // DatePicker months are zero-based, so month+1 is stored. For month index 0 and day 7,
            // the last four characters are 0107.
            mPoint.mDaystamp = String.format("%04d%02d%02d", year, month+1, dayOfMonth);

            Runnable query = new Runnable(){
                public void run(){
                    updatePointAsync(mHandler, DataEditView.this);
                }
            };
            showProgress(R.string.dev_updating);
            mProgressStatus = true;
            mThread = Utilities.runOnThread(query);
        } catch(NumberFormatException e) {
            Toast.makeText(getBaseContext(), getText(R.string.dev_invalid_value), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Everything after the action bar setup depends on intent extras. With no extras, the fields
     * stay empty and the buttons get no listeners.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dataedit_view);

        mAction = getSupportActionBar();
        mAction.setHomeButtonEnabled(true);
        mAction.setDisplayHomeAsUpEnabled(true);

        DataStore.getInstance();
        Bundle args = getIntent().getExtras();
        if (args != null) {
            mUsername = args.getString("user");
            mGoalname  = args.getString("goal");
            mTimezone = Utilities.getTimeZone(mUsername);
            int order = args.getInt(KEY_ORDER);
            int numpoints = args.getInt(KEY_NUMPOINTS);
            mPoint = new DataPoint(args.getString(KEY_POINTID), mUsername, mGoalname);
            mPoint.mValue = args.getDouble("val");
            mPoint.mComment = args.getString("comment");
            mPoint.mTimestamp = args.getLong("timestamp");
            mPoint.mDaystamp = args.getString("daystamp");

            mAccount = null;
            AccountManager am = AccountManager.get(getApplicationContext());
            // Picks the account whose name equals the username. If none matches, mAccount stays
            // null and later requests report failure without contacting the server.
            Account [] accounts = am.getAccountsByType("com.belvolix.belvolix");
            for (int i = 0; i < accounts.length; ++i) {
                if (mUsername.equals(accounts[i].name)) {
                    mAccount = accounts[i];
                    break;
                }
            }
            if (mAccount == null)
                Log.e(TAG, "Could not find account with name " + mUsername);

            // The ggg placeholder in the title and subtitle becomes user/goal. In the subtitle,
            // nnn becomes the point's order and ttt the total point count from the extras.
            mAction.setTitle(getText(R.string.dev_title).toString().
                    replaceAll("ggg", mUsername + "/" + mGoalname));
            mAction.setSubtitle(getText(R.string.dev_subtitle).toString()
                    .replaceAll("ggg", mUsername + "/" + mGoalname)
                    .replaceAll("nnn", Integer.toString(order))
                    .replaceAll("ttt", Integer.toString(numpoints)));

            TextView vtext= findViewById(R.id.dev_value);
            TextView ctext= findViewById(R.id.dev_comment);
            vtext.setText(Utilities.shn(mPoint.mValue, 4, 6));
            ctext.setText(mPoint.mComment);

            mDatePicker = findViewById(R.id.dev_datepicker);

            // The picker date is first derived from the timestamp in Utilities.NYTZ, then
            // overridden by the daystamp when one is present.
            Calendar dpt = Calendar.getInstance(Utilities.NYTZ);
            dpt.setTimeInMillis(mPoint.mTimestamp*1000);
            int day = dpt.get(Calendar.DATE);
            int month = dpt.get(Calendar.MONTH);
            int year = dpt.get(Calendar.YEAR);
            // The daystamp is read as YYYYMMDD, with the month made zero-based for the picker.
            // Fields are parsed in order, so if a later field fails, the earlier ones keep their
            // parsed values and the rest keep the timestamp-derived ones.
            if (mPoint.mDaystamp != null) {
                try {
                    year = Integer.parseInt(mPoint.mDaystamp.substring(0, 4));
                    month = Integer.parseInt(mPoint.mDaystamp.substring(4, 6)) - 1;
                    day = Integer.parseInt(mPoint.mDaystamp.substring(6, 8));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "onCreate: Invalid daystamp=" + mPoint.mDaystamp);
                }
            }
            mDatePicker.updateDate(year, month, day);

            // Hide the calendar view where the platform supports it.
            try {
                // Found by reflection, so any failure, such as getMethod not finding the method,
                // is swallowed and the picker keeps its default look.
                Method m = mDatePicker.getClass().getMethod("setCalendarViewShown", boolean.class);
                m.invoke(mDatePicker, false);
            } catch (Exception e) {}

            Button delete = findViewById(R.id.dev_delete);
            delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The confirmation dialog calls back into deleteListener, so the delete only
                    // starts after a Yes.
                    new DialogQuery(
                            deleteListener,
                            DataEditView.this,
                            getText(R.string.dev_confim_delete_title).toString(),
                            getText(R.string.dev_confim_delete_text).toString(),
                            getText(R.string.dev_confim_delete_yes).toString(),
                            getText(R.string.dev_confim_delete_no).toString()
                    ).show();
                }
            });

            Button update = findViewById(R.id.dev_update);
            update.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                        updatePoint();
               }
            });
        }
    }
    /**
     * No items are added; returning true keeps the options menu enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    /**
     * The up button finishes without calling setResult, so the caller receives RESULT_CANCELED and
     * no extras.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch(itemId)
        {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Dismisses and removes any progress dialog found on resume, such as one retained from a
        // previous instance. The worker posts its result to the activity object that started it,
        // not to this one.
        DialogFragment progress = (DialogFragment) getSupportFragmentManager().findFragmentByTag("progress");
        if (progress != null) {
            progress.dismiss();
            getSupportFragmentManager().beginTransaction().remove(progress).commit();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Creates the dialog only if none is tagged progress yet, so repeated calls show a single
     * dialog. The user cannot cancel it, and it is retained across configuration changes.
     */
    void showProgress(int id) {
        DialogFragment progress = (DialogFragment) getSupportFragmentManager().findFragmentByTag("progress");
        if (progress == null) {
            progress = DialogProgress.newInstance(getText(id).toString());
            progress.setCancelable(false);
            progress.setRetainInstance(true);
            progress.show(getSupportFragmentManager(), "progress");
        }
    }
    /**
     * Dismisses the dialog only while its fragment is resumed; otherwise the dialog is left for
     * onResume to remove.
     */
    void hideProgress() {
        DialogFragment progress = (DialogFragment) getSupportFragmentManager().findFragmentByTag("progress");
        if (progress != null && progress.isResumed()) {
            progress.dismiss();
        }
    }
}
