/*
 * Adds home-screen widgets the way a launcher would, through addWidget. It reads the provider's
 * XML for its initial layout and configuration activity, creates the widget in
 * ShadowAppWidgetManager, and starts that activity for the new id. The tests then drive the
 * configuration screen and read the drawn views back with getViewFor. They check text against
 * background with TestSupport.contrast and follow click intents to GoalDetailView. Redraw timing
 * is checked through alarms set on AlarmManager. Goal data comes from signed-in accounts and
 * DataStore, so goals are fetched before a widget is configured.
 */
package com.belvolix.belvolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;


import com.belvolix.belvolix.client.NetworkUtilities;
import com.belvolix.belvolix.ui.GoalDetailView;
import com.belvolix.belvolix.ui.GoalWidgetConfigurationView;
import com.belvolix.belvolix.ui.UrgentWidgetConfigurationView;
import com.belvolix.belvolix.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The home-screen widgets as a launcher adds them: the provider's XML names the first layout and
 * the configuration screen, which is started for the new widget id.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Namespace of the android: attributes read from the provider XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's AppWidgetManager, used by every test to create widgets and read their
     * views.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Test
    public void goalWidgetConfiguredDrawnAndOpensGoal() throws Exception {
        Account account = TestSupport.signIn("alice", "alicepw");
        // Fetches alice's goals so the configuration list can offer "pushups".
        NetworkUtilities.tryFetchGoals(account, AccountManager.get(app)
                .peekAuthToken(account, Belvolix.AUTHTOKEN_BELVOLIX), false, "test");
        // the goal list keeps the account shown last here
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userPref", "alice").apply();
        GoalWidgetConfigurationView config = addWidget(GoalWidget.class, GoalWidgetConfigurationView.class);
        int id = config.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        // OK with no goal picked must show the invalid-goal toast.
        config.findViewById(R.id.wc_okbutton).performClick();
        assertEquals(config.getText(R.string.wc_invalid_goal).toString(), ShadowToast.getTextOfLatestToast());
        ListView goals = config.findViewById(R.id.wc_goallist);
        // Clicks the list row whose text is "pushups", found by position in the adapter.
        shadowOf(goals).performItemClick(((ArrayAdapter<String>) goals.getAdapter()).getPosition("pushups"));
        ((EditText) config.findViewById(R.id.wc_autofill)).setText("5");
        config.findViewById(R.id.wc_okbutton).performClick();
        // RESULT_OK tells the launcher that configuration succeeded and the widget is kept.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

        View widget = widgets.getViewFor(id);
        TextView name = widget.findViewById(R.id.widget_goalname);
        assertEquals("pushups", name.getText().toString());
        // The lane colour is the fill colour of the outer background's GradientDrawable; goal-name
        // text on it must reach a 4.5 ratio.
        int lane = ((GradientDrawable) widget.findViewById(R.id.widget_bg_outer).getBackground()).getColor().getDefaultColor();
        assertTrue(TestSupport.contrast(name.getCurrentTextColor(), lane) >= 4.5);
        // The next scheduled alarm's PendingIntent must carry the goal-widget update action;
        // running it through NotificationService exercises the redraw path.
        Intent redraw = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(NotificationService.ACTION_UPDATE_GOALWIDGET, redraw.getAction());
        Robolectric.buildIntentService(NotificationService.class, redraw).handleIntent();

        // Due within the hour: redrawn every few minutes, not only at the deadline
        Calendar now = Calendar.getInstance(Utilities.getTimeZone("alice"));
        // Seconds since midnight in alice's time zone, e.g. 14:30:05 gives 14*3600 + 30*60 + 5 =
        // 52205.
        int clock = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        // With clock 52205 the deadline becomes 52205 - 82920 = -30715. losedate is 58 minutes
        // after now in epoch seconds, so the goal is due within the hour.
        DataStore.setGoalStats("alice", "pushups", DataStore.getGoalStats("alice", "pushups")
                .put("deadline", clock - (23 * 3600 + 120)).put("losedate", now.getTimeInMillis() / 1000 + 58 * 60));
        GoalWidget.updateWidget(app, "alice", "pushups");
        // Reads the alarm scheduled by this redraw; it must fire less than 10 minutes from now,
        // well before the 58-minute mark.
        long next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime;
        assertTrue(next - now.getTimeInMillis() < 10 * 60 * 1000);

        // Tapping the widget must open GoalDetailView for "pushups" with the autofill "5" as
        // "val".
        widgets.getViewFor(id).findViewById(R.id.widget_layout).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GoalDetailView.class.getName(), opened.getComponent().getClassName());
        assertEquals("pushups", opened.getStringExtra("goal"));
        assertEquals("5", opened.getStringExtra("val"));

        // The shadow reports pinning as unsupported unless this is set.
        widgets.setRequestPinAppWidgetSupported(true);
        GoalDetailView screen = Robolectric.buildActivity(GoalDetailView.class, opened).setup().get();
        shadowOf(screen).clickMenuItem(R.id.gdm_pin);
        shadowOf(Looper.getMainLooper()).idle();
        // The test takes the last id for the provider to be the pinned widget, which was added
        // after the configured one.
        int[] ids = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, GoalWidget.class));
        View pinned = widgets.getViewFor(ids[ids.length - 1]);
        assertEquals("pushups", ((TextView) pinned.findViewById(R.id.widget_goalname)).getText().toString());
    }

    @Test
    public void urgentWidgetListsGoalsRefreshesAndOpensGoal() throws Exception {
        TestSupport.signIn("alice", "alicepw");
        widgets.setAlwaysRecreateViewsDuringUpdate(true); // each redraw binds the list service anew
        // No configuration input is given; the screen is expected to finish with RESULT_OK on its
        // own.
        Activity config = addWidget(UrgentWidget.class, UrgentWidgetConfigurationView.class);
        int id = config.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

        // The refresh button starts SyncService; the shadow only records the intent, so the test
        // starts the service itself.
        widgets.getViewFor(id).findViewById(R.id.ul_refresh).performClick();
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Runs onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);

        View widget = widgets.getViewFor(id);
        assertEquals("alice", ((TextView) widget.findViewById(R.id.ul_user)).getText().toString());
        ListView list = widget.findViewById(R.id.listViewWidget);
        // A ListView creates its row views only during layout; without measure and layout at 400
        // by 800 pixels, getChildCount would be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.uli_goal)).getText().toString());
        }
        // The rows must appear in this order, and exactly these four must fit in the 800-pixel
        // height.
        assertEquals(Arrays.asList("pushups", "steps", "reading", "weight"), shown);
        // The widget root's background is a ColorDrawable; both the user name and the first row's
        // text are checked against it.
        int gray = ((ColorDrawable) widget.getBackground()).getColor();
        assertTrue(TestSupport.contrast(((TextView) widget.findViewById(R.id.ul_user)).getCurrentTextColor(), gray) >= 4.5);
        TextView first = list.getChildAt(0).findViewById(R.id.uli_goal);
        assertTrue(TestSupport.contrast(first.getCurrentTextColor(), gray) >= 4.5);

        // A host applies rows as collection children, which arms their fill-in intents; Robolectric's
        // list adapter does not, so the tapped row is re-applied with that flag.
        RemoteViews row = (RemoteViews) list.getAdapter().getItem(1);
        // Marks the row as a collection child before reapplying it to the second row's view, so
        // the click below uses its fill-in intent.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        row.reapply(app, list.getChildAt(1));
        // Clicks position 1, the "steps" row.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GoalDetailView.class.getName(), opened.getComponent().getClassName());
        assertEquals("steps", opened.getStringExtra("goal"));
    }

    /** Adds a widget of the provider and starts its configuration screen for the new id. */
    private <T extends Activity> T addWidget(Class<? extends AppWidgetProvider> provider, Class<T> screen)
            throws Exception {
        // Loads the provider's appwidget-provider XML through the receiver's meta-data, as a
        // launcher finds it.
        XmlResourceParser xml = app.getPackageManager()
                .getReceiverInfo(new ComponentName(app, provider), PackageManager.GET_META_DATA)
                .loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Moves the parser to the first start tag, the root element, whose attributes are read
        // next.
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        // Creates the widget with the provider's initial layout; 0 is used when the attribute is
        // absent.
        int id = widgets.createWidget(provider, xml.getAttributeResourceValue(ANDROID, "initialLayout", 0));
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(app, xml.getAttributeValue(ANDROID, "configure"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Checks that the "configure" attribute resolves to the screen class the caller expects
        // before starting it.
        assertEquals(screen.getName(), app.getPackageManager().resolveActivity(configure, 0).activityInfo.name);
        // setup runs the activity's creation and resume, so the returned screen is already
        // showing.
        return Robolectric.buildActivity(screen, configure).setup().get();
    }

    @Test
    public void goalWidgetReconfiguredKeepsItsUserAndGoal() throws Exception {
        // Signs in both users and fetches their goals, so the user spinner has two entries.
        for (String user : new String[] {"alice", "bob"}) {
            Account account = TestSupport.signIn(user, user + "pw");
            NetworkUtilities.tryFetchGoals(account, AccountManager.get(app)
                    .peekAuthToken(account, Belvolix.AUTHTOKEN_BELVOLIX), false, "test");
        }
        GoalWidgetConfigurationView config = addWidget(GoalWidget.class, GoalWidgetConfigurationView.class);
        int id = config.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        ((Spinner) config.findViewById(R.id.wc_user_spinner)).setSelection(1);
        // Lets the goal list refill for the newly selected user before a row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ListView goals = config.findViewById(R.id.wc_goallist);
        // "writing" is one of bob's goals, so this works only if index 1 above picked bob.
        shadowOf(goals).performItemClick(((ArrayAdapter<String>) goals.getAdapter()).getPosition("writing"));
        config.findViewById(R.id.wc_okbutton).performClick();

        // the launcher's reconfigure starts the screen again for the same widget, on bob's goal
        config = Robolectric.buildActivity(GoalWidgetConfigurationView.class, config.getIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        config.findViewById(R.id.wc_okbutton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals("writing", ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_goalname)).getText().toString());
    }
}
