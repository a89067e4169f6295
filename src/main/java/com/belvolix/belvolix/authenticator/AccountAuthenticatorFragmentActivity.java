package com.belvolix.belvolix.authenticator;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Able to selectively set {@link AccountAuthenticatorResponse} and
 * {@link #setAccountAuthenticatorResult(Bundle)}.
 */
public class AccountAuthenticatorFragmentActivity extends AppCompatActivity {
    /**
     * Null when the activity was started without an authenticator response extra; finish() then
     * has nobody to reply to.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    private Bundle mResultBundle = null;

    /**
     * Set the result that is to be sent as the result of the request that caused this
     * Activity to be launched. If result is null or this method is never called then
     * the request will be canceled.
     * @param result this is returned as the result of the AbstractAccountAuthenticator request
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The response arrives as an intent extra, put there by the Authenticator methods that
        // return an intent.
        mAccountAuthenticatorResponse =
        		getIntent()
        		.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if (mAccountAuthenticatorResponse != null) {
            // Tells the requester that the request is still in progress while this UI is shown.
            mAccountAuthenticatorResponse.onRequestContinued();
        }
    }

    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {

            // A result that was never set, or was set to null, is reported as a cancel.
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so a second finish() does not reply to the same request again.
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }
}
