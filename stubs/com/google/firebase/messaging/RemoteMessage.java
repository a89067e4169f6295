// Stand-in for Firebase Cloud Messaging's message: its data and its delivered and original priority.
package com.google.firebase.messaging;

import java.util.Map;

/**
 * Built straight from a data map and two priorities, unlike FCM's message, which is built from a
 * Bundle.
 */
public class RemoteMessage {
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    private final Map<String, String> mData;
    private final int mPriority;
    private final int mOriginalPriority;

    public RemoteMessage(Map<String, String> data, int priority, int originalPriority) {
        mData = data;
        mPriority = priority;
        mOriginalPriority = originalPriority;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public int getPriority() {
        return mPriority;
    }

    public int getOriginalPriority() {
        return mOriginalPriority;
    }
}
