package com.belvolix.belvolix.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.UrgentWidget;

import java.util.ArrayList;

/**
 * Configuration screen for an urgent widget: picks the account whose goals the widget shows.
 */
public class UrgentWidgetConfigurationView extends AppCompatActivity {

    private static final boolean  LOCAL_LOGV    = false;
    private static final String   TAG           = UrgentWidgetConfigurationView.class.getSimpleName();

    private int    appWidgetId;
    private String mUsername;

    private ListView mAccountList                = (null);
    private ArrayAdapter<String>    mAccountAdapter;
    private Account[]               mAccounts; // possibly multiple accounts
    private ArrayList<String>       mAccountNames;

    /**
     * The widget is created before the result is returned, and the result must carry the same
     * widget id.
     */
    private void finishSelection() {
        UrgentWidget.createNewWidget(appWidgetId, mUsername);

        // Return the result back to the AppWidget framework
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_LEFT_ICON);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Get the top-level extras from the intent (the ID of the instance of
        // a specific widget we're configuring right now)
        appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // and initialize the result as canceled until an account is selected.
        Intent resultValue = new Intent();
        // Starts out CANCELED so that backing out, or finishing with no accounts, tells the widget
        // host to discard the widget.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED,
                resultValue);

        setContentView(R.layout.urgent_widget_config);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.drawable.belvolix_transparent);

        DataStore.getInstance();

        // Let's find out how many accounts we have on this device
        AccountManager accountManager = AccountManager.get(Belvolix.getAppContext());
        // Only accounts of this app's own type are offered.
        mAccounts = accountManager.getAccountsByType("com.belvolix.belvolix");
        mAccountNames = new ArrayList<String>(mAccounts.length);
        for (int i = 0; i < mAccounts.length; i++) {
            mAccountNames.add(mAccounts[i].name);
        }

        // Leaving here keeps the RESULT_CANCELED set above.
        if (mAccounts.length == 0) {
            Toast.makeText(getBaseContext(), getText(R.string.wc_noaccounts), Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        } else if (mAccounts.length == 1) {
            // Only one username logged in, fantastic!
            mUsername = mAccounts[0].name;
            // With one account there is nothing to choose, so the list is never shown.
            finishSelection();
        } else {
            // Oh, this is messier, there are several accounts.
            // So find the list of them and prompt user to select one.

            // find the listview
            mAccountList = (ListView) findViewById(R.id.uwc_userlist);

            // create an adapter for the list, initialized with array
            mAccountAdapter = new ArrayAdapter<String>(this,
                    R.layout.selectgoal_list_item_text, mAccountNames);

            mAccountList.setAdapter(mAccountAdapter);
            ((Button) findViewById(R.id.wc_cancelbutton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leave with the canceled result set in onCreate
                    finish();
                }
            });
            mAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                    // selected item
                    mUsername = mAccountNames.get(position);
                    finishSelection();
                }
            });

        }
    }

    @Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
