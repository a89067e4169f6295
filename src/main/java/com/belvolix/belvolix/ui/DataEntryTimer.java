/*
 * Provides a data entry panel that times an activity with a per-goal GoalTimer and submits the
 * elapsed hours as a data point. Tapping the time label or the tap hint toggles the timer, the
 * reset button clears it, and the add button submits a point and then resets. A CountDownTimer
 * built in onResume refreshes the label once a second while the screen is shown, and onPause
 * cancels it. Both reload and onResume fetch the timer by user and goal ID, so a timing in
 * progress carries over instead of being reset.
 */
package com.belvolix.belvolix.ui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.util.DataPoint;
import com.belvolix.belvolix.util.GoalTimer;
import com.belvolix.belvolix.util.Utilities;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DataEntryTimer extends DataEntry {
    private static final String TAG = "DataEntryTimer";

    private static final boolean LOCAL_LOGV = false;

    private SharedPreferences mSharedPrefs;

    /**
     * Refresh ticker, built anew in every onResume; it spans 30 days in 1000 ms ticks and onFinish
     * does nothing, so the refresh ends through stopCountdown.
     */
    private CountDownTimer mCountdown;
    private GoalTimer mTimer;
    /**
     * True between a start and a cancel of mCountdown, so startCountdown and stopCountdown can
     * each be called repeatedly without restarting or double-cancelling the ticker.
     */
    private boolean countingDown = false;

    private void startCountdown() {
        if(mCountdown != null && ! countingDown) {
            mCountdown.start();
            countingDown = true;
        }
    }

    private void stopCountdown() {
        if(mCountdown != null && countingDown) {
            mCountdown.cancel();
            countingDown = false;
        }
    }

    /**
     * Redraws the time label from mTimer and plays a click on every call, including each
     * one-second tick. The colour shows the timer state: white when not active, green while
     * running, blue when active but stopped. It returns without drawing if there is no view or no
     * timer yet.
     */
    private void updateCounter() {
        if(getView() == null) {
            Log.w(TAG, "updateCounter: Attempted before view is created");
            return;
        }
        if(mTimer == null)
            return;

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        TextView tview = (TextView)getView().findViewById(R.id.detm_time);
        if(tview != null && mTimer != null) {
            tview.setText(mTimer.toString());
            if(!mTimer.isActive())
                tview.setTextColor(Color.WHITE);
            else if(mTimer.isRunning())
                tview.setTextColor(Utilities.green_color);
            else
                tview.setTextColor(Utilities.blue_color);
        }
    }

    /**
     * Clears the timer, halts the ticker and redraws once, so the label shows the cleared value
     * right away.
     */
    private void resetTimer() {
        if(mTimer != null)
            mTimer.reset();
        stopCountdown();
        updateCounter();
    }

    /**
     * Needs a goal, otherwise only a warning is logged. It flips the timer between running and
     * stopped, redraws, and then starts the ticker in both cases; the ticker is only stopped by
     * reset or pause.
     */
    public void toggleTimer() {
        if(mGoal == null) {
            Log.w(TAG, "startCounter: Attempted before goal is set");
            return;
        }

        if(mTimer != null) {
            if(mTimer.isRunning())
                mTimer.stop();
            else
                mTimer.start();
        }
        updateCounter();
        startCountdown();
    }

    @Override
    public boolean reload() {
        if ( ! super.reload())
            return false;

        mTimer = GoalTimer.findOrCreate(mGoal.mUserID, mGoal.mGoalID);
        updateCounter();
        return true;
    }

    @Override
    public void resetOnReload() {
        // Don't reset timer on reload. Bit ugly.
        return;
    }

    @Override
    protected DataPoint parsePoint() {
        DataPoint dp = new DataPoint("0", mUsername, mGoalname);
        dp.mTimestamp = Utilities.now();
        dp.mValue = mTimer.getHours();
        Calendar cal = Calendar.getInstance(mTimezone);
        cal.setTimeInMillis(dp.mTimestamp*1000L);
        if (mSharedPrefs.getBoolean("autoCommentPref", true))
            dp.mComment = String.format("via timerdroid at %02d:%02d:%02d %s",
                                        cal.get(Calendar.HOUR_OF_DAY), cal
                                        .get(Calendar.MINUTE), cal
                                        .get(Calendar.SECOND), mTimezone
                                        .getDisplayName(false, TimeZone.SHORT, Locale
                                                        .getDefault()));
        else
            dp.mComment = "";
        return dp;
    }

    @Override
    protected void preSubmit() {
    }

    @Override
    public void setDefaultValue(String val) {
    }

    @Override
    protected void cleanup(int status) {
        if (mGoal == null || getView() == null) {
            Log.w(TAG, "cleanup: Attempted before goal is set or view is created");
            return;
        }
    }

    //
    // Fragment interface
    //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Fetched here because parsePoint reads autoCommentPref when a point is added.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(Belvolix.getAppContext());
        return inflater.inflate(R.layout.dataentrytimer_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView();
        Button b;
        TextView tview;

        b = (Button)v.findViewById(R.id.detm_reset);
        if(b != null) b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    resetTimer();
            }
        });

        tview = (TextView)v.findViewById(R.id.detm_time);
        if(tview != null) tview.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleTimer();
            }
        });

        tview = (TextView)v.findViewById(R.id.detm_taptext);
        if(tview != null) tview.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleTimer();
            }
        });

        b = (Button)v.findViewById(R.id.detm_add);
        if(b != null) b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    addPoint();
                    resetTimer();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // 30*24*60*60*1000 = 2,592,000,000 ms, which is more than the int maximum of
        // 2,147,483,647, so the long literals are needed to avoid overflow.
        mCountdown =  new CountDownTimer(30l*24l*60l*60l*1000l, 1000) {
                @Override
                public void onFinish() {
                    // do nothing
                }
                @Override
                public void onTick(long millisUntilFinished) {
                    updateCounter();
                }

            };

        if (mGoal != null) {
            mTimer = GoalTimer.findOrCreate(mGoal.mUserID, mGoal.mGoalID);
        }
        if (mTimer != null && mTimer.isActive())
            startCountdown();
        updateCounter();
    }

    @Override
    public void onPause() {
        // Cancels the ticker so no redraws or clicks run while the fragment is paused.
        super.onPause();
        stopCountdown();
    }
}
