// Stand-in for Google sign-in's client: no Google account is ever signed in here, so signing
// out and revoking have nothing to do.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInClient {
    public void signOut() {
    }

    public void revokeAccess() {
    }
}
