package com.belvolix.belvolix.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.GlobalData;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.database.AuthorizationsDataSource;
import com.belvolix.belvolix.util.Authorization;
import com.belvolix.belvolix.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is started by external apps using the Belvolix API. It allows
 * the user to select which one of his/her Belvolix accounts
 * (in case of multiple accounts) and which goal will be used. The application
 * package name and application name are set through an intent. The user can
 * either authorize the use of the given goal with that package, or reject it.
 * If authorized, the application is given back an authorization token, which
 * can be used by the app to call the Belvolix web service.
 */
public class APIAuthorizationView extends AppCompatActivity {
  
  /**
   * Indicates an invalid selection.
   */
  static private final int INVALID_SELECTION = -1;
  
  
  /**
   * Contains the package name of the calling application
   */
  String mPackageName;
  
  /**
   * Contains the name of the application requesting authorization
   */
  String mAppName;
  
  /**
   * Indicates whether the calling application is Tasker or not
   */
  private boolean mTasker = false;
  
  /**
   * List of users' names
   */
  List<String> mUsers = new ArrayList<String>(0);
  
  /**
   * Current selected user
   */
  int mCurUser = INVALID_SELECTION;
  
  /**
   * List of current user's goals
   */
  List<String> mGoals = new ArrayList<String>(0);
  
  /**
   * Current selected goal
   */
  int mCurGoal = INVALID_SELECTION;
  
  /**
   * List of possible timer tasks (start, stop, submit point)
   */
  List<String> mTasks = new ArrayList<String>(0);
  
  /**
   * Currently selected timer task
   */
  int mCurTask = INVALID_SELECTION;
  
  /**
   * Adaptor for users list
   */
  ArrayAdapter<String> mUserAdapter;
  
  /**
   * Adaptor for goals list
   */
  ArrayAdapter<String> mGoalAdapter;
  
  /**
   * Adaptor for timer tasks list
   */
  ArrayAdapter<String> mTaskAdapter;
  
  /**
   * Spinner usier interface element for task selection
   */
  Spinner mTaskSpinner;
  
  /**
   * Spinner user interface element for user selection
   */
  Spinner mUserSpinner;
  
  /**
   * Spinner user interface element for goal selection
   */
  Spinner mGoalSpinner;
  
  /**
   * Linear layout that contains the pointvalue value entry (maybe hide/show)
   */
  LinearLayout mAddValueLayout;
  
  /**
   * Layout that that containes the action menu (maybe hide/show)
   */
  LinearLayout mTaskLayout;
  
  /**
   * Edit text field that allows the user to enter desired data point increment
   * value when Tasker submit point action is selected
   */
  EditText mAddValue;
  
  private static final String TAG = "APIAuthorizationView";
  
  // General debug logging flag
  private static final boolean LOCAL_LOGV = false;
  
  /**
   * Reloads mGoals for the account at index. INVALID_SELECTION empties the goal list and disables
   * the goal spinner. mGoals backs mGoalAdapter, so the list changes show up once
   * notifyDataSetChanged runs.
   */
  private void setUser(int index)
  {
    final String username;
    mCurUser = index;
    if (index == INVALID_SELECTION)
    {
      mGoals.clear();
      mGoalAdapter.notifyDataSetChanged();
      mGoalSpinner.setEnabled(false);
    }
    else
    {
      username = mUsers.get(index);
      mGoals.clear();
      mGoalAdapter.clear();
      
      try
      {
        // A failure to fetch the goal list as a whole is handled by the outer catch. A failure on
        // a single goal only skips that goal.
        JSONArray gl = DataStore.getGoals(username, false);
        final int N = gl.length();
        
        for (int i = 0; i < N; i++)
        {
          String slug;
          
          try
          {
            slug = gl.getString(i);
            JSONObject g = DataStore.getGoalStats(username, slug);
            String autodata = g.getString("autodata");
            
            // Only goals whose autodata is "null", "false", "ifttt", "zapier" or "api" are offered
            // for authorization.
            if (autodata.equals("null") || autodata.equals("false") || autodata.equals("ifttt") || autodata.equals("zapier") || autodata.equals("api"))
              mGoals.add(slug);
          }
          catch (JSONException e)
          {
            continue;
          }
          catch (DataStore.DataException e)
          {
            continue;
          }
        }
        
        mGoalSpinner.setEnabled(true);
        mCurGoal = 0;
        mGoalSpinner.setSelection(0);
      }
      catch (DataStore.DataException e)
      {
        // The list then holds one message entry with mCurGoal invalid, so handleAuthorize rejects
        // it instead of treating the message as a slug.
        Log.w(TAG, "setUser: Could not retrieve goal list for " + username);
        mGoalSpinner.setEnabled(false);
        mGoals.add(getText(R.string.api_view_nogoals).toString());
        mCurGoal = INVALID_SELECTION;
      }
      mGoalAdapter.notifyDataSetChanged();
    }
  }
  
  /**
   * Sets a RESULT_CANCELED result carrying pkgname, error text and numeric code. A later setResult
   * call replaces it.
   */
  private void setResultError(String code, int errcode)
  {
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putString("pkgname", mPackageName);
    bundle.putString("error", code);
    bundle.putInt("errorcode", errcode);
    intent.putExtras(bundle);
    setResult(RESULT_CANCELED, intent);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    
    String username = null;
    String goal = null;
    String addValue = "1";
    
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView.
    supportRequestWindowFeature(Window.FEATURE_LEFT_ICON);
    setContentView(R.layout.api_authorization_view);
    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.belvolix);
    
    // Initialize UI and parameter entries
    PackageManager pm = getPackageManager();
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    
    String action = intent.getAction();
    
    // The Locale plug-in edit action marks an invocation by Tasker rather than by an API client.
    if ((action != null) && action.equals("com.twofortyfouram.locale.intent.action.EDIT_SETTING"))
    {
      // We are being invoked by Tasker
      mTasker = true;
      // In Tasker mode the package name comes from the calling activity, not from extras. This
      // means the package check further down always matches.
      mPackageName = getCallingActivity().getPackageName();
      
      try
      {
        ApplicationInfo ai = pm.getApplicationInfo(mPackageName, 0);
        final CharSequence appName = pm.getApplicationLabel(ai);
        mAppName = appName.toString();
      }
      catch (PackageManager.NameNotFoundException e)
      {
        mAppName = mPackageName;
      }
      
      setTitle(R.string.api_tasker_view_title);
      
      // Configure data from previous invocation
      if ((extras != null) && extras.containsKey("com.twofortyfouram.locale.intent.extra.BUNDLE"))
      {
        Bundle b = extras.getBundle("com.twofortyfouram.locale.intent.extra.BUNDLE");
        
        username = b.getString("username");
        goal = b.getString("slug");
        mCurTask = b.getInt("taskeract");
        if (mCurTask == 2)
          addValue = b.getString("val");
      }
      
      Button abutton = (Button) findViewById(R.id.authorize_button);
      abutton.setText(getText(R.string.api_view_confirm_button));
    }
    else
    {
      // We have been invoked by an external app through the API
      // Extract caller information from the invocation intent
      mTasker = false;
      // API clients claim pkgname and appname themselves. pkgname is checked against the calling
      // package below.
      mPackageName = intent.getStringExtra("pkgname");
      mAppName = intent.getStringExtra("appname");
      setTitle(R.string.api_authorization_view_title);
    }
    
    // Default result, so an early finish or a back press reports cancellation with code 101.
    setResultError("Authorization activity cancelled", 101);
    
    if (!mTasker)
    {
      String protoVersion = intent.getStringExtra("protover");
      
      // Requires an exact match. A missing protover fails too, because equals is called on the
      // constant.
      if (!"20131030".equals(protoVersion))
      {
        Log.w(TAG, "Protocol version mismatch. Request has " + protoVersion + ", we require 20131030");
        setResultError("Protocol mismatch. Required: 20131030, got " + protoVersion, 103);
        finish();
        return;
      }
    }
    
    // Only callers that started this activity for a result have a calling activity. For them the
    // real package must equal the claimed pkgname, or the request is refused.
    if ((getCallingActivity() != null))
    {
      final String cp = getCallingActivity().getPackageName();
      if (!cp.equals(mPackageName))
      {
        Log.w(TAG, "Caller package name different than supplied extra:" + mPackageName + "!=" + cp);
        setResultError("Package name mismatch", 101);
        finish();
        return;
      }
      
      // Set application logo on window frame
      Drawable icon;
      try
      {
        icon = pm.getApplicationIcon(cp);
        ImageView imgview = (ImageView) findViewById(R.id.av_app_logo);
        imgview.setImageDrawable(icon);
        
      }
      catch (PackageManager.NameNotFoundException e)
      {
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.belvolix);
      }
    }
    
    
    // Get the current users for this device, if there are none, notify & quit
    AccountManager amanager = AccountManager.get(Belvolix.getAppContext());
    // Only accounts of this app's type count. With none there is nothing to authorize, so the
    // activity cancels.
    final Account[] accounts = amanager.getAccountsByType("com.belvolix.belvolix");
    
    if (accounts.length == 0)
    {
      Toast toast = Toast.makeText(getBaseContext(), getText(R.string.api_view_no_users), Toast.LENGTH_LONG);
      toast.show();
      setResultError("No users signed in", 101);
      finish();
      return;
    }
    
    TextView tview = (TextView) findViewById(R.id.av_authorization_message);
    TextView iview = (TextView) findViewById(R.id.av_info_message);
    
    if (mTasker)
    {
      tview.setText(getText(R.string.api_view_tasker_info).toString());
      iview.setVisibility(View.GONE);
    }
    else
    {
      String ttext = getText(R.string.api_view_app_info).toString();
      // "aaa" in the resource text is a placeholder for the quoted application name.
      String ttext2 = ttext.replace("aaa", "\"" + mAppName + "\"");
      tview.setText(ttext2);
    }
    
    mAddValue = (EditText) findViewById(R.id.av_addvalue);
    mAddValueLayout = (LinearLayout) findViewById(R.id.av_addvalue_layout);
    if (mTasker)
    {
      mAddValue.setText(addValue);
      // Puts the cursor after the restored value.
      mAddValue.setSelection(mAddValue.length(), mAddValue.length());
    }
    else
    {
      mAddValueLayout.setVisibility(View.GONE);
    }
    
    mUserSpinner = (Spinner) findViewById(R.id.av_user_spinner);
    mUserAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, mUsers);
    mUserSpinner.setAdapter(mUserAdapter);
    
    mUserSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // Every user change rebuilds the goal list for that user. The first callback reports the
        // user already loaded in onCreate, whose restored goal is kept.
        if (position != mCurUser)
          setUser(position);
      }
      
      @Override
      public void onNothingSelected(AdapterView<?> parent)
      {
        setUser(INVALID_SELECTION);
      }
    });
    
    mGoalSpinner = (Spinner) findViewById(R.id.av_goal_spinner);
    mGoalAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, mGoals);
    mGoalSpinner.setAdapter(mGoalAdapter);
    
    mGoalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        mCurGoal = position;
      }
      
      @Override
      public void onNothingSelected(AdapterView<?> parent)
      {
        mCurGoal = INVALID_SELECTION;
      }
    });
    
    mTaskSpinner = (Spinner) findViewById(R.id.av_actiontype_spinner);
    mTaskLayout = (LinearLayout) findViewById(R.id.av_actiontype_layout);
    if (mTasker)
    {
      // Arrays.asList gives a fixed-size list, so this adapter must not add or remove items. Index
      // order must match handleAuthorize: 0 start, 1 stop, 2 submit point.
      mTasks = Arrays.asList(getResources().getStringArray(R.array.api_view_actions));
      mTaskAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, mTasks);
      mTaskSpinner.setAdapter(mTaskAdapter);
      
      mTaskSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
          // Only submit point (2) takes a value, so the value entry is shown only for it.
          if (position == 2)
            mAddValueLayout.setVisibility(View.VISIBLE);
          else
            mAddValueLayout.setVisibility(View.GONE);
          mCurTask = position;
        }
        
        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
          mCurTask = INVALID_SELECTION;
        }
      });
      
    }
    else
    {
      mTaskLayout.setVisibility(View.GONE);
    }
    
    mUsers.clear();
    for (final Account account : accounts)
    {
      mUsers.add(account.name);
    }
    
    // Loads goals for the first account. accounts is non-empty here, so index 0 exists.
    setUser(0);
    
    if (username != null)
    {
      // accounts and mUsers share the same order, so an index into one is valid in the other.
      for (int i = 0; i < accounts.length; i++)
      {
        if (accounts[i].name.equals(username))
        {
          mUserSpinner.setSelection(i);
          setUser(i);
          break;
        }
      }
    }
    
    mUserAdapter.notifyDataSetChanged();
    
    // Runs after the user is restored, so the saved slug is looked up in that user's goals.
    if (goal != null)
    {
      for (int i = 0; i < mGoals.size(); i++)
      {
        if (mGoals.get(i).equals(goal))
        {
          mGoalSpinner.setSelection(i);
          break;
        }
      }
    }
    
    mGoalAdapter.notifyDataSetChanged();
    
    if (mCurTask != INVALID_SELECTION)
      mTaskSpinner.setSelection(mCurTask);
  }
  
  /**
   * Grants the selected goal to mPackageName and returns the token. Tasker gets a blurb and a
   * settings bundle; API clients get pkgname, username, slug and token.
   */
  public void handleAuthorize(View view)
  {
    // Also catches the placeholder entry shown when goals could not be loaded.
    if ((mCurUser < 0) || (mCurGoal < 0))
    {
      setResultError("No goal selected", 101);
      finish();
      return;
    }
    final String username = mUsers.get(mCurUser);
    final String slug = mGoals.get(mCurGoal);
    
    // Save authorization data in database
    AuthorizationsDataSource db = new AuthorizationsDataSource(this);
    db.open();
    Authorization auth;
    String session;
    
    // There is one authorization per package, user and slug. A repeated grant returns the stored
    // token instead of creating a new one.
    auth = db.findAuthorization(mPackageName, username, slug);
    if (auth == null)
    {
      session = GlobalData.newSessionToken();
      auth = new Authorization();
      auth.mPackageName = mPackageName;
      auth.mAppName = mAppName;
      auth.mUsername = username;
      auth.mGoalSlug = slug;
      auth.mToken = session;
      auth.mTimestamp = Utilities.now();
      db.createAuthorization(auth);
    }
    else
    {
      session = auth.mToken;
    }
    
    db.close();
    
    if (mTasker)
    {
      String blurb;
      double v;
      
      switch (mCurTask)
      {
        case 0:
          // Start timer
          blurb = getText(R.string.tasker_blurb_starttimer).toString();
          v = 0.0;
          break;
        
        case 1:
          // Stop timer
          blurb = getText(R.string.tasker_blurb_stoptimer).toString();
          v = 0.0;
          break;
        
        case 2:
          // Submit point
          blurb = getText(R.string.tasker_blurb_submitpoint).toString();
          try
          {
            // An unparsable value shows a toast and leaves the activity open. The authorization
            // has already been stored by then.
            v = Double.parseDouble(mAddValue.getText().toString());
          }
          catch (NumberFormatException e)
          {
            Toast.makeText(this, "Invalid value!", Toast.LENGTH_SHORT).show();
            return;
          }
          break;
        
        default:
          blurb = "";
          v = 0.0;
          break;
      }
      
      String blurb2;
      // "ggg" becomes user/slug, for example "user1/reading". "vvv" becomes the formatted value.
      blurb2 = blurb.replaceAll("ggg", username + "/" + slug);
      
      String ts = Utilities.shn(v, 2, 4);
      blurb2 = blurb2.replaceAll("vvv", ts);
      
      Intent intent = new Intent();
      Bundle bundle = new Bundle();
      Bundle bundled = new Bundle();
      
      bundle.putString("com.twofortyfouram.locale.intent.extra.BLURB", blurb2);
      bundled.putString("pkgname", mPackageName);
      bundled.putString("username", username);
      bundled.putString("slug", slug);
      bundled.putString("token", session);
      bundled.putInt("taskeract", mCurTask);
      if (mCurTask == 2)
        bundled.putString("val", mAddValue.getText().toString());
      
      bundle.putBundle("com.twofortyfouram.locale.intent.extra.BUNDLE", bundled);
      intent.putExtras(bundle);
      
      setResult(RESULT_OK, intent);
      finish();
      return;
    }
    else
    {
      // Send authorization key back
      Intent intent = new Intent();
      Bundle bundle = new Bundle();
      bundle.putString("pkgname", mPackageName);
      bundle.putString("username", username);
      bundle.putString("slug", slug);
      bundle.putString("token", session);
      intent.putExtras(bundle);
      setResult(RESULT_OK, intent);
    }
    finish();
  }
  
  /**
   * Replaces the default result with a user-cancel message; the code stays 101.
   */
  public void handleCancel(View view)
  {
    setResultError("Authorization activity cancelled by user", 101);
    finish();
    return;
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
