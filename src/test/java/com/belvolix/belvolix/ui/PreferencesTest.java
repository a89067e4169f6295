/*
 * Opens the settings screen the way a user does, from the goal list's menu, and checks what each
 * preference does. The preferences covered are feedback, add-account and the account chooser, two
 * boolean toggles, the notification-channel status titles and settings link, the diagnostic
 * timestamp refresh, and the reminders web link. click idles the main looper after each tap, so
 * posted work runs before the next assertion. openedUrl must be given a tap that ends by starting
 * an ACTION_VIEW intent, and installBrowser gives such an intent an activity to match.
 * installBrowser and openedUrl are package-level helpers that SignOutAndLinksTest also calls.
 */
package com.belvolix.belvolix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.TestSupport;
import com.belvolix.belvolix.client.NetworkUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Settings, opened from the goal list's menu as a user does: each preference's action.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * The Robolectric application for the current test; AccountManager and the default shared
     * preferences are reached through it.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void feedbackAddAccountAndChooseAccount() throws Exception {
        TestSupport.signIn("alice", "alicepw");
        TestSupport.signIn("bob", "bobpw");
        // Alice is signed in first and bob second; the assertions below expect alice as the
        // current user and bob at position 1 in the chooser.
        Preferences screen = openSettings();

        click(screen, Preferences.FEEDBACK_KEY);
        Intent feedback = shadowOf(screen).getNextStartedActivity();
        assertEquals(FeedbackView.class.getName(), feedback.getComponent().getClassName());
        assertEquals("alice", feedback.getStringExtra("user"));

        // This only checks that an add-account request reached the AccountManager shadow, not what
        // options it carried.
        click(screen, Preferences.NEWACCOUNT_KEY);
        assertNotNull(shadowOf(AccountManager.get(mApp)).getNextAddAccountOptions());

        click(screen, Preferences.USERNAME_KEY);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("bob", chooser.getListView().getAdapter().getItem(1));
        // Clicking position 1 with a null view stands for tapping bob's row. The screen must then
        // store bob under USERNAME_KEY, start a goal list for him, and finish with RESULT_OK and
        // KEY_USERCHANGED set to true.
        chooser.getListView().performItemClick(null, 1, 1);
        Intent list = shadowOf(screen).getNextStartedActivity();
        assertEquals(GoalListView.class.getName(), list.getComponent().getClassName());
        assertEquals("bob", list.getStringExtra("user"));
        assertEquals("bob", PreferenceManager.getDefaultSharedPreferences(mApp).getString(Preferences.USERNAME_KEY, ""));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(Preferences.KEY_USERCHANGED, false));
    }

    @Test
    public void switchesStatusesDiagnosticsAndReminderSettings() throws Exception {
        Account account = TestSupport.signIn("alice", "alicepw");
        Preferences screen = openSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);

        click(screen, Preferences.AUTOCOMMENT_KEY);
        click(screen, Preferences.TOASTSYNCS_KEY);
        // Each fallback given to getBoolean is the opposite of the expected value, so each
        // assertion passes only if the click actually stored a value.
        assertFalse(prefs.getBoolean("autoCommentPref", true));
        assertTrue(prefs.getBoolean("toastSyncsPref", false));

        // channels as the goal list made them: "now safe" starts switched off
        assertEquals("Android Notifications Allowed", screen.findPreference(Preferences.ANDROIDNOTIFICATIONSDISABLED_KEY).getTitle());
        assertEquals("Now Safe Notifications BLOCKED", screen.findPreference(Preferences.ANDROIDNOWSAFENOTIFICATIONSDISABLED_KEY).getTitle());
        // Tapping the blocked channel's status changes nothing itself; it opens the system's
        // per-app notification settings for this package.
        click(screen, Preferences.ANDROIDNOWSAFENOTIFICATIONSDISABLED_KEY);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(mApp.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        String key = Belvolix.PUSH_DETAILS_LAST_SYNC_MESSAGE_TIMESTAMP;
        // Nothing has been stored under this key yet, so the summary reads never.
        assertEquals("never", screen.findPreference(key + "_pref").getSummary());
        mApp.getSharedPreferences(Belvolix.PUSH_DETAILS_PREFS, Context.MODE_PRIVATE).edit()
                .putString(key, "2024.05.06 07:08").commit();
        // Writing the timestamp straight into PUSH_DETAILS_PREFS does not change the screen on its
        // own. The refresh row has to reread it, and the 250 ms of looper time lets any delayed
        // update run before the summary is checked.
        click(screen, "logEventsRefreshed_pref");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("2024.05.06 07:08", screen.findPreference(key + "_pref").getSummary());

        installBrowser();
        String url = openedUrl(screen, () -> click(screen, Preferences.NOTIF_WEB_CONFIG_KEY));
        String token = AccountManager.get(mApp).peekAuthToken(account, Belvolix.AUTHTOKEN_BELVOLIX);
        // Only the prefix is checked: the token must be the one AccountManager holds for alice,
        // and the value after time= is left unchecked.
        assertTrue(url, url.startsWith(NetworkUtilities.BASE_URL + "/api/v1/users/alice.json?access_token=" + token
                + "&redirect_to_url=https://www.belvolix.com/android-reminders&time="));
    }

    /** Starts the goal list, lets it finish its start-up, and picks Settings from its menu. */
    static Preferences openSettings() {
        // The 1500 ms idle lets the goal list's start-up work finish before its menu is used.
        // Settings is started for a result, so its intent is taken from the for-result queue and
        // used to build a real Preferences activity, whose result the tests can then read.
        GoalListView list = Robolectric.buildActivity(GoalListView.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        shadowOf(list).clickMenuItem(R.id.glm_settings);
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Preferences.class, intent).setup().get();
    }

    /**
     * A key that is not on the screen makes findPreference return null, and the click then throws
     * NullPointerException; the idle afterwards runs whatever the click posted.
     */
    static void click(Preferences screen, String key) {
        Preference preference = screen.findPreference(key);
        // what the preference list does with a tapped row
        preference.performClick(screen.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A browser, which every phone has, for the ACTION_VIEW links. */
    static void installBrowser() throws Exception {
        // The component only has to exist in the shadow package manager, and no such class is ever
        // run. The filter matches http and https VIEW links with the DEFAULT and BROWSABLE
        // categories.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // addActivityIfNotPresent lets several tests in one run call this without registering the
        // activity twice.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** Taps, then returns the URL of the ACTION_VIEW intent the background website task starts. */
    static String openedUrl(Activity activity, Runnable tap) throws InterruptedException {
        // Earlier started intents are dropped first, so the first intent found afterwards is the
        // link's.
        shadowOf(activity).clearNextStartedActivities();
        tap.run();
        Intent started = null;
        // The link is opened off the main thread, so each round sleeps 20 ms of real time and then
        // idles the main looper, up to 1000 rounds or about 20 s. If nothing starts, started stays
        // null and the next line throws NullPointerException.
        for (int i = 0; i < 1000 && started == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }
}
