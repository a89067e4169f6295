/*
 * Drives the settings screen through PreferencesTest to show the about dialog, the changelog and
 * the store link. It also checks that analytics stay silent after the user opts in, until a later
 * mApp.onCreate. A second test sets an old db_version and drops the DataStore singleton, so the
 * next GoalListView shows the upgrade and changes dialogs once and never again. tearDown puts the
 * static analytics flag back to false so each test starts with analytics off.
 */
package com.belvolix.belvolix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * The about, changelog, changes and database-upgrade dialogs, ToastActivity, and analytics that
 * only report after the user opted in.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * The Robolectric application whose onCreate stands in for a new app start.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // the flag is read once per process: the next test is a fresh start
        ReflectionHelpers.setStaticField(Belvolix.class, "analyticsEnabled", false);
    }

    @Test
    public void aboutChangelogAndAnalyticsOptInFromSettings() throws Exception {
        TestSupport.signIn("alice", "alicepw");
        Preferences screen = PreferencesTest.openSettings();

        PreferencesTest.click(screen, Preferences.ABOUT_KEY);
        AlertDialog about = showAbout(screen);
        // The about dialog shows both the version name and the build number.
        assertEquals("Version 5.2.0 (build 120809)", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        // The neutral button opens the changelog as a DialogChangeLog.
        about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog changelog = ShadowDialog.getLatestDialog();
        assertTrue(changelog instanceof DialogChangeLog);
        assertTrue(((TextView) changelog.findViewById(R.id.changelog_text)).getText().toString()
                .contains("Urgent-goals widget."));

        PreferencesTest.click(screen, Preferences.ABOUT_KEY);
        showAbout(screen).findViewById(R.id.about_rate).performClick();
        // Rate opens the store page for the app's package.
        assertEquals("market://details?id=com.belvolix.belvolix", shadowOf(screen).getNextStartedActivity().getDataString());

        // Reported while analytics are off; it must not be logged.
        Belvolix.reportEvent("ui_action", "before_opt_in", null, 0L);
        PreferencesTest.click(screen, Belvolix.TRACKING_PREF_KEY);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean(Belvolix.TRACKING_PREF_KEY, false));
        // Turning the preference on takes effect only after a restart, which the toast says.
        assertEquals("You must restart the app for this change to take effect.", ShadowToast.getTextOfLatestToast());
        Belvolix.reportEvent("ui_action", "before_restart", null, 0L);
        // Neither event reported before the restart reaches the FirebaseAnalytics log.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());

        // Reads the stored opt-in again, which turns analytics on.
        mApp.onCreate(); // the next start of the app
        Belvolix.reportEvent("ui_action", "after_restart", null, 0L);
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // Only the event after the restart is logged; earlier events are not sent later.
        assertEquals(1, events.size());
        assertTrue(events.get(0).msg.startsWith("after_restart"));
    }

    /**
     * Robolectric's showDialog calls only the one-argument onCreateDialog; Android calls
     * onCreateDialog(id, args), which Preferences overrides, and shows what it returns.
     */
    private static AlertDialog showAbout(Preferences screen) {
        // Checks that Preferences asked to show ABOUT_DIALOG, then builds the dialog through the
        // two-argument overload and shows it by hand.
        assertEquals(Preferences.ABOUT_DIALOG, (int) shadowOf(screen).getLastShownDialogId());
        AlertDialog about = (AlertDialog) screen.onCreateDialog(Preferences.ABOUT_DIALOG, null);
        about.show();
        return about;
    }

    @Test
    public void changesAndDatabaseUpgradeShowOnceAfterAnUpdate() throws Exception {
        TestSupport.signIn("alice", "alicepw");
        // the update left data of an older database version; the new process opens the data store
        mApp.getSharedPreferences("DataStoreData", Context.MODE_PRIVATE).edit().putInt("db_version", 1).commit();
        // Drops the singleton so the next use opens the store again and sees the old db_version.
        ReflectionHelpers.setStaticField(DataStore.class, "mInstance", null);

        Robolectric.buildActivity(GoalListView.class).setup();
        // Advances the looper 500 ms so the dialogs the list schedules get shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The upgrade query is shown first and the version's changes second.
        assertEquals(2, shown.size());
        Dialog upgrade = shown.get(0);
        assertTrue(upgrade instanceof DialogQuery);
        assertEquals(mApp.getString(R.string.dbupgrade_text), ((TextView) upgrade.findViewById(R.id.query_text)).getText().toString());
        Dialog changes = shown.get(1);
        assertTrue(changes instanceof DialogChanges);
        assertTrue(((TextView) changes.findViewById(R.id.changes_text)).getText().toString().contains("What is new in this version:"));

        // Forgets the dialogs shown so far; a second start of the list must show none.
        ShadowDialog.reset();
        Robolectric.buildActivity(GoalListView.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void toastActivityShowsItsMessageAndCloses() {
        ToastActivity activity = Robolectric.buildActivity(ToastActivity.class).setup().get();
        assertEquals("Starting Belvolix...", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // ToastActivity finishes on its own within 100 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }
}
