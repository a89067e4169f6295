/*
 * Plain data holder pairing a username and goal slug with a token, timestamp and app identity.
 */
package com.belvolix.belvolix.util;

public class Authorization {
    public long mId;
    public String mUsername;
    public String mGoalSlug;
    public String mToken;
    public long mTimestamp;
    public String mAppName;
    public String mPackageName;
}
