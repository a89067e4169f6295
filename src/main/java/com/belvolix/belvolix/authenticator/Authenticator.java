package com.belvolix.belvolix.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.client.BelvolixAPI;

/**
 * This class is an implementation of AbstractAccountAuthenticator for
 * authenticating accounts of the com.belvolix.belvolix type.
 */
public class Authenticator extends AbstractAccountAuthenticator {
    // Authentication Service context
    private final Context mContext;
    private static final String TAG = "Authenticator";
    private static final boolean LOCAL_LOGV = false;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
        String authTokenType, String[] requiredFeatures, Bundle options) {
        // Returning KEY_INTENT leaves it to the caller to start AuthenticatorActivity. The
        // activity answers later through the response passed in the extras.
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra("authtokenType", authTokenType);
        intent.putExtra("signup", options.getBoolean("signup"));
        intent.putExtra("confirmCredentials", false);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle confirmCredentials(
            AccountAuthenticatorResponse response, Account account, Bundle options) {
        String 
			username, 
			email, 
			password;
        // The account stores its sign-in provider under "prov" and its email under "email"; both
        // are read back as user data.
        AccountManager manager = AccountManager.get(Belvolix.getAppContext());
        String provider = manager.getUserData(account, "prov");
        username = account.name;
        email = manager.getUserData(account, "email");
        // When the caller supplies a password, it is checked online without any UI and only a
        // true/false result is returned.
        if(options != null && options.containsKey(AccountManager.KEY_PASSWORD)) {
			password = options.getString(AccountManager.KEY_PASSWORD);
			// A null token counts as not verified. For any provider other than "belvolix", no
			// request is made, so the result is always false.
			final boolean verified = onlineConfirmPassword(provider, username, email, password) != null;
			final Bundle result = new Bundle();
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, verified);
			return result;
        }
        
        // Launch AuthenticatorActivity to confirm credentials
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("signup", false);
        intent.putExtra("confirmCredentials", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle getAuthToken(
            AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {

        String 
	        username, 
	        email, 
	        password;
        
        AccountManager am = AccountManager.get(Belvolix.getAppContext());
        // The provider decides whether a network check happens at all; see onlineConfirmPassword.
        String provider = am.getUserData(account, "prov");
        username = account.name;
    	email = am.getUserData(account, "email");
        
        // If the caller requested an authToken type we don't support, then
        // return an error
        if (!authTokenType.equals("com.belvolix.belvolix")) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        // Extract the password from the AccountManager, confirm it online and deliver the token.
        password = am.getPassword(account);
        // A null token falls through to the re-entry UI below rather than returning an error
        // bundle.
        String token = onlineConfirmPassword(provider, username, email, password);
        if (token != null) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.belvolix.belvolix");
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
            return result;
        }

        // If we get here, then we couldn't confirm the user's password -- let them
        // re-enter it in the UI.
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra("authtokenType", authTokenType);
        intent.putExtra("username", username);
        intent.putExtra("signup", false);
        intent.putExtra("confirmCredentials", false);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // null means we don't support multiple authToken types
        if (authTokenType.equals("com.belvolix.belvolix"))
            return "Belvolix";
        else return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // This call is used to query whether the Authenticator supports specific features. We don't expect to get called, so we always return false (no).
        final Bundle result = new Bundle();
        // This is the same answer for every account and feature list.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // Launch AuthenticatorActivity to have the user update their credentials.
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra("authtokenType", authTokenType);
        intent.putExtra("username", account.name);
        intent.putExtra("signup", false);
        intent.putExtra("confirmCredentials", false);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * Validates a username/password.
     * @param provider The sign-in provider.
     * @param username The user's name.
     * @param email The user's email.
     * @param password The user's password.
     * @return the access token, or null if the credentials could not be confirmed
     */
    private String onlineConfirmPassword(String provider, String username, String email, String password) {
        // Handler and context are null, so no UI callback is posted and only the token is
        // returned. Signup is false, so a sign-in request is made, but only for the "belvolix"
        // provider. Any other provider always gets null.
        return BelvolixAPI.authenticate(provider, username, null, email, password, null, null, null, false);
    }
}
