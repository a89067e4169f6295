/*
 * Lets the user write a feedback email, pick its type and, for bug reports, attach device
 * diagnostics and this process's logcat output. The send button builds a SENDTO intent and gathers
 * diagnostic text from the private get helpers. It then either opens an email chooser at once or
 * starts CollectLogTask. That task runs logcat off the main thread behind a cancelable progress
 * dialog, appends the diagnostics and the trimmed log to mEmailText, sends and finishes.
 * Diagnostics reach the email only on the log path. Pausing the activity cancels a running task
 * and closes the progress dialog.
 */
package com.belvolix.belvolix.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.NotificationUtilities;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

public class FeedbackView extends AppCompatActivity {
    private static final String TAG = "FeedbackView";
    private static final boolean LOCAL_LOGV = false;

    /**
     * Comes from the "user" extra and is used for the subject, the time zone lookup and the
     * account search; it stays null without extras.
     */
    private String mUsername;
    /**
     * Holds the email body. sendFeedback copies it into the intent, so text appended here by the
     * log task reaches the email.
     */
    private String mEmailText;
    private Intent mSendIntent;

    /**
     * Set when log collection starts and cleared by cancelCollectTask once the task is cancelled.
     */
    private CollectLogTask mCollectLogTask;
    private ProgressDialog mProgressDialog;

    /**
     * Stays the device default unless a "user" extra supplies a username to look up.
     */
    private TimeZone mTimezone = TimeZone.getDefault();

    // Constants used in this class or any callback classes
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    // Because there can be multiple sources of additional info, we will collect it
    // all first and then put it into the text body of the email, meaning that the
    // log info will be at the very end ...
    private String mAdditionalInfo = null;

    // Carries the system level logcat filter specs, as an array of strings
    private String[] mLogFilterSpecs = null;

    // Carries the format of the log. Choices like "printable", "detailed" etc.
    private String mLogFormat = null;

    // Carries the Buffer selected to collect the log entries.
    private String mLogBuffer = null;

    // Maximum amount of log message characters allowed.
    final int MAX_LOG_MESSAGE_LENGTH =  100000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feedback_view);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Setup log filters: sync worker at debug level, FA silenced
        mLogFilterSpecs = new String[]{
                "SyncWorker:D", "FA:S"
        };

        // Ensure data store initialized
        DataStore.getInstance();

        // Retrieve username from bundle
        Bundle extras = getIntent().getExtras();
        if( extras != null ) {
            mUsername = extras.getString("user");
            // This time zone is used only for the label in the diagnostic text.
            mTimezone=Utilities.getTimeZone(mUsername);

            // find corresponding user account
            AccountManager manager = AccountManager.get(getApplicationContext());
            // Searches this app's accounts for one whose name matches the username; a miss is only
            // logged and the screen carries on.
            Account[] accounts = manager.getAccountsByType("com.belvolix.belvolix");
            Account account = null;
            for (Account user : accounts) {
                if (mUsername.equals(user.name)) {
                    account = user;
                    break;
                }
            }
            if (account == null)
                Log.e(TAG, "Could not find account with name " + mUsername);
        }

        // get the radio group
        final RadioGroup rg = findViewById(R.id.fb_typegroup);
        final EditText ev = findViewById(R.id.fb_text);
        final CheckBox sd = findViewById(R.id.fb_debuginfo);
        final Button sb = findViewById(R.id.fb_send);

        // The checkbox is visible only for the bug type. Its visibility later decides whether logs
        // are collected, so a box left checked and then hidden by a type change is ignored.
        rg.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.fb_type_bug)
                sd.setVisibility(View.VISIBLE);
            else
                sd.setVisibility(View.GONE);
        });

        sb.setOnClickListener(v -> {
            String subject;

            // With no button checked, getCheckedRadioButtonId returns -1 and the subject falls
            // through to "User feedback".
            int checked = rg.getCheckedRadioButtonId();
            if (checked == R.id.fb_type_bug)
                subject = "Bug report";
            else if (checked == R.id.fb_type_idea)
                subject = "New idea";
            else if (checked == R.id.fb_type_question)
                subject = "Question";
            else
                subject = "User feedback";

            mSendIntent = new Intent(Intent.ACTION_SENDTO);
            mSendIntent.setType("text/plain");
            mSendIntent.setData(Uri.parse("mailto:"));
            mSendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
            mSendIntent.putExtra(Intent.EXTRA_BCC, new String[]{"copies@feedback.example"});
            mSendIntent.putExtra(Intent.EXTRA_SUBJECT, "Beedroid: " + subject + " (" + mUsername + ")");

            mEmailText = ev.getText().toString();
            // sendFeedback later replaces this extra with mEmailText, which holds the same text at
            // this point unless the log task appends to it.
            mSendIntent.putExtra(Intent.EXTRA_TEXT, ev.getText().toString());

            // Built on the main thread before branching, but only the log path adds it to the
            // email body.
            mAdditionalInfo = this.getDiagnosticInfo();

            // Without log collection, the activity finishes right after opening the chooser; with
            // it, finishing waits for CollectLogTask.onPostExecute.
            if (sd.getVisibility() == View.VISIBLE && sd.isChecked())
                collectLogAndSend();
            else {
                sendFeedback();
                this.finish();
            }
        });
    }

    /**
     * Fills the fb_device_info_fmt resource positionally with 15 values, so their order must match
     * its placeholders. It then appends one "key: value" line for each row of
     * PUSH_DETAILS_STRING_DEFAULTS, reading the key from the "PushDetails" preferences. Each row
     * is a key and its default, and the default is used when the preference is absent.
     */
    public String getDiagnosticInfo() {
        String vers = getVersionNumber(this);
        Integer sdk = Build.VERSION.SDK_INT;
        // Passing false asks for the standard-time short name, so the label does not change with
        // daylight saving.
        String tz = mTimezone.getDisplayName(false, TimeZone.SHORT, Locale.getDefault());
        String batteryOpt = getBatteryOptimizations();
        String bgRestrict = getBackgroundRestrictions();
        String androidNotifications = getAndroidNotifications();
        String emergencyReminders=getEmergencyReminders();
        String leadDayReminders=getLeadDayReminders();
        String nowSafeNotifications=getNowSafeNotifications();
        String announcementNotifications = getAnnouncementNotifications();
        String lowSpaceStr = getLowStorage();
        String dataSaverStr = getDataSaver();
        final String diagnosticInfo = getString (R.string.fb_device_info_fmt,
                vers, sdk, Build.MODEL, Build.VERSION.RELEASE, Build.DISPLAY, tz,batteryOpt,
                bgRestrict, androidNotifications, emergencyReminders, leadDayReminders,
                nowSafeNotifications, announcementNotifications, lowSpaceStr, dataSaverStr);
        StringBuilder sb = new StringBuilder (diagnosticInfo);
        SharedPreferences defPrefs = getApplicationContext().getSharedPreferences("PushDetails", Context.MODE_PRIVATE);
        if (defPrefs != null) {
            for (int i = 0; i < Belvolix.PUSH_DETAILS_STRING_DEFAULTS.length; i++) {
                String key = Belvolix.PUSH_DETAILS_STRING_DEFAULTS[i][0];
                sb.append (String.format ("%s: %s\n", key,
                        defPrefs.getString (key, Belvolix.PUSH_DETAILS_STRING_DEFAULTS[i][1])));
            }
        }
        return sb.toString();
    }

    /**
     * The Data Saver status can be read only from API 24. Older devices and unrecognized status
     * codes get the N/A text, and any exception yields "ERROR".
     */
    private String getDataSaver(){
        try {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int restrictBackgroundStatus = connMgr.getRestrictBackgroundStatus();
                switch (restrictBackgroundStatus) {
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                        return "Data Saver OFF";
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                        return "Data Saver ON but Belvolix is whitelisted";
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                        return "Data Saver ON and Belvolix blocked";
                    default:
                        return "N/A, API Level 24 or lower";
                }
            }
            return "N/A, API Level 24 or lower";
        }catch (Exception e){
            return "ERROR";
        }
    }

    /**
     * Starts as "ERROR", which is returned if the query throws; otherwise it reports DISABLED or
     * not disabled. The next three helpers follow the same pattern for their own notification
     * type.
     */
    private String getEmergencyReminders(){
        String s="ERROR";
        try {
            boolean emergencyRemindersDisabled = NotificationUtilities.areEmergencyRemindersDisabled(FeedbackView.this);
            if(emergencyRemindersDisabled){
                s="DISABLED";
            }else{
                s="not disabled";
            }
        }catch (Exception e){
            //do nothing
        }
        return s;
    }

    private String getNowSafeNotifications(){
        String s="ERROR";
        try {
            boolean nowSafeRemindersDisabled = NotificationUtilities.areNowSafeNotificationsDisabled(FeedbackView.this);
            if(nowSafeRemindersDisabled){
                s="DISABLED";
            }else{
                s="not disabled";
            }
        }catch (Exception e){
            //do nothing
        }
        return s;
    }

    private String getLeadDayReminders(){
        String s="ERROR";
        try {
            boolean leadDayRemindersDisabled = NotificationUtilities.areLeadDayRemindersDisabled(FeedbackView.this);
            if(leadDayRemindersDisabled){
                s="DISABLED";
            }else{
                s="not disabled";
            }
        }catch (Exception e){
            //do nothing
        }
        return s;
    }

    private String getAnnouncementNotifications(){
        String s="ERROR";
        try {
            boolean announcementNotificationsDisabled = NotificationUtilities.areAnnouncementNotificationsDisabled(FeedbackView.this);
            if(announcementNotificationsDisabled){
                s="DISABLED";
            }else{
                s="not disabled";
            }
        }catch (Exception e){
            //do nothing
        }
        return s;
    }

    /**
     * Same pattern, applied to the device-level notification switch for this app.
     */
    private String getAndroidNotifications(){
        String s="ERROR";
        try {
            boolean allNotificationsDisabled = NotificationUtilities.areAndroidNotificationsDisabled(FeedbackView.this);
            if(allNotificationsDisabled){
                s="DISABLED";
            }else{
                s="not disabled";
            }
        }catch (Exception e){
            //do nothing
        }
        return s;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * The action bar's up button simply finishes the activity, returning to whatever screen opened
     * it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * EXTRA_TEXT is overwritten here so the body carries anything appended after the intent was
     * built. A missing email client shows a toast instead of failing.
     */
    void sendFeedback() {
        mSendIntent.putExtra(Intent.EXTRA_TEXT, mEmailText);

        try {
            startActivity(Intent.createChooser (mSendIntent, "Choose email client:"));
        }
        catch (ActivityNotFoundException x) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds logcat arguments in a fixed order: "-v format", "-b buffer", then the filter specs.
     * Each part is added only when its field is non-null.
     */
    void collectLogAndSend() {
        // Pack up the parameters into the arguments list array
        ArrayList<String> args = new ArrayList<>();

        // -v argument
        if (mLogFormat != null) {
            args.add("-v");
            args.add(mLogFormat);
        }

        // -b argument
        if (mLogBuffer != null) {
            args.add("-b");
            args.add(mLogBuffer);
        }

        // logcat system level filter specs
        if (mLogFilterSpecs != null) {
            args.addAll(Arrays.asList(mLogFilterSpecs));
        }

        // The list is passed as the single varargs element, which doInBackground reads as
        // params[0].
        mCollectLogTask = (CollectLogTask) new CollectLogTask(this).execute(args);
    }

    /**
     * Pressing OK finishes the activity, so a failed log collection ends the feedback screen.
     */
    void showErrorDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> FeedbackView.this.finish())
                .show();
    }

    /**
     * Cancelling the dialog, for example with back, cancels log collection and finishes,
     * abandoning the feedback.
     */
    void showProgressDialog(String message) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(dialog -> {
            FeedbackView.this.cancelCollectTask();
            FeedbackView.this.finish();
        });
        mProgressDialog.show();
    }

    /**
     * The reference is cleared only when the dialog was showing; a hidden dialog keeps its
     * reference.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
        }
    }

    /**
     * Only a running task is cancelled. cancel(true) interrupts the worker thread, and AsyncTask
     * then skips onPostExecute, so nothing is sent.
     */
    void cancelCollectTask() {
        if (mCollectLogTask != null && mCollectLogTask.getStatus() == AsyncTask.Status.RUNNING) {
            mCollectLogTask.cancel(true);
            mCollectLogTask = null;
        }
    }

    /**
     * Any activity covering this one triggers onPause, so a log collection still running at that
     * moment is abandoned.
     */
    @Override
    protected void onPause() {
        cancelCollectTask();
        dismissProgressDialog();
        super.onPause();
    }

    /**
     * Returns "?" when the package's own info cannot be found.
     */
    private static String getVersionNumber (Context context) {
        String version = "?";
        try {
            PackageInfo pi = context.getPackageManager ().getPackageInfo (context.getPackageName (), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return version;
    }

    /**
     * Static with only a weak reference, so a pending task does not keep a destroyed activity
     * alive. Each UI callback checks that the activity still exists and is not finishing.
     */
    private static class CollectLogTask extends AsyncTask<ArrayList<String>, Void, StringBuilder> {

        private final WeakReference<FeedbackView> activityReference;

        // only retain a weak reference to the activity
        CollectLogTask(FeedbackView context) {
            activityReference = new WeakReference<>(context);
        }


        @Override
        protected void onPreExecute() {
            FeedbackView activity = activityReference.get();
            if (activity != null && !activity.isFinishing())
                activity.showProgressDialog(activity.getString(R.string.fb_log_acquiring));
        }

        @Override
        protected StringBuilder doInBackground(ArrayList<String>... params) {
            final StringBuilder log = new StringBuilder();

            try {
                ArrayList<String> commandLine = new ArrayList<String>();
                commandLine.add("logcat");
                commandLine.add("-d");

                ArrayList<String> bufferSpecs = params != null && params.length > 0 ? params[0] : null;
                if (bufferSpecs != null) {
                    commandLine.addAll(bufferSpecs);
                }

                // get log from logcat, contents is separated by newline
                int pid = android.os.Process.myPid();

                // Find our own process only
                commandLine.add("--pid");
                commandLine.add(Integer.toString(pid));

                // Reads the process output line by line until it ends, rejoining the lines with
                // the platform line separator.
                Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line);
                    log.append(LINE_SEPARATOR);
                }
            } catch (IOException e) {
                // An I/O failure is only logged; whatever was read, possibly nothing, is still
                // returned.
                Log.e(TAG, "CollectLogTask.doInBackground failed", e);
            }

            return log;
        }

        @Override
        protected void onPostExecute(StringBuilder log) {
            FeedbackView activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                if (log == null) {
                    activity.dismissProgressDialog();
                    activity.showErrorDialog(activity.getString(R.string.fb_log_failed));
                } else {
                    // Truncate if necessary, keeping the latest
                    int offset = Math.max(log.length() - activity.MAX_LOG_MESSAGE_LENGTH, 0);
                    if (offset > 0) {
                        log.delete(0, offset);
                    }

                    // Add the info sections to the body of the email in the right order
                    if (activity.mAdditionalInfo != null) {  // Additional info about the device and application
                        activity.mEmailText += "\n\nDevice and application info:\n";
                        activity.mEmailText += "=========================\n\n";
                        activity.mEmailText += activity.mAdditionalInfo;
                    }
                    activity.mEmailText += "\nBelvolix logs:\n";
                    activity.mEmailText += "=========================\n\n";
                    activity.mEmailText += log.toString();
                    // Sends before dismissing and finishing, while the activity can still start
                    // the chooser.
                    activity.sendFeedback();
                    activity.dismissProgressDialog();
                    activity.finish();
                }
            }
        }
    }

    /**
     * The standby exemption can be checked only from API 23; any exception returns "ERROR".
     */
    private String getBatteryOptimizations(){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName())) {
                    return "ignoring app standby";
                } else {
                    return "NOT ignoring app standby";
                }
            } else{
                return "API level is under 23";
            }
        }catch (Exception e){
            return "ERROR";
        }
    }

    /**
     * Measures the volume holding the cache directory. Usable space is turned into an integer
     * percentage of total, and 10 or less counts as low: 3 GB of 32 GB gives 300/32 = 9, so LOW.
     */
    private String getLowStorage(){
        File cacheDir = this.getCacheDir();
        String availableSpace = Formatter.formatFileSize(this, cacheDir.getUsableSpace());
        String totalSpace = Formatter.formatFileSize(this, cacheDir.getTotalSpace());
        long availablePercentage = cacheDir.getUsableSpace() * 100 / cacheDir.getTotalSpace();
        if (availablePercentage <= 10) {
            return "LOW (" + availableSpace + "/" + totalSpace + ")";
        } else {
            return "not low (" + availableSpace + "/" + totalSpace + ")";
        }
    }

    /**
     * The user's background restriction can be read only from API 28. Older devices fall through
     * to the final return, and an exception gives "ERROR".
     */
    private String getBackgroundRestrictions() {
        try {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if(am.isBackgroundRestricted()){
                    return "User set app background restrictions";
                }else{
                    return "User did NOT set app background restrictions";
                }
            }
        } catch (Exception e) {
            return "ERROR";
        }
        return "API level is under 28";
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
