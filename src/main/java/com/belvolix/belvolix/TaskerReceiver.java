/*
 * Handles Tasker plugin fire broadcasts. It reads the username, goal slug, token, package name,
 * action code and value from the nested bundle, then checks the package and token against a stored
 * authorization. After that it starts or stops a per-goal timer, or builds a data point. A built
 * point is copied into mSendPoint and delivered by binding to SubmissionService; the connection
 * callback sends one create-point message and then unbinds. mSendPoint must be filled before
 * bindService, because onServiceConnected reads it.
 */
package com.belvolix.belvolix;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.belvolix.belvolix.database.AuthorizationsDataSource;
import com.belvolix.belvolix.util.Authorization;
import com.belvolix.belvolix.util.DataPoint;
import com.belvolix.belvolix.util.GoalTimer;
import com.belvolix.belvolix.util.Utilities;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Listens for intents from Tasker to perform actions in Belvolix
 */
public final class TaskerReceiver extends BroadcastReceiver {

    // Debugging/Logging
    private static final boolean LOCAL_LOGV = BuildConfig.DEBUG & false;
    private static final String TAG          = "TaskerFireReceiver";

    /************************************************************************
     * Configuration Constants
     */
    // Intent actions for interacting with Tasker
    public static final String TASKER_EDIT_SETTING  = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
    public static final String TASKER_FIRE_SETTING  = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    public static final String TASKER_EXTRA_BUNDLE  = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    public static final String TASKER_EXTRA_BLURB   = "com.twofortyfouram.locale.intent.extra.BLURB";

    /**
     * Action codes stored under "taskeract" in the plugin bundle and dispatched by the switch in
     * onReceive.
     */
    public static final int TASKER_STARTTIMER        = 0x00;
    public static final int TASKER_STOPTIMER         = 0x01;
    public static final int TASKER_ADDVALUE          = 0x02;

    /************************************************************************
     * Private members
     */
    private Messenger mService;
    /**
     * Set in onReceive just before bindService and read in onServiceConnected, so the bundle must
     * be in place before binding starts.
     */
    private Bundle mSendPoint;

    /**
     * One-shot connection: when it connects it sends the queued point and unbinds itself.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = new Messenger(service);
            // Message code 1: add a data point
            Message msg = Message.obtain(null, Belvolix.MSG_API_CREATEPOINT, 0, 0);
            msg.setData(mSendPoint);
            // No reply Messenger is given, so no answer comes back, and a failed send is only
            // logged.
            msg.replyTo = null;
            try {
                mService.send(msg);
            } catch (Exception e) {
                Log.w(TAG, "Problem sending message.");
            }

            // Waits 100 ms after the send, then unbinds through the application context, the same
            // context used to bind.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie){}

            Belvolix.getAppContext().unbindService(mConnection);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };


    /************************************************************************
     * BroadcastReceiver Overrides
     ***********************************************************************/
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (TASKER_FIRE_SETTING.equals(action)) {
            AuthorizationsDataSource authDS;
            Bundle data = intent.getExtras();

            // Without the nested plugin bundle there is nothing to act on, so the broadcast is
            // dropped.
            if (!data.containsKey(TASKER_EXTRA_BUNDLE)) {
                Log.w(TAG, "onReceive: Received tasker intent with no data!");
                return;
            }

            Bundle taskerBundle = data.getBundle(TASKER_EXTRA_BUNDLE);

            // Get data out of bundle
            String username = taskerBundle.getString("username");
            String slug = taskerBundle.getString("slug");
            String token = taskerBundle.getString("token");
            String pkgname = taskerBundle.getString("pkgname");
            // getInt yields 0 when the key is absent, and 0 matches TASKER_STARTTIMER.
            int taskeract = taskerBundle.getInt("taskeract");
            // val is parsed only for TASKER_ADDVALUE and may be null for the other actions.
            String val = taskerBundle.getString("val");

            // Make sure we didn't get a null and crash
            if (username == null || slug == null || token == null || pkgname == null) {
                Log.w(TAG, "onReceive: Received tasker intent with incomplete data!");
                return;
            }

            // Bundle is complete. Check for valid credentials -- package and token.
            authDS = new AuthorizationsDataSource(Belvolix.getAppContext());
            authDS.open();
            Authorization auth = authDS.findAuthorization(pkgname, username, slug);

            // A request passes only when a stored authorization exists for this package, user and
            // goal and its token equals the bundle's token; the data source is closed on both the
            // reject and accept paths.
            if (auth == null || !auth.mToken.equals(token)) {
                Log.w(TAG, "onReceive: Unauthorized to perform action for " + username + "/" + slug);
                authDS.close();
                return;
            }
            authDS.close();

            // So far so good. We have a valid request. Prepare to execute.
            GoalTimer timer = GoalTimer.findOrCreate(username, slug);

            DataPoint point = null;
            // tz supplies the short zone name that is appended to the point's comment.
            TimeZone tz = TimeZone.getDefault();

            // Only STOPTIMER and ADDVALUE can produce a point; STARTTIMER only starts the timer,
            // and unknown codes do nothing.
            switch (taskeract) {
                case TASKER_STARTTIMER:
                    Belvolix.reportEvent("system_action", "tasker_start", null, 1);
                    timer.start();
                    break;

                case TASKER_STOPTIMER:
                    Belvolix.reportEvent("system_action", "tasker_stop", null, 1);
                    timer.stop();

                    // Prepare the data point for the timer
                    if (timer.isActive()) {
                        // A point is built only when isActive() still holds after stop();
                        // getHours() becomes the value, and reset() then clears the timer.
                        point = new DataPoint("0", username, slug);
                        point.mValue = timer.getHours();
                        timer.reset();
                    }
                    break;

                case TASKER_ADDVALUE:
                    Belvolix.reportEvent("system_action", "tasker_submitval", null, 1);
                    point = new DataPoint("0", username, slug);
                    try {
                        // Double.parseDouble turns "2.5" into 2.5. It throws NumberFormatException
                        // for text like "abc" and NullPointerException when val is absent; in
                        // either case the broadcast ends without sending anything.
                        point.mValue = Double.parseDouble(val);
                    } catch (NumberFormatException | NullPointerException nfe) {
                        Log.w(TAG, "onReceive: Could not parse value from tasker intent!");
                        return;
                    }
                    break;

                default:
                    break;
            }

            // if point != null, then send it to the server to be added
            if (point != null) {
                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                // Utilities.now() is multiplied by 1000, so it is treated as seconds; the same
                // seconds value becomes mTimestamp below.
                cal.setTimeInMillis(Utilities.now()*1000);

                // Produces text such as "via Tasker at 14:05:09 PST"; passing false to
                // getDisplayName asks for the zone's standard-time name, not its daylight name.
                point.mComment = String.format("via Tasker at %02d:%02d:%02d %s",
                                cal.get(Calendar.HOUR_OF_DAY),
                                cal.get(Calendar.MINUTE),
                                cal.get(Calendar.SECOND),
                                tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault())
                            );
                point.mTimestamp = Utilities.now();

                // Since we are posting a point, we'll need to associate it with the source package.
                mSendPoint = new Bundle();
                mSendPoint.putString("pkgname", pkgname);
                mSendPoint.putString("protover", "20131030");
                mSendPoint.putString("token", token);
                mSendPoint.putString("username", username);
                mSendPoint.putString("slug", slug);
                mSendPoint.putDouble("value", point.mValue);
                mSendPoint.putLong("timestamp", point.mTimestamp);
                mSendPoint.putString("comment", point.mComment);

                // Connect to SubmissionService and send the message to add the point.
                Intent serviceIntent = new Intent(Belvolix.getAppContext(), SubmissionService.class);
                // BIND_AUTO_CREATE starts SubmissionService if needed; the actual send happens
                // later, in onServiceConnected.
                Belvolix.getAppContext().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
}
