// Stand-in for Firebase Crashlytics, which can't run here: reports are written to the log only.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Collection starts off here, unlike Crashlytics, which collects by default, so nothing is logged
 * until enabled.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean mEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setCustomKey(String key, boolean value) {
        log(key + "=" + value);
    }

    public void recordException(Throwable e) {
        if (mEnabled) Log.w(TAG, "non-fatal", e);
    }

    public void log(String message) {
        if (mEnabled) Log.i(TAG, message);
    }
}
