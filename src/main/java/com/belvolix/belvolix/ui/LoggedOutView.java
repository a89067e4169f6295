package com.belvolix.belvolix.ui;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.R;

public class LoggedOutView extends AppCompatActivity
{

    private static final boolean LOCAL_LOGV = false;
    private static final String TAG = "LoggedOutView";

    private AccountManager mAccountManager;
    ActionBar mAction;

    private BroadcastReceiver accountsReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent) {
            switchToLoggedInViews();
        }
    };

    boolean mResumed = false;

    private void switchToLoggedInViews() {
        startActivity(new Intent(this, GoalListView.class));
        // Finishing removes this screen from the back stack, so Back does not return to the
        // signed-out screen.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loggedout_view);

        mAction = getSupportActionBar();
        mAction.setHomeButtonEnabled(true);
        mAction.setDisplayHomeAsUpEnabled(true);

        // Already logged in: go straight to the logged-in views
        mAccountManager = AccountManager.get(getApplicationContext());
        // Any existing account of this type counts as signed in. This early return also skips the
        // upgrade dialog below.
        if (mAccountManager.getAccountsByType("com.belvolix.belvolix").length > 0) {
            switchToLoggedInViews();
            return;
        }

        // add the buttons and their listeners
        Button b = findViewById(R.id.glv_signin);
        b.setOnClickListener(view -> {
            Bundle response = new Bundle();
            // Passing the activity lets the account manager start the sign-in screen itself.
            // Success is detected through the accounts-changed broadcast registered in onStart, or
            // by onStart's account check when this screen was stopped meanwhile, not through a
            // callback here.
            mAccountManager.addAccount("com.belvolix.belvolix",
                    "com.belvolix.belvolix", null, response,
                    LoggedOutView.this, null, null);
        });

        b = findViewById(R.id.glv_signup);
        b.setOnClickListener(view -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://www.belvolix.com/signup"));
            startActivity(i);
        });

        // If we just upgraded the app then it's worth buzzing the user that they will want to
        // reconfigure their widget
        DataStore.getInstance();
        if (DataStore.getUpgradeStatus()) {
            // TODO: detect that a widget exists for the current user and goal just upgraded :)
            new DialogQuery(null, this, getText(R.string.dbupgrade_title).toString(),
                    getText(R.string.dbupgrade_text).toString(), getText(R.string.dbupgrade_yes).toString(), null).show();
            // The flag is reset right after showing the dialog, so it appears only once per
            // upgrade.
            DataStore.resetUpgradeStatus();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Switch to the logged-in views as soon as an account gets added
        IntentFilter aci = new IntentFilter("android.accounts.LOGIN_ACCOUNTS_CHANGED");
        // The receiver is registered in onStart and removed in onStop, so the switch happens only
        // while this screen is visible; an account added while it was stopped is found here.
        ContextCompat.registerReceiver(this, accountsReceiver, aci, ContextCompat.RECEIVER_EXPORTED);
        if (mAccountManager.getAccountsByType("com.belvolix.belvolix").length > 0) {
            switchToLoggedInViews();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored here.
            unregisterReceiver(accountsReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver was not registered
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mResumed = true;
    }

    @Override
    public void onPause()
    {
        mResumed = false;
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onClick(View view) {
        // Dispatch is by view id. Clicks on ids not listed here do nothing, and the logo and
        // "more" open the same page.
        if (view.getId() == R.id.glv_feedback) {
            startActivity(new Intent(this, FeedbackView.class));
        } else if (view.getId() == R.id.glv_more || view.getId() == R.id.belvolix_logo) {
            String url = "https://www.belvolix.com/";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else if (view.getId() == R.id.glv_help) {
            String url = "https://www.belvolix.com/contact";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

}
