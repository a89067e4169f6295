/*
 * Builds the settings screen from an XML preference resource and wires its entries to actions:
 * choosing or adding an account, opening the reminder web page, feedback, the about dialog, the
 * system notification settings and a test crash. An AppCompatDelegate is created lazily, and
 * lifecycle and content-view calls are forwarded to it so this PreferenceActivity can show an
 * AppCompat action bar. onCreate installs the listeners and registers a receiver for account
 * changes. That receiver hides or restores the account chooser as the number of accounts crosses
 * two. onStart refreshes the notification-block and push-log summaries each time the screen
 * becomes visible. The selected account name lives in default shared preferences under
 * USERNAME_KEY, and finish returns change flags to the calling activity.
 */
package com.belvolix.belvolix.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.NotificationUtilities;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.util.Utilities;

public class Preferences extends PreferenceActivity {
    public static final String TAG = "Preferences";
    /**
     * Preference keys looked up with findPreference; a key absent from the loaded XML makes
     * findPreference return null, which every lookup below checks before use.
     */
    public static final String NEWACCOUNT_KEY = "accountPref";
    public static final String AUTOCOMMENT_KEY = "autoCommentPref";
    public static final String USERNAME_KEY = "userPref";
    public static final String TOASTSYNCS_KEY = "toastSyncsPref";
    public static final String FEEDBACK_KEY = "feedbackPref";
    public static final String FEEDBACK2_KEY = "feedback2Pref";
    public static final String CRASH_KEY = "crashPref";
    public static final String ABOUT_KEY = "aboutPref";
    public static final String NOTIF_WEB_CONFIG_KEY = "remindersWebConfigPref";
    public static final String NOTIF_WEB_CONFIG2_KEY = "remindersWebConfig2Pref";
    public static final String ANDROIDNOTIFICATIONSDISABLED_KEY = "androidNotificationsDisabledPref";
    public static final String ANDROIDEMERGENCYREMINDERSSDISABLED_KEY = "androidEmergencyRemindersDisabledPref";
    public static final String ANDROIDNOWSAFENOTIFICATIONSDISABLED_KEY = "androidNowSafeNotificationsDisabledPref";
    public static final String ANDROIDLEADDAYREMINDERSDISABLED_KEY = "androidLeadDayRemindersDisabledPref";
    public static final String ANNOUNCEMENTSDISABLED_KEY = "announcementsDisabledPref";
    /**
     * Extra names for the three booleans that finish places in the result intent.
     */
    public static final String KEY_USERCHANGED     = "userchanged";
    public static final String KEY_VIEWCHANGED     = "viewchanged";
    public static final String KEY_SCHEDULECHANGED = "schedulechanged";
    /**
     * Change flags reported back through finish; mUserChanged becomes true when the account
     * receiver or the chooser dialog stores a new user name.
     */
    private boolean mUserChanged = false;
    private boolean mViewChanged = false;
    private boolean mScheduleChanged = false;

    /**
     * Sentinel stored under USERNAME_KEY meaning no account is selected; several reads use it as
     * the default, and some compare against the same literal text directly.
     */
    public static final String NOACCOUNTS_USERNAME = "no accounts";
    /**
     * One editor is reused for every write in this class, and each write is followed by commit, so
     * the value is stored before the next step runs.
     */
    private SharedPreferences mSharedPrefs;
    private SharedPreferences.Editor mEditor;
    /**
     * True while the account chooser is detached from the display category; it keeps the receiver
     * from removing or re-adding the entry twice.
     */
    private boolean mRemoved = false;

    /**
     * Held even while detached from the screen, so the receiver can add the same Preference object
     * back later.
     */
    private Preference mUserPref = null;
    /**
     * Runs on each accounts-changed broadcast once onCreate has registered it. It first picks the
     * first account when none is selected, then shows the chooser only when two or more accounts
     * exist.
     */
    private BroadcastReceiver accountsReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Account modification update received");
            Account[] accountList = AccountManager.get(getApplicationContext()).getAccountsByType("com.belvolix.belvolix");
            String user = mSharedPrefs.getString(USERNAME_KEY, NOACCOUNTS_USERNAME);
            // If no user is selected and some accounts are currently active
            if (user.equals(NOACCOUNTS_USERNAME) && accountList.length != 0) {
                mEditor.putString(USERNAME_KEY, accountList[0].name);
                mEditor.commit();
                mUserChanged = true;
                if (mUserPref != null)
                    mUserPref.setTitle(getText(R.string.prf_select_account) + ": " + accountList[0].name);
            }
            // If there are less than 2 accounts, remove the option to switch users
            if (accountList.length < 2) {
                // Detaches only once; mRemoved stays true until a later broadcast sees two or more
                // accounts.
                if (!mRemoved) {
                    PreferenceCategory displayCategory = (PreferenceCategory) findPreference("displayPrefCat");
                    if (displayCategory != null)
                        displayCategory.removePreference(mUserPref);
                    mRemoved = true;
                }
            }
            // There are 2 or more accounts, re-add the user chooser toggle
            else if (mRemoved) {
                PreferenceCategory displayCategory = (PreferenceCategory) findPreference("displayPrefCat");
                if (displayCategory != null)
                    displayCategory.addPreference(mUserPref);
                // After the chooser is re-added, whatever view holds focus loses it.
                View focusedView = getCurrentFocus();
                if (focusedView != null) {
                    focusedView.clearFocus();
                }
                mRemoved = false;
            }
        }
    };



    /**
     * Created on first use by getDelegate, so any overridden method below may be the one that
     * creates it.
     */
    private AppCompatDelegate mDelegate;
    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            // No callback is passed, so the delegate reports no action-mode events back to this
            // activity.
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onDestroy(){
        // Unregister the account receiver
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, for
            // example when onCreate did not reach the registration; it is logged and teardown
            // continues.
            unregisterReceiver(accountsReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Receiver not registered", e);
        }
        super.onDestroy();
        // The delegate is destroyed after the activity's own onDestroy has run.
        getDelegate().onDestroy();
    }

    /**
     * Dialog id that the about entry passes to showDialog; onCreateDialog builds a DialogAbout for
     * it and returns null for any other id.
     */
    public static final int ABOUT_DIALOG = 0;
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch(id) {
        case (ABOUT_DIALOG):
            return new DialogAbout(this);
        }
        return null;
    }

    /**
     * Attaches the shared click action to a reminder configuration entry; a null entry is skipped,
     * so the screen still works when either of the two keys is absent. The click always returns
     * true, so it counts as handled even when it only shows the log-in toast.
     */
    protected void setupReminderConfigLink(Preference configPref) {
        if (configPref != null) {
            configPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Preferences activity = Preferences.this;
                    String user = mSharedPrefs.getString(USERNAME_KEY,
                            "no accounts");
                    // pop up notice if user = no accounts says you must log in
                    if (user.equals("no accounts")) {
                        Toast.makeText(activity, "You must log in first.",
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A selected user is required here; the helper opens the reminder
                    // configuration page for that user.
                    Utilities.startBelvolixWebsite(Preferences.this, user, "https://www.belvolix.com/android-reminders");
                    return true;
                }
            });
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // installViewFactory must run before super.onCreate so AppCompat can hook the layout
        // inflater before any view is inflated; the delegate's own onCreate also comes first.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        final Preferences activity = this;
        // The up arrow is handled in onOptionsItemSelected, which calls finish so that the change
        // flags are returned.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        addPreferencesFromResource(R.xml.preferences_release);
        // Default shared preferences of the application context, the store that preference entries
        // read and write by default, so USERNAME_KEY here holds the same value the chooser entry
        // shows.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(Belvolix.getAppContext());
        mEditor = mSharedPrefs.edit();
        Preference configPref = findPreference(NOTIF_WEB_CONFIG_KEY);
        Preference configPref2 = findPreference(NOTIF_WEB_CONFIG2_KEY);
        setupReminderConfigLink(configPref);
        setupReminderConfigLink(configPref2);

        //-------------------------------------------------------------------------------------
        // enable tracking of app usage for analysis purpose
        final Preference trackingPreference = findPreference("trackingPref");
        // The click only shows a notice; returning true marks it handled, and the stored setting
        // is left to the preference framework.
        if (trackingPreference != null) {
            trackingPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference){
                    Toast.makeText(activity, "You must restart the app for this change to take effect.", Toast.LENGTH_LONG).show();
                    return true;
                }
            });
        }


        //-------------------------------------------------------------------------------------

        // throw a test crash
        final Preference crashPreference = findPreference(CRASH_KEY);
        // Throws an unchecked exception straight from the click handler to produce a crash on
        // demand.
        if (crashPreference != null){
            crashPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    throw new RuntimeException("Test Crash");
                }
            });
        }



        // kill current activities and re-login with the new user
        final Preference userPreference = findPreference(USERNAME_KEY);
        if (userPreference != null) {
            // Title reads as the select-account text, a colon and the stored name, or the sentinel
            // text when no account is chosen.
            userPreference.setTitle(getText(R.string.prf_select_account)
                + ": " + mSharedPrefs.getString(USERNAME_KEY, NOACCOUNTS_USERNAME ));

            userPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // collect names of all accounts registered in AccountManager
                    final Account[] accountList = AccountManager.get(getApplicationContext()).getAccountsByType("com.belvolix.belvolix");
                    // Returning false leaves the click unhandled when there is nothing to pick.
                    if (accountList.length == 0) {
                        Toast.makeText(getBaseContext(), "No active accounts to select from", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    // names is filled in the same order as accountList, so the dialog's which
                    // index selects the matching Account.
                    final String[] names = new String[accountList.length];
                    for (int i = 0; i < accountList.length; i++) {
                        names[i] = accountList[i].name;
                    }
                    // Create the list dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
                    builder.setTitle(getText(R.string.prf_select_account_title));
                    builder.setItems(names, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int which) {
                           // Set user preference
                          mEditor.putString(USERNAME_KEY, accountList[which].name );
                          mEditor.commit();
                          mUserChanged = true;
                          // Return to main GoalListView
                          Intent mainintent = new Intent(Preferences.this,
                                                         GoalListView.class);
                          mainintent.putExtra("user", accountList[which].name);
                          // CLEAR_TOP removes any activities above an existing GoalListView in the
                          // task so it receives the new user; finish then closes this screen and
                          // returns mUserChanged as true.
                          mainintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                          startActivity(mainintent);
                          finish();
                        }
                    });
                    // Present dialog
                    AlertDialog alert = builder.create();
                    alert.show();

                    return true;
                }
            });
        }

        Preference accountPreference = findPreference(NEWACCOUNT_KEY);
        if (accountPreference != null) {
            accountPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Start Authenticator authentication process with empty bundle (no
                    // default values) and present as an activity
                    Belvolix.reportEvent("ui_action", "add_user", null, 0L);
                    // Passing this activity lets AccountManager launch the authenticator's login
                    // screen itself; with no callback or handler, this screen learns of a new
                    // account only through the LOGIN_ACCOUNTS_CHANGED broadcast handled by
                    // accountsReceiver.
                    AccountManager.get(getApplicationContext()).addAccount("com.belvolix.belvolix", "com.belvolix.belvolix", null, new Bundle(), Preferences.this ,null,null);
                    return true;
                }
            });
        }
        final Preference aboutPreference = findPreference(ABOUT_KEY);
        if (aboutPreference != null) {
            aboutPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Belvolix.reportEvent("ui_action", "about", null, 0L);
                    // showDialog calls onCreateDialog with this id the first time, then reuses the
                    // dialog it created.
                    showDialog(ABOUT_DIALOG);
                    return true;
                }
            });
        }


        // One listener shared by both feedback entries; it passes the current user name, or the
        // sentinel when none is selected.
        OnPreferenceClickListener l = new OnPreferenceClickListener(){
            public boolean onPreferenceClick(Preference preference) {
                final Intent intent = new Intent(Preferences.this,
                        FeedbackView.class);
                intent.putExtra("user", mSharedPrefs.getString(USERNAME_KEY,"no accounts" ));
                startActivity(intent);
                return true;
            }
        };

        Preference feedbackPreference = findPreference(FEEDBACK_KEY);
        if (feedbackPreference != null) feedbackPreference.setOnPreferenceClickListener(l);

        Preference feedback2Preference = findPreference(FEEDBACK2_KEY);
        if (feedback2Preference != null) feedback2Preference.setOnPreferenceClickListener(l);


        // If there is 1 or zero accounts, remove 'select account' options from title
        Account[] accountList = AccountManager.get(getApplicationContext()).getAccountsByType("com.belvolix.belvolix");
        // With fewer than two accounts the chooser is removed but kept in mUserPref with mRemoved
        // set, so accountsReceiver can restore it; with two or more it stays visible and mRemoved
        // stays false.
        if (accountList.length < 2) {
            if (userPreference != null) {
                PreferenceCategory displayCategory = (PreferenceCategory) findPreference("displayPrefCat");
                if (displayCategory != null)
                    displayCategory.removePreference(userPreference);
                mUserPref = userPreference;
                mRemoved = true;
            }
        }
        else
            mUserPref = userPreference;

        // Register a new receiver to listen for accounts manager changes
        IntentFilter accountFilter = new IntentFilter("android.accounts.LOGIN_ACCOUNTS_CHANGED");
        // Registered last, after mSharedPrefs, mEditor and mUserPref are set, because onReceive
        // uses all three; onDestroy unregisters it. RECEIVER_EXPORTED lets broadcasts sent from
        // outside the app, such as this system broadcast, reach the receiver.
        ContextCompat.registerReceiver(this,accountsReceiver,accountFilter, ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Forwarded after the activity's own onPostCreate so the delegate can finish setting up
        // its action bar.
        getDelegate().onPostCreate(savedInstanceState);
    }


    // Override Preferences finish to pass changes back to main Belvolix activity
    @Override
    public void finish() {
        // Exits through the up arrow, the account switch and the default back handling all call
        // finish, so the caller always receives the three flags.
        Bundle bund = new Bundle();
        bund.putBoolean(KEY_USERCHANGED, mUserChanged);
        bund.putBoolean(KEY_VIEWCHANGED, mViewChanged);
        bund.putBoolean(KEY_SCHEDULECHANGED, mScheduleChanged);
        Intent intent_result = new Intent();
        intent_result.putExtras(bund);
        // The result code is RESULT_OK on every exit; callers read the flags to learn what
        // changed.
        this.setResult(RESULT_OK, intent_result);
        super.finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the status rows reflect changes made in the system settings
        // screens opened from them once the user comes back.
        updateNotificationStatuses();
        updateLogStatuses();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The delegate is stopped after the activity's own onStop.
        getDelegate().onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the delegate update its action bar and resources for the new configuration.
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Passes the title on so the AppCompat action bar displays it.
        getDelegate().setTitle(title);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams lp) {
        // The setContentView and addContentView overrides route views into the delegate so they
        // are placed inside AppCompat's layout, which holds the action bar.
        getDelegate().setContentView(v, lp);
    }

    @Override
    public void setContentView(int resId) {
        getDelegate().setContentView(resId);
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Menus are inflated through the delegate so they use the AppCompat inflater.
        return getDelegate().getMenuInflater();
    }

    /**
     * Retrieve a reference to this activity's support ActionBar.
     *
     * @return The Activity's ActionBar, or null if it does not have one.
     */
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    /**
     * Set a {@link Toolbar} to act as the {@link ActionBar} for this Activity delegate.
     *
     * @param toolbar Toolbar to set as the Activity's action bar
     */
    public void setSupportActionBar(Toolbar toolbar) {
        // Replaces the delegate's action bar with the given toolbar.
        getDelegate().setSupportActionBar(toolbar);
    }


    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Here, we send back "user changed" flag so UI refreshes
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each of the five entries below follows one pattern: ask NotificationUtilities whether that
     * kind is blocked, set a BLOCKED or Allowed title and summary, and make a click open the
     * screen from getAndroidSettingsIntent. Missing entries are skipped, and because this runs in
     * each onStart, the click listeners are replaced every time.
     */
    private void updateNotificationStatuses() {
        Preference androidNotificationsDisabledPreference = findPreference(ANDROIDNOTIFICATIONSDISABLED_KEY);
        if (androidNotificationsDisabledPreference != null) {
            String title;
            String summary;
            if (NotificationUtilities.areAndroidNotificationsDisabled(this)) {
                title = "Android Notifications BLOCKED";
                summary = "Android is blocking all Belvolix notifications.  Tap to open Settings where you can allow them.";
            }
            else {
                title = "Android Notifications Allowed";
                summary = "Android allows Belvolix to post notifications.";
            }
            androidNotificationsDisabledPreference.setTitle(title);
            androidNotificationsDisabledPreference.setSummary(summary);
            androidNotificationsDisabledPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(getAndroidSettingsIntent());
                    return true;
                }
            });
        }

        // Same pattern for emergency reminder notifications.
        Preference emergencyRemindersDisabledPreference = findPreference(ANDROIDEMERGENCYREMINDERSSDISABLED_KEY);
        if (emergencyRemindersDisabledPreference != null) {
            String title;
            String summary;
            if (NotificationUtilities.areEmergencyRemindersDisabled(this)) {
                title = "Emergency Reminders BLOCKED";
                summary = "Android is blocking Emergency Reminder notifications.  Tap to open Settings where you can allow them.";
            }
            else {
                title = "Emergency Reminders Allowed";
                summary = "Android allows Emergency Reminder notifications.";
            }
            emergencyRemindersDisabledPreference.setTitle(title);
            emergencyRemindersDisabledPreference.setSummary(summary);
            emergencyRemindersDisabledPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(getAndroidSettingsIntent());
                    return true;
                }
            });
        }

        // Same pattern for Now Safe notifications; the title reads Enabled rather than Allowed
        // when they are not blocked.
        Preference nowSafeNotificationsDisabledPreference = findPreference(ANDROIDNOWSAFENOTIFICATIONSDISABLED_KEY);
        if (nowSafeNotificationsDisabledPreference != null) {
            String title;
            String summary;
            if (NotificationUtilities.areNowSafeNotificationsDisabled(this)) {
                title = "Now Safe Notifications BLOCKED";
                summary = "Android is blocking Now Safe notifications.  Tap to open Settings where you can allow them.";
            }
            else {
                title = "Now Safe Notifications Enabled";
                summary = "Android allows Now Safe notifications.";
            }
            nowSafeNotificationsDisabledPreference.setTitle(title);
            nowSafeNotificationsDisabledPreference.setSummary(summary);
            nowSafeNotificationsDisabledPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(getAndroidSettingsIntent());
                    return true;
                }
            });
        }

        // Same pattern for lead day reminder notifications.
        Preference leadDayRemindersDisabledPreference = findPreference(ANDROIDLEADDAYREMINDERSDISABLED_KEY);
        if (leadDayRemindersDisabledPreference != null) {
            String title;
            String summary;
            if (NotificationUtilities.areLeadDayRemindersDisabled(this)) {
                title = "Lead Day Reminders BLOCKED";
                summary = "Android is blocking Lead Day Reminder notifications.  Tap to open Settings where you can allow them.";
            }
            else {
                title = "Lead Day Reminders Allowed";
                summary = "Android allows Lead Day Reminder notifications.";
            }
            leadDayRemindersDisabledPreference.setTitle(title);
            leadDayRemindersDisabledPreference.setSummary(summary);
            leadDayRemindersDisabledPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(getAndroidSettingsIntent());
                    return true;
                }
            });
        }

        // Same pattern for announcement notifications.
        Preference announcementsDisabledPreference = findPreference(ANNOUNCEMENTSDISABLED_KEY);
        if (announcementsDisabledPreference != null) {
            String title;
            String summary;
            if (NotificationUtilities.areAnnouncementNotificationsDisabled(this)) {
                title = "Announcements BLOCKED";
                summary = "Android is blocking all announcements.  Tap to open Settings where you can allow them.";
            } else {
                title = "Announcements Allowed";
                summary = "Android allows announcement notifications.";
            }
            announcementsDisabledPreference.setTitle(title);
            announcementsDisabledPreference.setSummary(summary);
            announcementsDisabledPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(getAndroidSettingsIntent());
                    return true;
                }
            });
        }
    }

    /**
     * Shows values stored in the private PushDetails shared preferences, plus a refresh entry
     * whose summary records when the values were last read.
     */
    private void updateLogStatuses() {
        SharedPreferences pushPrefs = getApplicationContext().getSharedPreferences("PushDetails",Context.MODE_PRIVATE);

        Preference logEventsRefreshed = findPreference("logEventsRefreshed_pref");
        if (logEventsRefreshed != null) {
            logEventsRefreshed.setSummary("Last refreshed at " + Utilities.nowString());
            logEventsRefreshed.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // new Handler() binds to the looper of the calling thread, the UI thread in a
                    // click callback, so the refresh runs on that thread 250 ms after the click
                    // has returned.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateLogStatuses();
                        }
                    }, 250);
                    return true;
                }
            });
        }

        // Each row of PUSH_DETAILS_STRING_DEFAULTS holds a stored key in column 0 and the text
        // shown when it is absent in column 1.
        for (int i = 0; i < Belvolix.PUSH_DETAILS_STRING_DEFAULTS.length; i++) {
            populateSummary(Belvolix.PUSH_DETAILS_STRING_DEFAULTS[i][0], pushPrefs, Belvolix.PUSH_DETAILS_STRING_DEFAULTS[i][1]);
        }
        // These two keys have no table row, so they show an empty summary until a value is stored.
        populateSummary("PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET", pushPrefs);
        populateSummary("PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_UNKNOWN_STATUS", pushPrefs);
    }

    private void populateSummary(String key, SharedPreferences pushPrefs) {
        populateSummary(key, pushPrefs, "");
    }

    private void populateSummary(String key, SharedPreferences pushPrefs, String defaultValue) {
        // The entry key is the stored key plus _pref, so the key
        // PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET fills the entry
        // PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_pref. A missing entry is skipped, and
        // a missing stored value shows defaultValue.
        Preference preference = findPreference(key + "_pref");
        if (preference != null) {
            preference.setSummary(pushPrefs.getString(key, defaultValue));
        }
    }

    private @NonNull Intent getAndroidSettingsIntent() {
        Intent intent = new Intent();
        // From API 26 (O) it opens this app's own notification settings, identified by
        // EXTRA_APP_PACKAGE. Older versions lack that action, so the app details page is opened
        // instead, addressed by a URI made of package: followed by getPackageName().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
        }
        else {
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
        }
        return intent;
    }
}
