package com.belvolix.belvolix.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.GoalWidget;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.util.Goal;
import com.belvolix.belvolix.util.Utilities;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoalWidgetConfigurationView extends AppCompatActivity
{

    private static final boolean LOCAL_LOGV = false;
    private static final String TAG = "GoalWidgetConfigurationView";
    private View mUserLayout = null; // this is the top "Select user" view

    private Spinner mUserSpinner = null;
    private ArrayAdapter<String> mUserAdapter;
    private ListView mGoalList = null;
    private ArrayAdapter<String> mGoalAdapter;
    private Account[] mAccounts = null;

    // Actual metadata this view needs
    private ArrayList<String> mAccountNames = null;

    private ArrayList<String> mGoalNames = null;
    private String mUsername = null;
    private String mGoalname = null;
    private String mValue = null;

    private Goal mGoal = null;
    private TimeZone mTz;

    private int appWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_LEFT_ICON);

        Bundle extras = getIntent().getExtras();
        appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // Build result intent that will be returned to host, stored in result value for the activity
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The host treats a cancelled result as a failed setup and drops the new widget. Setting
        // it first means that backing out, or finishing early when there are no accounts, never
        // leaves a half-configured widget.
        setResult(RESULT_CANCELED, resultValue);

        // build up a simple UI
        setContentView(R.layout.goal_widget_config);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.belvolix_transparent);
        DataStore.getInstance();

        // get the account names for the accounts associated with this user and set up the Spinner with them
        // mAccounts used only to construct mAccountNames

        mAccounts = AccountManager.get(Belvolix.getAppContext())
                .getAccountsByType("com.belvolix.belvolix");

        mAccountNames = new ArrayList<>(mAccounts.length);
        for (int i = 0; i < mAccounts.length; ++i) {
            mAccountNames.add(mAccounts[i].name);
        }

        mUserLayout = findViewById(R.id.wc_userselect);
        mUserSpinner = findViewById(R.id.wc_user_spinner);

        mGoalList = findViewById(R.id.wc_goallist);
        mGoalList.setChoiceMode(ListView.CHOICE_MODE_SINGLE); // Allow direct selection of goals
        mGoalNames = new ArrayList<>(20);
        mGoalAdapter = new ArrayAdapter<>(this, R.layout.selectgoal_list_item_text, mGoalNames);
        mGoalList.setAdapter(mGoalAdapter);

        // Finish configuring the widget with the selected goal
        Button okButton = (Button) findViewById(R.id.wc_okbutton);
        okButton.setOnClickListener(new Button.OnClickListener() {
            @Override public void onClick(View v) {
                finishSelection();
            }
        } );

        Button cancelButton = (Button) findViewById(R.id.wc_cancelbutton);
        cancelButton.setOnClickListener(new Button.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        } );


        // If no Belvolix account is configured then complain and exit immediately
        if (mAccounts.length == 0) {
            mGoalList.setVisibility(View.GONE);
            View v = findViewById(R.id.wc_goals);
            v.setVisibility(View.GONE);
            Toast.makeText(getBaseContext(), getText(R.string.wc_noaccounts),
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Widget prefs, holding the user and goal of already configured widgets
        SharedPreferences settings = Belvolix.getAppContext()
                .getSharedPreferences("AppWidgetProviderData", Activity.MODE_PRIVATE);

        // Widget settings are keyed by widget id, so widget 42 uses "42_user" and "42_goal". When
        // neither key exists, the user comes from the app preference, or "" if that is unset too.
        String userPrefsKey = appWidgetId + "_user";
        mUsername = settings.getString(userPrefsKey, null);
        if (mUsername == null) {
            // Fall back to the user selected in the app preferences
            SharedPreferences defaultPrefs = PreferenceManager
                    .getDefaultSharedPreferences(Belvolix.getAppContext());
            mUsername = defaultPrefs.getString("userPref", "");
        }

        mTz = Utilities.getTimeZone(mUsername);
        // This must run before the saved goal is looked up further down, because that lookup
        // checks membership in mGoalNames.
        updateGoalList(mUsername);

        // The account picker appears only when there is more than one account. With a single
        // account the row is hidden and the username found above is used.
        if (mAccounts.length > 1) {
            mUserAdapter = new ArrayAdapter<>(this,
                    R.layout.selectaccount_spinner_item_text, mAccountNames);
            mUserSpinner.setAdapter(mUserAdapter);
            if (mAccountNames.contains(mUsername))
                mUserSpinner.setSelection(mAccountNames.indexOf(mUsername));
            // Install a change listener to update both the GoalList and the username
            mUserSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                        long id) {
                    // The first callback reports the user already shown, whose saved goal is kept.
                    if (mAccountNames.get(position).equals(mUsername)) return;
                    // Goal names belong to the previous user, so any chosen goal is dropped.
                    updateGoalList(mAccountNames.get(position)); // pos should be same as id
                    mTz = Utilities.getTimeZone(mUsername);
                    mGoalname = null;
                    updateSelectionText();
                }

                @Override public void onNothingSelected(AdapterView<?> adapterView) { }
            });
        } else {
            mUserLayout.setVisibility(View.GONE);
        }

        mGoalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleGoalSelection(position);
            }
        });

        // Check if we are actually being reconfigured, and if so get the goal
        String key = appWidgetId + "_goal";
        String savedGoal = settings.getString(key, null); // null if not yet configured, then mGoalname=null
        // A saved goal is restored only if the current user still has it. Restoring sets just the
        // name: mGoal stays null until a goal is clicked, so finishSelection keeps a typed
        // autofill value without checking the goal type.
        if (savedGoal != null && mGoalNames.contains(savedGoal)) {
            mGoalname = savedGoal;
            updateSelectionText();  // todo: this seems to be called twice whenever we reconfigure
        }
        updateSelectionText();  // this is needed when savedGoal = null
    }

    // Update the ListView of goals based on the given username
    private void updateGoalList(String username)
    {
        JSONArray goals;
        TextView v = (TextView) findViewById(R.id.wc_goals);

        try {
            // Pull user's goals from the DataStore
            goals = DataStore.getGoals(username, false);
        } catch (DataStore.DataException e) {
            // TODO: detect wifi, and be more informative ("Please turn on wifi.", or "Error loading goals.")
            v.setText("No goals.");
            // With an empty array the list is cleared. The heading set here is then replaced by
            // the "No goals for" text below.
            goals = new JSONArray();
        }

        mGoalNames.clear();

        for (int i = 0, e = goals.length(); i < e; ++i) {
            try {
                // An entry that cannot be read as a string is skipped, so the heading below can
                // count more goals than the list shows.
                mGoalNames.add(goals.getString(i));
            } catch (JSONException ex) {
                // Just don't add that goal to the adapter if we can't get its name
            }
        }

        // Sorting through the adapter reorders mGoalNames itself. A clicked position therefore
        // indexes the same name in mGoalNames.
        mGoalAdapter.sort(String.CASE_INSENSITIVE_ORDER);
        // clear() and add() on the backing list do not notify the adapter themselves.
        mGoalAdapter.notifyDataSetChanged();

        mUsername = username;

        if (goals.length() != 0) {
            v.setText(getText(R.string.wc_goallist_title) + " " + mUsername + ":");
        } else {
            v.setText("No goals for " + mUsername);
        }
    }

    void updateSelectionText()
    {
        TextView sel = (TextView) findViewById(R.id.wc_selection);
        CharSequence selText = getText(R.string.wc_selection_text);
        String str = selText.toString();
        if (mUsername != null) {
            // The template holds the placeholders uuu, ggg and vvv. For example, "uuuggg" with
            // user "u1" and goal "steps" becomes "u1/steps".
            str = str.replace("uuu", mUsername); // Put the username in
        } else {
            str = str.replace("uuu", "");
        }
        if (mGoalname != null) {
            str = str.replace("ggg", "/" + mGoalname); // Put the goal name in
        } else {
            str = str.replace("ggg", "/<pick a goal>");
        }

        str = str.replace("vvv", ""); // The value placeholder is always blanked out

        sel.setText(str);
    }

    /*
     * Gets called (by clicking "OK") after the goal has been selected.
     * Creates or reconfigures the widget with the selected user, goal and autofill value.
     */
    private void finishSelection()
    {
        if (mUsername != null && mGoalname != null) {
            EditText autofill = (EditText) findViewById(R.id.wc_autofill);
            if (autofill != null) {
                String af = autofill.getText().toString();
                // A blank field leaves mValue unchanged, which is null unless an earlier attempt
                // set it.
                if (af != null && !Utilities.isEmpty(af.trim())) {
                    try {
                        double d = Double.parseDouble(af);
                        mValue = Utilities.shn(d, 3, 6);
                    } catch (NumberFormatException e) {
                        Toast.makeText(getBaseContext(), getText(R.string.wc_invalid_autofill),
                                Toast.LENGTH_LONG).show();
                        // An unparsable value keeps the activity open so the user can correct it.
                        // Nothing is saved yet.
                        return;
                    }
                }
            }

            if (mGoal == null) {
                Log.w(TAG, "No goal object in finishSelection()");
            } else {
                // The autofill value is kept only for goals whose mKyoom is set.
                if (!mGoal.mKyoom) {
                    mValue = null;
                }
            }

            GoalWidget.createNewOrReconfigureWidget(appWidgetId, mUsername, mGoalname, mValue);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The host expects the same widget id in the result as it sent.
            setResult(RESULT_OK, resultValue);
            finish();
        } else {
            // With no user or goal chosen, the activity stays open instead of finishing.
            Toast.makeText(getBaseContext(), getText(R.string.wc_invalid_goal),
                    Toast.LENGTH_LONG).show();
            return;
        }
    }

    /** Remember an item was selected, and update accordingly */
    private void handleGoalSelection(int pos)
    {
        EditText autofill = (EditText) findViewById(R.id.wc_autofill);
        View autofillNa = findViewById(R.id.wc_autofill_na);

        // This keeps the clicked row visibly checked in single-choice mode.
        mGoalList.setItemChecked(pos, true);
        mGoalAdapter.notifyDataSetChanged();
        mGoalname = mGoalNames.get(pos);

        try {
            JSONObject jgoal = DataStore.getGoalStats(mUsername, mGoalname);
            mGoal = new Goal(mUsername, mTz, null, jgoal);
            if (mGoal.mKyoom && mGoal.mAutoData == null) {
                // Enable the autofill field
                autofill.setVisibility(View.VISIBLE);
                autofillNa.setVisibility(View.GONE);
            } else {
                // Disable the autofill field
                autofill.setVisibility(View.GONE);
                autofillNa.setVisibility(View.VISIBLE);
                // The field is read in finishSelection even when hidden, so it is cleared to stop
                // stale text being saved.
                autofill.setText("");
            }
        } catch (DataStore.DataException e) {
            mGoal = null;
            // If we don't have data for this goal, leave autofill enabled and hope for the best
            autofill.setVisibility(View.VISIBLE);
            autofillNa.setVisibility(View.GONE);
        }

        updateSelectionText();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }
    @Override
    public void onStop()
    {
        super.onStop();
    }

}
