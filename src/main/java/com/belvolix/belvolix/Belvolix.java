/*
 * Holds the app-wide constants (intent actions and extras, preference keys, message codes,
 * analytics names) and runs process start-up. onCreate stores the application as a static context,
 * logs the package version, initialises GlobalData with that context, then reads the tracking
 * preference. Only when that preference is true does it set the static analytics flag, turn on
 * Crashlytics and Analytics collection, and attach custom keys. Every static reporting helper
 * checks that flag first, so until the user opts in they do nothing. getAppContext hands the
 * stored context to code that has none, and each instance exposes a four-thread pool and a
 * main-looper Handler.
 */
package com.belvolix.belvolix;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.os.HandlerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Android creates one instance of the application class per process and calls its onCreate before
 * any activity, service or receiver runs, which is what lets the static context below be read from
 * those components.
 */
public class Belvolix extends Application {
    private static final String TAG = "Belvolix";

    /**
     * These are static final booleans, so any branch on them is resolved at compile time; flipping
     * one needs a rebuild and cannot be changed at runtime.
     */
    public static final boolean NEW_CHANGES = true;
    public static final boolean DEBUG = false;
    public static final boolean VERBOSE = true;
    private static final boolean LOCAL_LOGV = false;
    public static final boolean LOCAL_SERVER = false;
    public static final boolean DISABLE_DEBUG = true;
    public static final boolean RELEASE_MENU = true;
    public static final boolean FREEFULL = false;
    public static final boolean SIGNUPINAPP = false;
    public static final int GRAPH_UPDATE_DELAY = 8;
    public static final int NEWGOAL_UPDATE_DELAY = 8;
    public static final int MAX_CACHED_DATAPOINTS = 500;
    public static final int MAX_LASTDATA_LINES = 8;
    /**
     * Action strings carry the package name as a prefix, the usual Android convention for keeping
     * custom actions distinct from those of other apps.
     */
    public static final String ACTION_API_EDITPOINT = "com.belvolix.belvolix.EDITPOINT";
    public static final String ACTION_API_AUTHORIZE = "com.belvolix.belvolix.AUTHORIZE";
    public static final String ACTION_API_UNAUTHORIZE = "com.belvolix.belvolix.UNAUTHORIZE";
    public static final String ACTION_REQUEST_PIN_GOAL_WIDGET = "com.belvolix.belvolix.REQUEST_PIN_GOAL_WIDGET";

    /**
     * Extra names used with the API actions above; the string value, not the constant name, is
     * what sender and receiver must agree on, so editing a value breaks any side still using the
     * old one.
     */
    public static final String KEY_API_PACKAGENAME = "pkgname";
    public static final String KEY_API_ERRORMSG = "error";
    public static final String KEY_API_ERRORCODE = "errorcode";
    public static final String KEY_API_GOALSLUG = "slug";
    public static final String KEY_API_COMMENT = "comment";
    public static final String KEY_API_VALUE = "value";
    public static final String KEY_API_TIMESTAMP = "timestamp";
    public static final String KEY_API_TOKEN = "token";
    public static final String KEY_API_USERNAME = "username";
    public static final String KEY_API_REQUESTID = "req_id";
    public static final String KEY_API_APPLICATIONNAME = "appname";
    public static final String KEY_API_POINTID = "id";
    public static final String KEY_API_TASKER_ACTION = "taskeract";

    /**
     * Account type and auth token type both reuse the package name string.
     */
    public static final String ACCOUNT_TYPE = "com.belvolix.belvolix";
    public static final String PROVIDER_FANCY_GOOGLE = "google_token";
    public static final String PROVIDER_GOOGLE = "google_oauth2";
    public static final String PROVIDER_BELVOLIX = "belvolix";
    public static final String BEEDROID_PROTOCOL_VERSION = "20131030";
    public static final String AUTHTOKEN_BELVOLIX = "com.belvolix.belvolix";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PROGRESS = "prog";
    public static final String KEY_REASONDEBUG = "reason";
    public static final String KEY_WIDGETSOURCE = "widgetsource";
    public static final String KEY_GOALEPHEM = "ephem";
    public static final String KEY_USERNAME = "user";
    public static final String KEY_REGISTRATION_ID = "registration_id";

    /**
     * Short key strings; as with the API keys, only the string value is matched, so renaming a
     * constant is harmless while editing its string is not.
     */
    public static final String KEY_GOALTITLE = "gttl";
    public static final String KEY_GOALSLUG = "gurl";
    public static final String KEY_URL = "url";
    public static final String KEY_CURVAL = "crvl";
    public static final String KEY_GOALTYPE = "gtyp";
    public static final String KEY_GOALRATE = "glrt";
    public static final String KEY_GOALDATE = "gldt";
    public static final String KEY_GOALVALUE = "glvl";
    public static final String KEY_VALUE = "val";
    public static final String KEY_GOALMASK = "glms";
    public static final String KEY_ARCHIVED = "arch";
    public static final String KEY_GOALNAME = "goal";
    public static final String KEY_PROVIDER = "prov";

    /**
     * Request codes occupy 1–3 and response codes 100–104, so the two sets do not overlap and a
     * single integer says both which kind of message it is and which outcome it reports.
     */
    public static final int MSG_API_CREATEPOINT = 1;
    public static final int MSG_API_DELETEPOINT = 2;
    public static final int MSG_API_UPDATEPOINT = 3;
    public static final int MSG_API_RESPONSE_OK = 100;
    public static final int MSG_API_RESPONSE_UNAUTHORIZED = 101;
    public static final int MSG_API_RESPONSE_ERROR = 102;
    public static final int MSG_API_RESPONSE_BADVERSION = 103;
    public static final int MSG_API_RESPONSE_NOTFOUND = 104;

    public static final String KEY_TIMERNOTIF = "timer";

    public final static String KEY_TIMER_PLAYPAUSE = "playpause";

    // var keys
    public static final String TRACKING_PREF_KEY = "trackingPref";

    // push details etc
    public static final String PUSH_DETAILS_PREFS = "PushDetails";
    /**
     * Keys inside the PushDetails preferences; each key's string equals its constant name, so
     * stored entries read the same as the code that writes them.
     */
    public static final String PUSH_DETAILS_LAST_REMINDER_MESSAGE_TIMESTAMP = "PUSH_DETAILS_LAST_REMINDER_MESSAGE_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_NOW_SAFE_MESSAGE_TIMESTAMP = "PUSH_DETAILS_LAST_NOW_SAFE_MESSAGE_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_SYNC_MESSAGE_TIMESTAMP = "PUSH_DETAILS_LAST_SYNC_MESSAGE_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_GOAL_DELETED_MESSAGE_TIMESTAMP = "PUSH_DETAILS_LAST_GOAL_DELETED_MESSAGE_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_MESSAGE_TIMESTAMP = "PUSH_DETAILS_LAST_MESSAGE_TIMESTAMP";

    public static final String PUSH_DETAILS_LAST_HIGH_PRIORITY_DELIVERED_TIMESTAMP = "PUSH_DETAILS_LAST_HIGH_PRIORITY_DELIVERED_TIMESTAMP";

    public static final String PUSH_DETAILS_LAST_UNKNOWN_MESSAGE_TIMESTAMP = "PUSH_DETAILS_LAST_UNKNOWN_MESSAGE_TIMESTAMP";

    public static final String PUSH_DETAILS_LAST_FCM_TOKEN_FETCH_TIMESTAMP = "PUSH_DETAILS_LAST_FCM_TOKEN_FETCH_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_FCM_TOKEN_FETCH_ERROR_TIMESTAMP = "PUSH_DETAILS_LAST_FCM_TOKEN_FETCH_ERROR_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_FCM_TOKEN_UPLOAD_SUCCESS_TIMESTAMP = "PUSH_DETAILS_LAST_FCM_TOKEN_UPLOAD_SUCCESS_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_FCM_TOKEN_UPLOAD_ERROR_TIMESTAMP = "PUSH_DETAILS_LAST_FCM_TOKEN_UPLOAD_ERROR_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_NEW_TOKEN = "PUSH_DETAILS_LAST_NEW_TOKEN";
    public static final String PUSH_DETAILS_LAST_NEW_TOKEN_TIMESTAMP = "PUSH_DETAILS_LAST_NEW_TOKEN_TIMESTAMP";

    public static final String PUSH_DETAILS_LAST_DELETED_MESSAGES_TIMESTAMP = "PUSH_DETAILS_LAST_DELETED_MESSAGES_TIMESTAMP";
    /**
     * Unlike most push-detail keys, this one and the next, plus the last-new-token and
     * unknown-account username keys, have no row in the defaults table below.
     */
    public static final String PUSH_DETAILS_LAST_DEPRIORITIZED_LEVELS = "PUSH_DETAILS_LAST_DEPRIORITIZED_LEVELS";
    public static final String PUSH_DETAILS_LAST_DEPRIORITIZED_USER = "PUSH_DETAILS_LAST_DEPRIORITIZED_USER";
    public static final String PUSH_DETAILS_LAST_DEPRIORITIZED_TIMESTAMP = "PUSH_DETAILS_LAST_DEPRIORITIZED_TIMESTAMP";

    public static final String PUSH_DETAILS_LAST_PUSH_FOR_UNKNOWN_ACCOUNT_TIMESTAMP = "PUSH_DETAILS_LAST_PUSH_FOR_UNKNOWN_ACCOUNT_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_PUSH_FOR_UNKNOWN_ACCOUNT_USERNAME = "PUSH_DETAILS_LAST_PUSH_FOR_UNKNOWN_ACCOUNT_USERNAME";
    
    // warnings
    public static final String PUSH_DETAILS_LAST_NOTIFICATIONS_NOT_ENABLED_TIMESTAMP = "PUSH_DETAILS_LAST_NOTIFICATIONS_NOT_ENABLED_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_NOTIFICATIONS_DEVICE_IDLE_MODE_TIMESTAMP = "PUSH_DETAILS_LAST_NOTIFICATIONS_DEVICE_IDLE_MODE_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_NOTIFICATIONS_POWER_SAVE_MODE_TIMESTAMP = "PUSH_DETAILS_LAST_NOTIFICATIONS_POWER_SAVE_MODE_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_NOTIFICATIONS_LIGHT_DEVICE_IDLE_MODE_TIMESTAMP = "PUSH_DETAILS_LAST_NOTIFICATIONS_LIGHT_DEVICE_IDLE_MODE_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_NOTIFICATIONS_BATTERY_OPTIMIZATION_DISABLED_TIMESTAMP = "PUSH_DETAILS_LAST_NOTIFICATIONS_BATTERY_OPTIMIZATION_DISABLED_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_NOTIFICATIONS_BATTERY_OPTIMIZATION_ENABLED_TIMESTAMP = "PUSH_DETAILS_LAST_NOTIFICATIONS_BATTERY_OPTIMIZATION_ENABLED_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_TIMESTAMP = "PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_RESTRICTED_TIMESTAMP = "PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_RESTRICTED_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_RARE_TIMESTAMP = "PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_RARE_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_FREQUENT_TIMESTAMP = "PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_FREQUENT_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_WORKING_SET_TIMESTAMP = "PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_WORKING_SET_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_ACTIVE_TIMESTAMP = "PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_ACTIVE_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_UNKNOWN_TIMESTAMP = "PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_UNKNOWN_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_CHECK_TIMESTAMP = "PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_CHECK_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_DISABLED_TIMESTAMP = "PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_DISABLED_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_ERROR_TIMESTAMP = "PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_ERROR_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_FEATURE_NOT_AVAILABLE_TIMESTAMP = "PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_FEATURE_NOT_AVAILABLE_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_API_30_BACKPORT_TIMESTAMP = "PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_API_30_BACKPORT_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_API_30_TIMESTAMP = "PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_API_30_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_API_31_TIMESTAMP = "PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_API_31_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_UNKNOWN_STATUS = "PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_UNKNOWN_STATUS";
    public static final String PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_UNKNOWN_STATUS_TIMESTAMP = "PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_UNKNOWN_STATUS_TIMESTAMP";
    public static final String PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_EXCEPTION_TIMESTAMP = "PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_EXCEPTION_TIMESTAMP";

    /**
     * Pairs of {key, default}: index 0 is a push-detail key and index 1 is the text shown before
     * anything was recorded, here always "never". Only the keys listed here get that default.
     */
    public static final String[][] PUSH_DETAILS_STRING_DEFAULTS = new String[][]{
        {PUSH_DETAILS_LAST_REMINDER_MESSAGE_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_NOW_SAFE_MESSAGE_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_SYNC_MESSAGE_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_GOAL_DELETED_MESSAGE_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_UNKNOWN_MESSAGE_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_HIGH_PRIORITY_DELIVERED_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_MESSAGE_TIMESTAMP, "never"},

            {PUSH_DETAILS_LAST_NEW_TOKEN_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_FCM_TOKEN_FETCH_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_FCM_TOKEN_FETCH_ERROR_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_FCM_TOKEN_UPLOAD_SUCCESS_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_FCM_TOKEN_UPLOAD_ERROR_TIMESTAMP, "never"},

            {PUSH_DETAILS_LAST_NOTIFICATIONS_NOT_ENABLED_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_DELETED_MESSAGES_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_DEPRIORITIZED_TIMESTAMP, "never"},

            {PUSH_DETAILS_LAST_PUSH_FOR_UNKNOWN_ACCOUNT_TIMESTAMP, "never"},

            {PUSH_DETAILS_LAST_NOTIFICATIONS_DEVICE_IDLE_MODE_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_NOTIFICATIONS_POWER_SAVE_MODE_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_NOTIFICATIONS_LIGHT_DEVICE_IDLE_MODE_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_NOTIFICATIONS_BATTERY_OPTIMIZATION_DISABLED_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_NOTIFICATIONS_BATTERY_OPTIMIZATION_ENABLED_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_RESTRICTED_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_RARE_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_FREQUENT_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_WORKING_SET_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_ACTIVE_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_NOTIFICATIONS_APP_STANDBY_BUCKET_UNKNOWN_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_CHECK_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_DISABLED_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_ERROR_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_FEATURE_NOT_AVAILABLE_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_API_30_BACKPORT_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_API_30_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_API_31_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_UNKNOWN_STATUS_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_EXCEPTION_TIMESTAMP, "never"},
            {PUSH_DETAILS_LAST_UNUSED_APP_RESTRICTIONS_EXCEPTION_TIMESTAMP, "never"},
    };

    // sync details etc
    public static final String SYNC_DETAILS_LAST_PERIODIC_SYNC_DOWORK_TIMESTAMP = "SYNC_DETAILS_LAST_PERIODIC_SYNC_DOWORK_TIMESTAMP";
    /**
     * Keys recording when the periodic and one-off sync work last ran, succeeded or failed; like
     * the push keys, each string equals its constant name.
     */
    public static final String SYNC_DETAILS_LAST_PERIODIC_SYNC_DOWORK_ONLY_SUCCESS_TIMESTAMP = "SYNC_DETAILS_LAST_PERIODIC_SYNC_DOWORK_ONLY_SUCCESS_TIMESTAMP";
    public static final String SYNC_DETAILS_LAST_PERIODIC_SYNC_DOWORK_FAILURE_TIMESTAMP = "SYNC_DETAILS_LAST_PERIODIC_SYNC_DOWORK_FAILURE_TIMESTAMP";
    public static final String SYNC_DETAILS_LAST_DOWORK_NO_USERNAME_FAILURE_TIMESTAMP = "SYNC_DETAILS_LAST_DOWORK_NO_USERNAME_FAILURE_TIMESTAMP";
    public static final String SYNC_DETAILS_LAST_DOWORK_TIMESTAMP = "SYNC_DETAILS_LAST_DOWORK_TIMESTAMP";

    /**
     * Name of the preferences file the sync-detail keys above and below belong to, kept separate
     * from PushDetails.
     */
    public static final String SYNC_DETAILS_PREFS = "SyncDetails";
    public static final String SYNC_DETAILS_LAST_SYNC_DOWORK_AUTH_FAILURE_TIMESTAMP = "SYNC_DETAILS_LAST_SYNC_DOWORK_AUTH_FAILURE_TIMESTAMP";
    public static final String SYNC_DETAILS_LAST_SYNC_DOWORK_FAILURE_TIMESTAMP = "SYNC_DETAILS_LAST_SYNC_DOWORK_FAILURE_TIMESTAMP";
    public static final String SYNC_DETAILS_LAST_SYNC_DOWORK_SUCCESS_TIMESTAMP = "SYNC_DETAILS_LAST_SYNC_DOWORK_SUCCESS_TIMESTAMP";

    // app package name
    public static final String APP_PNAME = "com.belvolix.belvolix";

    // alarm request codes
    public static final int ALARM_GOALUPDATE = 192840;
    /**
     * Derived from the goal-update code so the two alarm request codes stay distinct; moving the
     * base value moves this one with it, keeping the gap of 2.
     */
    public static final int ALARM_WIDGETUPDATE = ALARM_GOALUPDATE + 2;

    // GA event constants
    public static final String GA_CAT_UI_ACTION = "ui_action";
    /**
     * Category strings; reportEvent stores the chosen one under the "category" parameter of the
     * logged event.
     */
    public static final String GA_CAT_SYSTEM_ACTION = "system_action";
    public static final String GA_CAT_USER_ACTION = "user_action";

    // GA user actions
    public static final String GA_ACT_ADD_USER = "add_user";
    /**
     * Action strings become the Firebase event name itself when passed as the action argument of
     * reportEvent.
     */
    public static final String GA_ACT_SIGNUP_GOOGLE = "signup_google";
    public static final String GA_ACT_SIGNUP_BELVOLIX = "signup_belvolix";
    public static final String GA_ACT_SIGNIN_GOOGLE = "signin_google";
    public static final String GA_ACT_SIGNIN_BELVOLIX = "signin_belvolix";
    public static final String GA_ACT_SIGNOUT = "signout";
    public static final String GA_ACT_GOAL_INFO = "goal_info";
    public static final String GA_ACT_ADJUST_GOAL = "adjust_goal";
    public static final String GA_ACT_REFRESH_GOAL = "refresh_goal";
    public static final String GA_ACT_CHANGELOG = "changelog";
    public static final String GA_ACT_ABOUT = "about";
    public static final String GA_ACT_POINT_ADD = "point_add";
    public static final String GA_ACT_POINT_UPDATE = "point_update";
    public static final String GA_ACT_POINT_DELETE = "point_delete";
    public static final String GA_ACT_SYNC_PUSH_GOAL = "sync_push_goal";
    public static final String GA_ACT_SYNC_PUSH_USER = "sync_push_user";
    public static final String GA_ACT_SYNC_MANUAL_USER = "sync_manual_user";
    public static final String GA_ACT_SYNC_MANUAL_GOAL = "sync_manual_goal";
    public static final String GA_ACT_SYNC_PERIODIC = "sync_periodic";
    public static final String GA_ACT_SYNC_FORCE_MISMATCH = "sync_force_mismatch";
    public static final String GA_ACT_SYNC_FORCE_NULL = "sync_force_null";
    public static final String GA_ACT_SYNC_FORCE_REQ = "sync_force_req";
    public static final String GA_ACT_SYNC_FORCE_BADDB = "sync_force_baddb";
    public static final String GA_ACT_SYNC_WORKER_WAS_STOPPED = "sync_was_stopped";

    public static final String GA_ACT_TASKER_START = "tasker_start";
    public static final String GA_ACT_TASKER_STOP = "tasker_stop";
    public static final String GA_ACT_TASKER_SUBMITVAL = "tasker_submitval";

    // GA screens
    public static final String GA_SCREEN_ROAD_DIAL = "Road Dial";
    /**
     * Human-readable screen names, kept together with the other analytics strings.
     */
    public static final String GA_SCREEN_GOAL_GALLERY = "Goal Gallery";
    public static final String GA_SCREEN_GOAL_SETTINGS = "Goal Settings";
    public static final String GA_SCREEN_AUTODATA_ENTRY = "Autodata Entry";
    public static final String GA_SCREEN_DATA_LIST = "Data List";
    public static final String GA_SCREEN_SEARCH_GOALS = "Search Goals";
    public static final String GA_SCREEN_PREFERENCES = "Preferences";
    public static final String GA_SCREEN_ZENO_CONFIG = "Zeno Configuration";
    public static final String GA_SCREEN_TASKER_EDIT = "Edit Tasker Action";
    public static final String GA_SCREEN_API_AUTHORIZE = "Authorize API";
    public static final String GA_SCREEN_DIRECT_ENTRY = "Direct Entry";
    public static final String GA_SCREEN_TALLY_ENTRY = "Tally Entry";
    public static final String GA_SCREEN_TIMER_ENTRY = "Timer Entry";

    // Broadcast constants
    public static final String GOAL_UPDATE_EVENT = "com.belvolix.belvolix.goal_update";
    /**
     * Action strings for in-app broadcasts about goals, prefixed with the package name like the
     * API actions.
     */
    public static final String GOAL_SYNCED_EVENT = "com.belvolix.belvolix.goal_synced";

    // SQL stuff
    public static final int DATABASE_VERSION = 2;
    /**
     * Database schema version alongside the key name that goes with it.
     */
    public static final String DATABASE_VERSION_KEY = "dbver";

    // Keys for Crashlytics custom values
    private static final String RELEASE_KEY = "is_release";
    /**
     * Custom keys attached to Crashlytics reports by updateCrashlyticsVariables, so reports can be
     * filtered by release flag and battery-optimisation state.
     */
    private static final String BATTERY_OPTIMIZATION_KEY = "battery_optimizations";
    
    // set from the tracking preference; gates analytics and Crashlytics reporting
    private static boolean analyticsEnabled = false;
    
    // analytics
    private FirebaseAnalytics mFirebaseAnalytics;
    
    // application context
    private static Context sContext;
    
    // background thread pool
    public ExecutorService executorService = Executors.newFixedThreadPool(4);
    /**
     * Created with createAsync, so messages posted through it are asynchronous and are not held
     * back by sync barriers on the main looper, unlike those from a plain Handler.
     */
    Handler mainThreadHandler = HandlerCompat.createAsync(Looper.getMainLooper());

    /**
     * Static, so it cannot use the instance's mFirebaseAnalytics; it looks up FirebaseAnalytics
     * through getAppContext on each call, which needs onCreate to have stored the context first.
     */
    public static void reportAnalyticsEvent(String event, Bundle bundle) {
        if (isAnalyticsEnabled()) {
            // Reached only after the user opted in and onCreate set the flag; before that every
            // event is silently dropped rather than queued.
            FirebaseAnalytics.getInstance(getAppContext()).logEvent(event, bundle);
        }
    }

    /**
     * Packs one numeric parameter named by the label plus the category, then logs under the action
     * name. Example: reportEvent("ui_action", "point_add", "count", 3) logs event "point_add" with
     * {count: 3, category: "ui_action"}.
     */
    public static void reportEvent(String category, String action, String label, long value) {
        Bundle bundle = new Bundle();
        // With a null or empty label no numeric parameter is added, so value is ignored and only
        // the category is sent.
        if (label != null && label.length() > 0) {
            bundle.putLong(label, value);
        }
        bundle.putString("category", category);
        reportAnalyticsEvent(action, bundle);
    }

    /**
     * Only turns collection on in the Firebase SDKs; it does not set the static flag, so callers
     * must set that flag as well or the static helpers keep skipping their reports, which is why
     * onCreate sets it before calling here.
     */
    public void enableAnalytics() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // Keeps the instance for this object, while the static helpers fetch their own through
        // getAppContext.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    /**
     * Reflects the flag set in onCreate; nothing in this class sets it back to false once set.
     */
    public static boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }
    
    /**
     * Returns true when the system still applies battery optimisations to this app, i.e. the
     * package is not on the ignore list; below API 23 the check does not exist and the answer is
     * false.
     */
    private boolean hasBatteryOptimizations() {
        // isIgnoringBatteryOptimizations must not be called below API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pmw = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Negated because the platform call answers the opposite question, whether the app is
            // exempt.
            return !pmw.isIgnoringBatteryOptimizations(
                    getApplicationContext().getPackageName());
        } else return false;
    }

    /**
     * No-op until the flag is set, so it must run after the flag is set; onCreate calls it right
     * after enabling collection.
     */
    public void updateCrashlyticsVariables() {
        if (isAnalyticsEnabled()) {
            // Stores the compile-time RELEASE_MENU flag as the release marker, so every report
            // carries the build's value.
            FirebaseCrashlytics.getInstance().setCustomKey(RELEASE_KEY, RELEASE_MENU);
            // Reads the battery state at call time; later changes by the user are not reflected
            // until this is called again.
            FirebaseCrashlytics.getInstance().setCustomKey(BATTERY_OPTIMIZATION_KEY, hasBatteryOptimizations());
        }
    }

    /**
     * Records the exception as non-fatal only with opt-in; otherwise it is dropped, so any local
     * logging must be done by the caller.
     */
    public static void logNonFatalException (Exception e) {
        if (isAnalyticsEnabled()) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Adds a line to the Crashlytics log that accompanies later reports; dropped without opt-in.
     */
    public static void logMessageToCrashlytics (String message) {
        if (isAnalyticsEnabled()) {
            FirebaseCrashlytics.getInstance().log(message);
        }
    }

    @Override
    public void onCreate() {
        // Must run first so the framework's Application setup completes before this method uses
        // the context.
        super.onCreate();

        // get app context for static access
        sContext = this;

        // log version on start
        String packageName = getPackageName();
        String versionName;
        try {
            // Asking for our own package normally succeeds; the catch covers the checked exception
            // the API declares.
            versionName = sContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            android.util.Log.w(TAG, "getPackageInfo() failed! Msg:" + e.getMessage());
            // At this point the analytics flag still holds its initial false, since the preference
            // is read further down, so this report stays local and only the warning above is
            // logged.
            logNonFatalException(e);
            // Placeholder so the start-up log line below is still written when the version cannot
            // be read.
            versionName = "???";
        }
        android.util.Log.v(TAG, "Starting Belvolix. Package=" + packageName + ", Version=" + versionName);

        // Runs after sContext is set and before the tracking preference is read, so GlobalData
        // starts up whether or not analytics is enabled.
        GlobalData.getInstance().init(sContext);

        // checks app prefs (SharedPreferences) to see if user has enabled analytics
        boolean analyticsEnabled = PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(TRACKING_PREF_KEY, false);

        // The local variable read from preferences shadows the static field of the same name; the
        // field only changes through the qualified assignment below, and a missing preference
        // counts as false.
        if (analyticsEnabled) {
            // Set before enableAnalytics and updateCrashlyticsVariables because the latter checks
            // the flag and would skip the custom keys if it were still false.
            Belvolix.analyticsEnabled = true;
            enableAnalytics();
            updateCrashlyticsVariables();
        }

        // Reports the preference value as read, which is also what decided whether collection was
        // turned on above.
        String disabledOrEnabled = analyticsEnabled ? "enabled" : "disabled";
        android.util.Log.v(TAG, "Current Crashlytics status: " + disabledOrEnabled);

    }

    /**
     * Returns null with an error log, instead of throwing, when asked before onCreate stored the
     * context, so callers that run that early must handle a null result.
     */
    public static Context getAppContext() {
        if (sContext == null) {
            android.util.Log.e ("Belvolix", "Static context appears to be null");
        }
        return sContext;
    }
}
