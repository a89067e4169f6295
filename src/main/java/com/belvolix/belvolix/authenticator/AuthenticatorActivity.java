/*
 * Runs the sign-in screen that the account framework opens. onCreate reads the token type, the
 * preset username and the confirm flag from the intent, then fills in the username. The button
 * passes the typed credentials to BelvolixAPI.attemptSignin together with this activity's handler.
 * The reply comes back in onAuthenticationResult. On failure it shows one error message and leaves
 * the screen open for another try. On success it writes to AccountManager, hands a result bundle
 * to the base class and finishes. The password typed at click time is kept in mPassword so the
 * result handler can store it.
 */
package com.belvolix.belvolix.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.client.BelvolixAPI;
import com.belvolix.belvolix.client.NetworkUtilities;

/**
 * Sign-in screen started through the intents Authenticator returns. Signs in through BelvolixAPI
 * and, on success, stores the account with its password, user data and auth token.
 */
public class AuthenticatorActivity extends AccountAuthenticatorFragmentActivity {
    private AccountManager mAccountManager;
    /**
     * Key under which the new auth token is stored on success; null if the intent did not supply
     * it.
     */
    private String mAuthtokenType;
    private String mUsername;
    /**
     * When true, success only replaces the password of the existing account named mUsername and
     * reports a boolean result; no account is added.
     */
    private boolean mConfirmCredentials;
    /**
     * Captured when the button is pressed, so later edits to the field do not change what is
     * stored.
     */
    private String mPassword;
    private EditText mUsernameEdit;
    private EditText mPasswordEdit;
    private TextView mMessage;
    private Button mSigninButton;
    /**
     * Created with the activity, so it is tied to the main thread's looper and results posted to
     * it run on the UI thread.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authenticator_view);

        mAccountManager = AccountManager.get(this);
        final Intent intent = getIntent();
        mAuthtokenType = intent.getStringExtra("authtokenType");
        // Set when an existing account is confirmed or its token renewed
        mUsername = intent.getStringExtra("username");
        mConfirmCredentials = intent.getBooleanExtra("confirmCredentials", false);

        mUsernameEdit = findViewById(R.id.au_username);
        mPasswordEdit = findViewById(R.id.au_password);
        mMessage = findViewById(R.id.au_message);
        mSigninButton = findViewById(R.id.au_signin);
        mUsernameEdit.setText(mUsername);
        mSigninButton.setOnClickListener(view -> {
            mPassword = mPasswordEdit.getText().toString();
            mMessage.setText(null);
            // Stays disabled while a sign-in is pending so it cannot be started twice;
            // onAuthenticationResult enables it again for both success and failure.
            mSigninButton.setEnabled(false);
            // The result comes back through onAuthenticationResult on this activity's handler.
            BelvolixAPI.attemptSignin("belvolix", mUsernameEdit.getText().toString(), null, null,
                    mPassword, null, mHandler, AuthenticatorActivity.this);
        });
    }

    /**
     * Called by BelvolixAPI on the UI thread. errorFlags holds the NetworkUtilities.ERR_* flags
     * and is zero only when a token was obtained.
     */
    public void onAuthenticationResult(boolean ignored, String username, String email, String accessToken, String provider, int errorFlags) {
        mSigninButton.setEnabled(true);
        // The checks run in a fixed order, so when several flags are set the first match wins:
        // ERR_BADPASSWD together with ERR_NETWORK shows the bad-password message.
        if (errorFlags != 0) {
            int message;
            if ((errorFlags & NetworkUtilities.ERR_NOSUCHUSER) != 0) {
                message = R.string.au_err_nosuchuser;
            } else if ((errorFlags & NetworkUtilities.ERR_BADPASSWD) != 0) {
                message = R.string.au_err_badpassword;
            } else if ((errorFlags & NetworkUtilities.ERR_RATELIMIT) != 0) {
                message = R.string.au_err_ratelimit;
            } else if ((errorFlags & NetworkUtilities.ERR_NETWORK) != 0) {
                message = R.string.no_connection;
            } else {
                message = R.string.au_err_failed;
            }
            mMessage.setText(message);
            // Returning here leaves the activity open so the user can correct the input and retry.
            return;
        }

        final Bundle result = new Bundle();
        if (mConfirmCredentials) {
            // Uses the username from the intent, not the one the server returned.
            mAccountManager.setPassword(new Account(mUsername, Belvolix.ACCOUNT_TYPE), mPassword);
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        } else {
            final Account account = new Account(username, Belvolix.ACCOUNT_TYPE);
            // Authenticator.getAuthToken and confirmCredentials sign in again with this password.
            if (!mAccountManager.addAccountExplicitly(account, mPassword, null)) {
                mAccountManager.setPassword(account, mPassword);
            }
            mAccountManager.setUserData(account, "prov", provider);
            mAccountManager.setUserData(account, "email", email);
            mAccountManager.setAuthToken(account, mAuthtokenType, accessToken);
            result.putString(AccountManager.KEY_ACCOUNT_NAME, username);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, Belvolix.ACCOUNT_TYPE);
            result.putString(AccountManager.KEY_AUTHTOKEN, accessToken);
        }
        setAccountAuthenticatorResult(result);
        setResult(RESULT_OK);
        finish();
    }
}
