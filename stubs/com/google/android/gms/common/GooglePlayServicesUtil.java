// Stand-in for the Play services check: the stand-ins beside it stand for Play services, so it
// answers "available" and the app's own push path runs.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int status) {
        return false;
    }
}
