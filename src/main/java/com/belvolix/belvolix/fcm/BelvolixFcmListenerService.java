/*
 * Handles Firebase Cloud Messaging callbacks for the app: it records each new push token and hands
 * it to Utilities, then turns incoming data messages into goal syncs or posted notifications.
 * Every callback first writes timestamped diagnostic strings into the "PushDetails" shared
 * preferences through the logPushDetailsDiagnostics overloads. onMessageReceived checks the
 * payload's action and username, resolves the account, and dispatches to SyncWorker.syncOnce or to
 * the notification builders. Before posting, checkCanIssueNotification records the device's power
 * and standby state. Notification ids come from the "alert_preferences" store, keyed by
 * "username/slug", so repeated pushes for one goal reuse one id.
 */
package com.belvolix.belvolix.fcm;

import android.Manifest;
import android.accounts.Account;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.SyncWorker;
import com.belvolix.belvolix.ui.GoalDetailView;
import com.belvolix.belvolix.util.Utilities;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * The overridden callbacks are entered by the Firebase messaging library; the private helpers are
 * reached only from them.
 */
public class BelvolixFcmListenerService extends FirebaseMessagingService {

    /**
     * Log tag used for the warnings and errors written by this service.
     */
    private static final String TAG = "BeeFcmListenerService";

    // Keys for the action types specified in by GCM

    private static final String KEY_GCM_ACTION = "action";

    /**
     * Value of the "action" field that routes a message to the alert notification path.
     */
    private static final String GCM_ACTION_GOAL_ALERT = "alert";

    private static final String KEY_GCM_USERNAME = "username";
    /**
     * The goal is carried under the "slug" key; a missing slug reaches the sync path as null.
     */
    private static final String KEY_GCM_GOALNAME = "slug";

    private static final String KEY_GCM_ALERT_TITLE = "title";
    private static final String KEY_GCM_ALERT_BODY = "body";
    /**
     * The multi-user title and body fields are read only when Utilities reports more than one
     * logged-in user. Each one that is present replaces the plain title or body.
     */
    private static final String KEY_GCM_ALERT_MULTIUSER_TITLE = "multiusertitle";
    private static final String KEY_GCM_ALERT_MULTIUSER_BODY = "multiuserbody";
    /**
     * The "alerttype" field chooses the notification channel and priority. Only "zeno" and
     * "reminder" are accepted; any other value posts nothing.
     */
    private static final String KEY_GCM_ALERT_TYPE = "alerttype";

    /**
     * "zeno" is also accepted as an action value, and such a message goes down the same path as
     * "alert".
     */
    private static final String KEY_GCM_ALERT_TYPE_ZENO = "zeno";
    private static final String KEY_GCM_ALERT_TYPE_REMINDER = "reminder";
    /**
     * The "countdown" field is parsed as whole seconds and multiplied by 1000 before it is
     * compared with System.currentTimeMillis().
     */
    private static final String KEY_GCM_COUNTDOWN = "countdown";

    private static final String GCM_ACTION_SYNC = "sync";
    /**
     * A "delgoal" action does not remove anything locally; it only triggers a full sync for the
     * account.
     */
    private static final String GCM_ACTION_DELETE = "delgoal";

    // Goal "now safe" flag and the safe sum text shown in the now-safe notification
    private static final String KEY_GCM_NOW_SAFE = "now_safe";
    /**
     * The safesum text becomes the body of the now-safe notification as sent, and may be null.
     */
    private static final String KEY_GCM_SAFESUM = "safesum";

    /**
     * Only the exact string "true" forces a fetch; "TRUE", "1" or an absent key all yield false.
     */
    private static final String KEY_GCM_FORCEFETCH = "forcefetch";

    /**
     * Name of the preferences file that maps "username/slug" keys to stored notification ids.
     */
    private static final String ALERT_PREFS = "alert_preferences";

    private static final boolean LOCAL_LOGV = false;

    @Override
    public void onNewToken(final String registrationId) {
        // The token and the time it arrived are stored together, so the diagnostics show when the
        // last rotation happened.
        Map<String, String> diagnostics = new HashMap<>();
        diagnostics.put("PUSH_DETAILS_LAST_NEW_TOKEN_TIMESTAMP", Utilities.nowString());
        diagnostics.put("PUSH_DETAILS_LAST_NEW_TOKEN", registrationId);
        logPushDetailsDiagnostics(null, diagnostics);
        // Diagnostics are written before the id is handed on, so the arrival is recorded even if
        // the update fails.
        Utilities.updateRegistrationId(registrationId);
    }

    /**
     * Only the notifications-enabled check decides the result; every later check just records
     * state in diagnostics. A null manager argument is replaced by one built from the application
     * context.
     */
    private boolean checkCanIssueNotification(NotificationManagerCompat givenNotMan) {
        NotificationManagerCompat notMan = (null == givenNotMan) ? NotificationManagerCompat.from(getApplicationContext()) : givenNotMan;

        boolean canIssueNotification = true;
        if (!notMan.areNotificationsEnabled()) {
            Map<String, String> diagnostics = new HashMap<>();
            diagnostics.put("PUSH_DETAILS_LAST_NOTIFICATIONS_NOT_ENABLED_TIMESTAMP", Utilities.nowString());
            logPushDetailsDiagnostics(null, diagnostics, "Notifications not enabled");
            // The method does not return here, so the power and standby diagnostics are still
            // recorded when notifications are off.
            canIssueNotification = false;
        }

        // Check the Android UnusedAppRestrictions API
        final ListenableFuture<Integer> unusedAppRestrictionsStatus = PackageManagerCompat.getUnusedAppRestrictionsStatus(getApplicationContext());
        // getMainExecutor needs API 28, which is why this check is here. The future is still
        // created on older versions, but nothing listens to it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The listener runs later on the main thread, usually after this method has returned.
            // Its diagnostics therefore land in a separate write and have no effect on the
            // returned value.
            unusedAppRestrictionsStatus.addListener(() -> {
                Map<String, String> diagnostics = new HashMap<>();
                diagnostics.put("PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_CHECK_TIMESTAMP", Utilities.nowString());

                try {
                    // get() does not block here, because a listener only runs once the future has
                    // completed. An exception from the future is caught below and recorded as its
                    // own timestamp key.
                    int unusedAppRestrictionsStatusValue = unusedAppRestrictionsStatus.get();
                    if (unusedAppRestrictionsStatusValue == UnusedAppRestrictionsConstants.API_30_BACKPORT) {
                        diagnostics.put("PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_API_30_BACKPORT_TIMESTAMP", Utilities.nowString());
                    } else if (unusedAppRestrictionsStatusValue == UnusedAppRestrictionsConstants.API_30) {
                        diagnostics.put("PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_API_30_TIMESTAMP", Utilities.nowString());
                    } else if (unusedAppRestrictionsStatusValue == UnusedAppRestrictionsConstants.API_31) {
                        diagnostics.put("PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_API_31_TIMESTAMP", Utilities.nowString());
                    } else if (unusedAppRestrictionsStatusValue == UnusedAppRestrictionsConstants.FEATURE_NOT_AVAILABLE) {
                        diagnostics.put("PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_FEATURE_NOT_AVAILABLE_TIMESTAMP", Utilities.nowString());
                    } else if (unusedAppRestrictionsStatusValue == UnusedAppRestrictionsConstants.DISABLED) {
                        diagnostics.put("PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_DISABLED_TIMESTAMP", Utilities.nowString());
                    } else if (unusedAppRestrictionsStatusValue == UnusedAppRestrictionsConstants.ERROR) {
                        diagnostics.put("PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_ERROR_TIMESTAMP", Utilities.nowString());
                    } else {
                        diagnostics.put("PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_UNKNOWN_STATUS_TIMESTAMP", Utilities.nowString());
                        diagnostics.put("PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_UNKNOWN_STATUS", String.valueOf(unusedAppRestrictionsStatusValue));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error checking unused app restrictions status", e);
                    diagnostics.put("PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_EXCEPTION_TIMESTAMP", Utilities.nowString());
                }

                logPushDetailsDiagnostics(null, diagnostics);
            }, getMainExecutor());
        }

        // Check the power manager API
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // getSystemService can return null, and in that case all power-related diagnostics are
        // skipped.
        if (null != powerManager) {
            if (powerManager.isDeviceIdleMode()) {
                logPushDetailsDiagnostics(null, "PUSH_DETAILS_LAST_NOTIFICATIONS_DEVICE_IDLE_MODE_TIMESTAMP", Utilities.nowString());
            }
            if (powerManager.isPowerSaveMode()) {
                logPushDetailsDiagnostics(null, "PUSH_DETAILS_LAST_NOTIFICATIONS_POWER_SAVE_MODE_TIMESTAMP", Utilities.nowString());
            }
            // isDeviceLightIdleMode is only available from API 33, so light idle is recorded only
            // on those devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (powerManager.isDeviceLightIdleMode()) {
                    logPushDetailsDiagnostics(null, "PUSH_DETAILS_LAST_NOTIFICATIONS_LIGHT_DEVICE_IDLE_MODE_TIMESTAMP", Utilities.nowString());
                }
            }
            // Record whether battery optimization is disabled or enabled for this app
            if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                logPushDetailsDiagnostics(null, "PUSH_DETAILS_LAST_NOTIFICATIONS_BATTERY_OPTIMIZATION_DISABLED_TIMESTAMP", Utilities.nowString());
            } else {
                logPushDetailsDiagnostics(null, "PUSH_DETAILS_LAST_NOTIFICATIONS_BATTERY_OPTIMIZATION_ENABLED_TIMESTAMP", Utilities.nowString());
            }
        }

        // Check the App Standby bucket
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            if (null != usageStatsManager) {
                int appStandby = usageStatsManager.getAppStandbyBucket();
                Map<String, String> diagnostics = new HashMap<>();
                // The bucket is stored as a readable name when it is known. For example,
                // STANDBY_BUCKET_RARE is stored as "rare", and an unrecognized value such as 99
                // stays "99".
                String appStandbyString = Integer.toString(appStandby);
                if (appStandby == UsageStatsManager.STANDBY_BUCKET_ACTIVE) {
                    appStandbyString = "active";
                } else if (appStandby == UsageStatsManager.STANDBY_BUCKET_FREQUENT) {
                    appStandbyString = "frequent";
                } else if (appStandby == UsageStatsManager.STANDBY_BUCKET_RARE) {
                    appStandbyString = "rare";
                } else if (appStandby == UsageStatsManager.STANDBY_BUCKET_WORKING_SET) {
                    appStandbyString = "working_set";
                } else if (appStandby == UsageStatsManager.STANDBY_BUCKET_RESTRICTED) {
                    appStandbyString = "restricted";
                }
                diagnostics.put("PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET", appStandbyString);
                diagnostics.put("PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_TIMESTAMP", Utilities.nowString());
                // Besides the shared bucket key, each bucket also gets its own timestamp key, so
                // the last time the app was in each bucket is kept.
                if (appStandby == UsageStatsManager.STANDBY_BUCKET_RESTRICTED) {
                    diagnostics.put("PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_RESTRICTED_TIMESTAMP", Utilities.nowString());
                } else if (appStandby == UsageStatsManager.STANDBY_BUCKET_RARE) {
                    diagnostics.put("PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_RARE_TIMESTAMP", Utilities.nowString());
                } else if (appStandby == UsageStatsManager.STANDBY_BUCKET_FREQUENT) {
                    diagnostics.put("PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_FREQUENT_TIMESTAMP", Utilities.nowString());
                } else if (appStandby == UsageStatsManager.STANDBY_BUCKET_WORKING_SET) {
                    diagnostics.put("PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_WORKING_SET_TIMESTAMP", Utilities.nowString());
                } else if (appStandby == UsageStatsManager.STANDBY_BUCKET_ACTIVE) {
                    diagnostics.put("PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_ACTIVE_TIMESTAMP", Utilities.nowString());
                } else {
                    diagnostics.put("PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_UNKNOWN_TIMESTAMP", Utilities.nowString());
                }
                logPushDetailsDiagnostics(null, diagnostics);
            }
        }

        return canIssueNotification;
    }

    /**
     * The four overloads all funnel into the Map form with an optional message; the single
     * key/value forms wrap their pair in a new map.
     */
    private void logPushDetailsDiagnostics(SharedPreferences.Editor editorArgument, String key, String value) {
        logPushDetailsDiagnostics(editorArgument, key, value, null);
    }
    private void logPushDetailsDiagnostics(SharedPreferences.Editor editorArgument, String key, String value, String message) {
        Map<String, String> diagnostics = new HashMap<>();
        diagnostics.put(key, value);
        logPushDetailsDiagnostics(editorArgument, diagnostics, message);
    }

    private void logPushDetailsDiagnostics(SharedPreferences.Editor editorArgument, Map<String, String> diagnostics) {
        logPushDetailsDiagnostics(editorArgument, diagnostics, null);
    }
    /**
     * A null editor opens a new one on "PushDetails". A caller that passes its own editor still
     * has apply() run on it here for each call.
     */
    private void logPushDetailsDiagnostics(SharedPreferences.Editor editorArgument, Map<String, String> diagnostics, String message) {
        SharedPreferences.Editor editor;
        if (null == editorArgument) {
            Context context = getApplicationContext();
            SharedPreferences pushDetailsPrefs = context.getSharedPreferences("PushDetails", Context.MODE_PRIVATE);
            editor = pushDetailsPrefs.edit();
        } else {
            editor = editorArgument;
        }

        // Keys are written as strings, and a key that already exists is overwritten. Each key
        // therefore holds only the latest value.
        for(Map.Entry<String, String> entry : diagnostics.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // apply() writes asynchronously, so the values are in memory at once but may not be on
        // disk yet when this method returns.
        editor.apply();
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Every decision below is based on the data payload alone; no notification block of the
        // message is read.
        Map<String,String> data = remoteMessage.getData();
        int deliveredPriority = remoteMessage.getPriority();
        int originalPriority = remoteMessage.getOriginalPriority();

        Map<String, String> diagnostics = new HashMap<>();
        // This write uses its own editor, while the priority diagnostics below share the editor
        // created next.
        logPushDetailsDiagnostics(null, "PUSH_DETAILS_LAST_MESSAGE_TIMESTAMP", Utilities.nowString());
        Context context = getApplicationContext();
        SharedPreferences pushDetailsPrefs = context.getSharedPreferences("PushDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pushDetailsPrefs.edit();
        // Only a message delivered at high priority gets this timestamp; normal-priority
        // deliveries are not recorded here.
        if (deliveredPriority == RemoteMessage.PRIORITY_HIGH) {
            diagnostics.clear();
            diagnostics.put("PUSH_DETAILS_LAST_HIGH_PRIORITY_DELIVERED_TIMESTAMP", Utilities.nowString());
            logPushDetailsDiagnostics(editor, diagnostics);
        }

        // In RemoteMessage's constants a larger number means a lower priority: PRIORITY_HIGH is 1
        // and PRIORITY_NORMAL is 2. Delivered 2 against original 1 passes this test and is logged
        // as "2 < 1".
        if (deliveredPriority > originalPriority) {
            String username = remoteMessage.getData().get(KEY_GCM_USERNAME);
            diagnostics.clear();
            diagnostics.put("PUSH_DETAILS_LAST_DEPRIORITIZED_TIMESTAMP", Utilities.nowString());
            diagnostics.put("PUSH_DETAILS_LAST_DEPRIORITIZED_LEVELS", deliveredPriority + " < " + originalPriority);
            // The username is read before the payload is validated, so it may be stored as null.
            diagnostics.put("PUSH_DETAILS_LAST_DEPRIORITIZED_USER", username);
            logPushDetailsDiagnostics(editor, diagnostics, "onMessageReceived: Deprioritized message received: (deliveredPriority=" + deliveredPriority + ", originalPriority=" + originalPriority + ")");
        }

        int datasize = data.size();
        // A payload with fewer than two entries is rejected outright. A larger payload is still
        // rejected below if either action or username is missing.
        if (datasize >= 2 /*atleast 2 expected , action and username*/) {
            String action = data.get(KEY_GCM_ACTION);
            String username = data.get(KEY_GCM_USERNAME);
            if (null == action || null== username) {
                Log.w(TAG, "onMessageReceived: Incomplete intent received: " + data);
                return;
            }

            // A push for a username with no account on this device is recorded and then dropped,
            // before the action is looked at.
            Account account = Utilities.getAccount(username);
            if (null == account) {
                diagnostics.clear();
                diagnostics.put("PUSH_DETAILS_LAST_PUSH_FOR_UNKNOWN_ACCOUNT_TIMESTAMP", Utilities.nowString());
                diagnostics.put("PUSH_DETAILS_LAST_PUSH_FOR_UNKNOWN_ACCOUNT_USERNAME", username);
                logPushDetailsDiagnostics(null, diagnostics, "Got message for unknown username: " + username);
                return;
            }

            String goalSlug = data.get(KEY_GCM_GOALNAME);

            // A null action cannot reach this switch, because it was rejected above; switching on
            // a null String would throw.
            switch(action) {
                case GCM_ACTION_SYNC :
                    diagnostics.clear();
                    diagnostics.put("PUSH_DETAILS_LAST_SYNC_MESSAGE_TIMESTAMP", Utilities.nowString());
                    logPushDetailsDiagnostics(null, diagnostics);

                    String forceFetch = data.get(KEY_GCM_FORCEFETCH);
                    // force fetch only for specific cases where
                    // it is set to "true".
                    boolean force = (forceFetch != null && forceFetch.equals("true"));

                    // If the GCM message has now_safe=true, issue a normal (non-silent) notification
                    // for the goal mentioned in KEY_GCM_GOALNAME which tells the user that it's safe now.
                    String now_safe = data.get(KEY_GCM_NOW_SAFE);
                    // The now-safe notification is posted before the sync is queued, and the sync
                    // still runs whether or not a notification was posted.
                    if (null != goalSlug && null != now_safe && now_safe.equals("true")) {
                        diagnostics.clear();
                        diagnostics.put("PUSH_DETAILS_LAST_NOW_SAFE_MESSAGE_TIMESTAMP", Utilities.nowString());
                        logPushDetailsDiagnostics(null, diagnostics);
                        issueNowSafeNotification(data);
                    }
                    // goalSlug may be null here when the message names no goal; it is passed to
                    // syncOnce unchanged.
                    SyncWorker.syncOnce(account.name, goalSlug,"BelvolixFcmListenerService onMessageReceived syncing after FCM Sync message", force);
                    break;
                case GCM_ACTION_GOAL_ALERT :
                case KEY_GCM_ALERT_TYPE_ZENO:

                    diagnostics.clear();
                    diagnostics.put("PUSH_DETAILS_LAST_REMINDER_MESSAGE_TIMESTAMP", Utilities.nowString());
                    logPushDetailsDiagnostics(null, diagnostics);
                    // The channel and priority are chosen inside the alert builder from the
                    // "alerttype" field, not from the action.
                    issueAlertNotification(data);

                    break;

                case GCM_ACTION_DELETE:

                    diagnostics.clear();
                    diagnostics.put("PUSH_DETAILS_LAST_GOAL_DELETED_MESSAGE_TIMESTAMP", Utilities.nowString());
                    logPushDetailsDiagnostics(null, diagnostics);
                    // The slug is passed as null on purpose: a deleted goal cannot be synced by
                    // name, so the whole account is synced.
                    SyncWorker.syncOnce(account.name, null,"BelvolixFcmListenerService onMessageReceived syncing after FCM Goal Deletion message", false);
                    break;

                default:
                    diagnostics.clear();
                    diagnostics.put("PUSH_DETAILS_LAST_UNKNOWN_MESSAGE_TIMESTAMP", Utilities.nowString());
                    logPushDetailsDiagnostics(null, diagnostics);
                    // Unknown actions are recorded and logged, and no sync or notification is
                    // issued for them.
                    Log.w(TAG,"onMessageReceived: Unknown action. data=" + data);
                    break;
            }
        } else {
            Log.w(TAG,"onMessageReceived: Incomplete intent received: " + data);
        }
    }

    /**
     * Issue a regular notification to tell the user that the goal is safe now.
     *
     * @param data The data bundle specified by the GCM
     */
    private boolean issueNowSafeNotification(Map<String,String> data) {

        boolean canIssueNotification;

        String username = data.get(KEY_GCM_USERNAME);
        String goalSlug = data.get(KEY_GCM_GOALNAME);
        String now_safe = data.get(KEY_GCM_NOW_SAFE);
        if (now_safe != null && now_safe.equals("true")) {
            canIssueNotification = true;
        } else {
            canIssueNotification = false;
        }

        String safeSum = data.get(KEY_GCM_SAFESUM);

        String title;
        if (canIssueNotification) {
            // With several accounts signed in, the username is put before the slug, for example
            // "user1/goal1 now safe" instead of "goal1 now safe".
            if (Utilities.multipleUsersLoggedIn()) {
                title = username + "/" + goalSlug + " now safe";
            } else {
                title = goalSlug + " now safe";
            }
            // The alert path uses the same "username/slug" key format, so a now-safe notification
            // takes the id of any earlier alert for that goal and replaces it on screen.
            int notificationId = getOrCreateNotificationID(username, goalSlug);

            Context context = getApplicationContext();
            String channelId = context.getString(R.string.now_safe_notification_channel_id);

            Notification notification = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ticker_logo)
                    .setContentTitle(title)
                    .setContentText(safeSum)
                    .build();

            return issueNotification(notificationId, notification);
        }

        return false;
    }

    /**
     * Posting needs both checks: the channel-level diagnostics check first, then the
     * POST_NOTIFICATIONS permission. Each failure returns false without posting.
     */
    private boolean issueNotification(int notificationId, Notification notification) {
        boolean issuedNotification = false;
        NotificationManagerCompat notMan = NotificationManagerCompat.from(getApplicationContext());
        if (checkCanIssueNotification(notMan)) {
            // Nothing can be posted without the notification permission
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // This return skips the warning log below, so a missing permission leaves no log
                // line from this method.
                return false;
            }
            notMan.notify(notificationId, notification);
            issuedNotification = true;
        } else {
            Log.w(TAG, "issueNotification: Can't issue notification, not posting");
        }

        return issuedNotification;
    }

    private int getNotificationID(String username, String goalSlug) {
        String key = username + "/" + goalSlug;
        return getNotificationID(key);
    }

    /**
     * Returns -1 when no id has been stored for the key; callers use a negative result to mean
     * "none yet".
     */
    private int getNotificationID(String key) {
        Context context = getApplicationContext();
        SharedPreferences alertPreferences = context.getSharedPreferences(ALERT_PREFS, Context.MODE_PRIVATE);
        int id = alertPreferences.getInt(key, -1);

        return id;
    }

    /**
     * Present a regular notification if alertType is reminder.
     * Present a high-priority zeno notification that counts down and times out when the zeno should go off.
     *
     * @param data The data bundle specified by the GCM
     */
    private void issueAlertNotification(Map<String,String> data) {
        String username = data.get(KEY_GCM_USERNAME);
        String slug = data.get(KEY_GCM_GOALNAME);
        String alertType = data.get(KEY_GCM_ALERT_TYPE);
        String alertTitle;
        String alertBody;
        String timeoutDateTime;
        String multiUserBody = null;
        String multiUserTitle = null;

        // Multi-user notifications may have separate fields for title and body.
        // Use them if running with multiple accounts.
        if (Utilities.multipleUsersLoggedIn()) {
            multiUserTitle = data.get(KEY_GCM_ALERT_MULTIUSER_TITLE);
            multiUserBody = data.get(KEY_GCM_ALERT_MULTIUSER_BODY);
        }
        // Each field falls back on its own, so a multi-user title can be paired with the plain
        // body when only the multi-user title is present.
        alertTitle = (multiUserTitle == null) ? data.get(KEY_GCM_ALERT_TITLE) : multiUserTitle;
        alertBody = (multiUserBody == null) ? data.get(KEY_GCM_ALERT_BODY) : multiUserBody;
        timeoutDateTime = data.get(KEY_GCM_COUNTDOWN);

        long timeout = -1;
        if (timeoutDateTime != null) {
            try {
                timeout = Long.parseLong(timeoutDateTime);
                // The seconds value becomes milliseconds. For example, "100" becomes 100000, which
                // is far below currentTimeMillis, so no chronometer is shown.
                timeout *= 1000;
            } catch (NumberFormatException e) {
                // An unparseable countdown leaves the timeout at -1
            }
        }
        // timeout stays -1 when the countdown is missing or not a number, and the overload treats
        // that as "no timer".
        issueAlertNotification(username, slug, alertTitle, alertBody, alertType, timeout);
    }

    private boolean issueAlertNotification(String username, String slug, String alertTitle, String alertBody, String alertType, long timeout) {
        String notificationTitle = alertTitle;
        String notificationText = alertBody;
        String category = Notification.CATEGORY_REMINDER;

        String key = username + "/" + slug;
        String channelId;
        int priority;
        // The literal is the receiver of equals(), so a null alertType falls through to the final
        // branch and nothing is posted.
        if (KEY_GCM_ALERT_TYPE_ZENO.equals(alertType)) {
            channelId = Belvolix.getAppContext().getString(R.string.emergency_alert_notification_channel_id);
            priority = NotificationCompat.PRIORITY_HIGH;
        } else if (KEY_GCM_ALERT_TYPE_REMINDER.equals(alertType)) {
            channelId = Belvolix.getAppContext().getString(R.string.lead_day_notification_channel_id);
            priority = NotificationCompat.PRIORITY_DEFAULT;
        } else {
            return false;
        }

        // The key is built from username and slug even when either is null, which yields keys such
        // as "null/goal1".
        int notificationId = getOrCreateNotificationID(key);
        // getOrCreateNotificationID stores a hash with its sign bit masked off when no id exists,
        // so its result is zero or more.
        if (notificationId < 0) {
            return false;
        }

        Intent intent = new Intent(Belvolix.getAppContext(), GoalDetailView.class);
        //If intent is used to open New GoalDetail Activity, it is possible to come back to previous instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The goal URI in the data field makes intents for different goals unequal under
        // Intent.filterEquals, even though their extras hold the same user and goal again.
        intent.setData(Uri.parse("belvolix://goal/" + username + '/' + slug));
        Bundle thisGoal = new Bundle();
        thisGoal.putString("user", username);
        thisGoal.putString("goal", slug);
        intent.putExtras(thisGoal);

        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above; FLAG_UPDATE_CURRENT
        // refreshes the extras of a matching existing PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(Belvolix.getAppContext(), 500, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.ticker_logo)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setPriority(priority)
                .setCategory(category)
                .setContentIntent(pendingIntent);

        // If the alert's a timer, set a chronometer
        if (timeout > 0 && System.currentTimeMillis() < timeout) {
            // setTimeoutAfter and setChronometerCountDown take effect from API 24. Older devices
            // get the same notification with no countdown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setUsesChronometer(true)
                        .setTimeoutAfter(timeout - System.currentTimeMillis())
                        .setWhen(timeout)
                        .setChronometerCountDown(true)
                        .setShowWhen(true)
                ;
            }
        }

        return issueNotification(notificationId, builder.build());
    }

    private int getOrCreateNotificationID(String username, String slug) {
        String key = username + "/" + slug;
        return getOrCreateNotificationID(key);
    }
    /**
     * The first time a key is seen, its id is derived and stored, so later alerts for the same key
     * reuse it. For example, a key whose hashCode is -5 gets id -5 & 0x7FFFFFFF = 2147483643.
     */
    private int getOrCreateNotificationID(String key) {
        int id = getNotificationID(key);

        if (id < 0) {
            // Two different keys can hash to the same value, and their notifications would then
            // replace each other.
            id = (key.hashCode() & 0x7FFFFFFF);
            setNotificationId(key, id);
        }

        return id;
    }

    private void setNotificationId(String key, int notificationId) {
        Context context = getApplicationContext();
        SharedPreferences alertPreferences = context.getSharedPreferences(ALERT_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = alertPreferences.edit();
        // Writing under the same key replaces any earlier id for that user and goal.
        editor.putInt(key, notificationId);
        editor.apply();
    }

    private void setNotificationId(String username, String slug, int notificationId) {
        String key = username + "/" + slug;
        setNotificationId(key, notificationId);
    }

    /**
     * Called if the FCM server deleted pending messages that were not delivered within
     * the expected time.
     */

    @Override
    public void onDeletedMessages() {

        // Only a timestamp and a log message are recorded when Firebase drops pending messages; no
        // resync is started here.
        Map<String, String> diagnostics = new HashMap<>();
        diagnostics.put("PUSH_DETAILS_LAST_DELETED_MESSAGES_TIMESTAMP", Utilities.nowString());
        logPushDetailsDiagnostics(null, diagnostics, "onDeletedMessages: Informed that messages were deleted by Firebase!");
    }
}
