package com.belvolix.belvolix.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the Authenticator to Android when it binds for android.accounts.AccountAuthenticator.
 */
public class AuthenticationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Authenticator(this).getIBinder();
    }
}
