package com.belvolix.belvolix.util;

import android.app.NotificationChannel;

import com.belvolix.belvolix.fcm.BelvolixFcmListenerService;

import java.util.concurrent.Executor;

/**
 * Wrappers for calls to APIs that are not available on all supported API levels
 */
public final class ApiModelHelper {

    /**
     * NotificationChannel needs API 26, so callers must check the SDK level first.
     */
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int notificationImportance) {
        return new NotificationChannel(id, name, notificationImportance);
    }

    public static void noop() {
    }

    /**
     * Context.getMainExecutor needs API 28. Callers must guard the call.
     */
    public static Executor getMainExecutor(BelvolixFcmListenerService belvolixFCMListenerService){
        return belvolixFCMListenerService.getMainExecutor();
    }
}
