package com.belvolix.belvolix.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.R;

/**
 * This screen is a screen similar to a tally counter. It lets the user
 * quickly count up or down by tapping anywhere on the screen.
 */

public class TallyCounterView extends AppCompatActivity implements ViewSwitcher.ViewFactory, View.OnClickListener {

	private static final boolean LOCAL_LOGV 		= false;
	public  static final String KEY_GOALTYPE        = "goaltype";
	public  static final String KEY_SAFESUM         = "safesum";

	private static final String TAG                 = TallyCounterView.class.getSimpleName();
	/**
	 * Vibration length in milliseconds for each tap.
	 */
	private static final long   haptic              = 25;

	// Text sizes for the counter
	private static final int    REG_SIZE            = 128;
	/**
	 * Used for values outside -999..9999, i.e. five or more characters such as 10000 or -1000.
	 */
	private static final int    SM_SIZE             = 84;   // for larger numbers!

	private SharedPreferences mSharedPrefs;

    private ActionBar mAction = null;
    private Vibrator  mVibe;

	Menu mMenu;

	private TextSwitcher   mSwitcher;
	private LinearLayout   mLay;

	private int            mIncr     = (1);        // counting direction
	private int            mColor    = (Color.BLUE);
	private int            mCounter  = (0);        // counter (generally >= 0)
	private String         mUsername = (null);     // user id
	private String         mGoalname = (null);
	private String         prefKey   = (null);      // which preference we're editing
	private String         prefKeyDir= (null);
	private String         mGoalType = (null);
	private String         mSafesum  = (null);

	/**
	 * The two key formats differ ("u/g_lasttally" vs "u/gtallydir"). Changing either format loses
	 * previously stored values.
	 */
	public static String getPrefKey(String username, String goalName) {
		return username + "/" + goalName + "_lasttally";
	}
	public static String getPrefKeyDir(String username, String goalName) {
		return username + "/" + goalName + "tallydir";
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tallycounter_view);
        
        mAction = getSupportActionBar();
        mAction.setHomeButtonEnabled(false);
        mAction.setIcon(R.drawable.belvolix_transparent);
        
		Bundle extras = getIntent().getExtras();
		
		mVibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mSwitcher = ((TextSwitcher) findViewById(R.id.tcv_counter));
        mSwitcher.setFactory(this);
        mLay = (LinearLayout) findViewById(R.id.tcv_layout);
        
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(Belvolix.getAppContext());

        // Incoming text fades in and outgoing text fades out.
        Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        mSwitcher.setInAnimation(fadeIn);
        mSwitcher.setOutAnimation(fadeOut);
        
		if (extras != null) {
		    // Showing details of a goal for the current user
		    mUsername  = extras.getString("user");
		    mGoalname  = extras.getString("goal");
		    mGoalType  = extras.getString(KEY_GOALTYPE);
			mSafesum   = extras.getString(KEY_SAFESUM);
		    TextView tv = (TextView)findViewById(R.id.tcv_goaltype);
		    if (tv != null) 
		    	tv.setText(mGoalType);  // the goaltype text to the overlayed textview

			mAction.setTitle(mUsername + "/" + mGoalname);
			mAction.setSubtitle(getText(R.string.tcv_subtitle));

			// Defaults to 0 when the extra is absent.
			mCounter = extras.getInt("val");  // the current value
			// Read in the last-used tally direction for the username/goal
			prefKey = getPrefKey(mUsername, mGoalname);
			prefKeyDir = getPrefKeyDir(mUsername, mGoalname);
			// Counting direction defaults to up (+1) when none has been stored for this goal.
			mIncr = mSharedPrefs.getInt(prefKeyDir, 1);

			tv = (TextView)findViewById(R.id.tcv_safesum);
			if (tv != null && mSafesum != null)
				tv.setText(mSafesum);
		}
		// We made need to update our direction or color if we read in from prefs
		if (mIncr < 0) {
			mColor = Color.RED;
		} else {
			mColor = Color.BLUE;
		}
		
        // Also stores the starting value and direction right away.
        updateCounter();

		// New onclicklistener for the entire layout.
        mLay.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// No bound is applied, so counting down can go below zero.
		mCounter += mIncr;
	    updateCounter();
	    mVibe.vibrate(haptic);
	}
	
	/**
	 * Updates the last-active counter, also write values to prefs
	 */
	private void updateCounter() {
		// commit writes synchronously on every tap, so the last count is already stored if the
		// screen is killed.
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		editor.putInt(prefKey, mCounter);
		editor.putInt(prefKeyDir, mIncr);
		editor.commit();
		
		mSwitcher.setText(String.valueOf(mCounter));
		
        // After setText the switcher shows the new view, so this styles the number just displayed.
        TextView tv = (TextView) mSwitcher.getCurrentView();
        tv.setGravity(Gravity.CENTER);
		
        if (mCounter <= 9999 && mCounter >= -999)
        	tv.setTextSize(REG_SIZE);
        else
        	tv.setTextSize(SM_SIZE);
        
        // Color is applied on every update because makeView does not set it.
        tv.setTextColor(mColor);
	}
    /**
     * This is an extension of ViewFactory which sets the format
     * of text inside this TextSwitcher
     */
    @Override
    public View makeView() {
        TextView t = new TextView(this);
        t.setGravity(Gravity.CENTER);
        //could instead implement this on XML using android:textSize 
        t.setTextSize(REG_SIZE);
        return t;
    }
    
    @Override
    public void onBackPressed() {
        // Prepare data intent
        Intent intent = new Intent();
        // The count goes back through preferences under getPrefKey, not through this empty intent.
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		getMenuInflater().inflate(R.menu.tallycounter_menu, menu);
		return true;
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
		// Changing direction persists the new direction via updateCounter without changing the
		// count.
		if (itemId == R.id.tcm_decrement) {
            mIncr = -1;
            mColor = Color.RED;

        } else if (itemId ==R.id.tcm_increment) {
            mColor = Color.BLUE;
            mIncr = 1;

        } else {
            return super.onOptionsItemSelected(item);
        }
    	
        updateCounter();
    	return true;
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
