/*
 * Shows one goal's detail screen: a countdown to the goal's deadline that refreshes every second,
 * a status frame colored by the goal's lane, rate, safety-sum and progress text, start/now/target
 * lines, a checkmark for today's datapoint, up to seven "due by" rows taken from the goal JSON,
 * and the graph image or a placeholder. setGoalInfo stores the goal, and reload then redraws
 * everything from it, calling updateCountdown and updateGraph on the way. The timer is started and
 * stopped on resume/pause, hide/show and screen on/off broadcasts; countingDown keeps repeated
 * calls harmless. A looping rotation animation of a bee runs while the graph is stale or
 * regenerating() has been called.
 */
package com.belvolix.belvolix.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.imagezoom.DecodeUtils;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import com.belvolix.belvolix.util.Goal;
import com.belvolix.belvolix.util.Utilities;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Main fragment UI showing the countdown, goal status, and graph
 */
public class GoalDetailFragment extends Fragment {
    private static final String TAG = "GoalDetailFragment";
    private static final boolean LOCAL_LOGV = false;


    /* Initialized by bring-up process via setGoalInfo, but these may not be valid
     * if old info from previous goal still around.
     */
    private String mUsername;
    private String mGoalname;
    private Goal mGoal;
    private TimeZone mTimezone = TimeZone.getDefault();
    /**
     * Looked up per user in setGoalInfo; when true, reload blanks the rate and safety sum and
     * updateGraph shows the deadbeat message instead of the graph.
     */
    private boolean mDeadbeat = false;
    /**
     * Tracks whether mCountdown is running, so that startCountdown and stopCountdown can be called
     * repeatedly from resume, pause, hide and screen events without double starts or cancels.
     */
    private boolean countingDown = false;
    // Countdown timers
    private CountDownTimer mCountdown;
    /**
     * Built lazily by createBuzzingBee on the first startBuzzingBee and reused afterwards.
     */
    private AnimationSet mBuzzingAnim = null;
    private ImageView mBuzzingView = null;
    /**
     * Read by the animation end listener: while true the set is restarted each time it ends, so
     * clearing it ends the loop.
     */
    private boolean mBuzzingActive = false;
    private Date mBuzzStartTime = null;

    // info dued by goals
    private TextView [] mDuebyDeltas;
    /**
     * Seven slots each, filled in onCreateView; reload writes row i of the "dueby" JSON into index
     * i of all three arrays.
     */
    private TextView [] mDuebyKeys;
    private TextView [] mDuebyTotals;

    /**
     * Only stores state; nothing is redrawn until reload is called. Timezone, user and goal ids
     * are copied from the goal so later graph-file and stale lookups use them.
     */
    public void setGoalInfo(@NonNull Goal g) {
        mGoal = g;
        mUsername = mGoal.mUserID;
        mGoalname = mGoal.mGoalID;
        mTimezone = mGoal.mTZ;
        mDeadbeat = Utilities.getDeadbeatStatus(mUsername);
    }

    /**
     * Goals already won or lost are ignored; otherwise the regenerating label is shown and the bee
     * started, but only if the view already exists and has that label.
     */
    public void regenerating() {
        if (mGoal != null && (mGoal.mWinner || mGoal.mLoser)) {
            return;
        }
        Log.d(TAG, "Goal "+mGoalname+" has been told that it's regenerating, so buzz that bee.");

        if (getView() != null) {
            TextView gdv_regenerating = getView().findViewById(R.id.gdv_regenerating);
            if (gdv_regenerating != null) {
                gdv_regenerating.setVisibility(View.VISIBLE);
                startBuzzingBee();
            }
        }
    }

    /*
     *  Sub-functions of reload()
     */
    private void startCountdown() {
        // Does nothing before onCreateView has created the timer or while it is already running.
        if (mCountdown != null && !countingDown) {
            mCountdown.start();
            countingDown = true;
        }
    }

    /**
     * Mirror of startCountdown: cancels only a timer that countingDown says is running.
     */
    private void stopCountdown() {
        if (mCountdown != null && countingDown) {
            mCountdown.cancel();
            countingDown = false;
        }
    }

    /**
     * Builds the safe-buffer text, called from reload and from every timer tick. By default it
     * shows the goal's safeDayText; when that is not "eep" and the lose date has not passed, it
     * shows either the safety sum or a day count plus an hh:mm:ss clock to the deadline.
     */
    @SuppressLint("SetTextI18n")
    private void updateCountdown() {
        View v = getView();
        if (v == null) return;
        TextView gtv = v.findViewById(R.id.gdv_safebuf);
        // Taken in the goal's timezone so the hour, minute and second fields below are the goal's
        // local clock.
        Calendar right_now = Calendar.getInstance(mGoal.mTZ);
        // Safe days are refreshed on each call so the day count stays current as the clock passes
        // the deadline.
        mGoal.updateSafeDays();
        String compared_to_today = mGoal.safeDayText(false);
        String countdown = compared_to_today;

        gtv.setVisibility(View.VISIBLE);

        // mLoseDate is in epoch seconds, hence the division of the millisecond clock by 1000.
        if (!compared_to_today.equals("eep")
                && mGoal.mLoseDate >= (right_now.getTimeInMillis()/1000)) {
            // A negative mLane * mYaw means the goal is not on track, and a negative mDir * mYaw
            // gets the bare minimum, not a day count, from safeDayText; either way the safety-sum
            // text replaces the clock.
            if (mGoal.mLane * mGoal.mYaw < 0 || mGoal.mDir * mGoal.mYaw < 0) {
                /*
                 * Not on track or no dates in system, so we display safesum, even though that's
                 * not really what "safety buffer" means. In particular, if we're actually already
                 * in the hole, we don't really have any safety buffer.
                 */
                if (compared_to_today != null &&
                        !compared_to_today.equals("RIP") &&
                        !compared_to_today.equals("FIN") &&
                        !compared_to_today.equals("eep") &&
                        mGoal.mSafeSum != null
                   )
                {
                    // "RIP", "FIN" and "eep" fall to the empty string, as does a null safety sum.
                    countdown = mGoal.mSafeSum;
                } else {
                    countdown = "";
                }
            } else {
                /*
                 * On-track, in-system, and having a dangerdays value, so go ahead and compute
                 * the number of seconds until midnight in the goal's timezone. Yes, it looks pretty
                 * ugly.
                 */
                right_now.add(Calendar.SECOND, -mGoal.mDeadline);
                int h = right_now.get(Calendar.HOUR_OF_DAY);
                int m = right_now.get(Calendar.MINUTE);
                int s = right_now.get(Calendar.SECOND);
                // With safe days left, the day count is prefixed: "1d" becomes "1 day", otherwise
                // every "d" becomes " days", so "3d" at shifted 20:15:00 gives "3 days, 03:44:59".
                if (!mGoal.mSafeDays.equals("0")) {
                    String daysColon = "";
                    if (compared_to_today.equals("1d")) {
                        daysColon = "1 day";
                    } else {
                        daysColon = compared_to_today.replaceAll("d", " days");
                    }
                    countdown = daysColon + ", " + String.format("%02d:%02d:%02d", (23 - h), (59 - m), (59 - s));
                } else {
                    // With no safe days only the clock is shown; in the last hour the hour field
                    // is written as a literal 00, and in the last minute the minutes too.
                    if (h != 23) {
                        countdown = String.format("%02d:%02d:%02d", (23 - h), (59 - m), (59 - s));
                    } else {
                        if (m != 59) {
                            countdown = String.format("00:%02d:%02d", (59 - m), (59 - s));
                        } else {
                            countdown = String.format("00:00:%02d", (59 - s));
                        }
                    }
                }
            }
        }
        // Marker words from safeDayText are swapped for localized labels; this runs on every
        // branch, including the untouched default text.
        countdown = countdown.replace("RIP", getText(R.string.gli_safebuf_label_fail));
        countdown = countdown.replace("FIN", getText(R.string.gli_safebuf_label_done));
        gtv.setText(countdown);
    }

    /**
     * Formats a timestamp and value as "year-month-day -> value" in the goal's timezone; the month
     * from getYearMonthDay is zero-based, so index 0 prints as 01.
     */
    public String goalStatText(long stamp, long deadline, double value) {
        // %d-%02d-%02d -> %s
        int [] ymd = Utilities.getYearMonthDay(stamp, deadline, mTimezone);

        return String.format("%d-%02d-%02d -> %s", ymd[0], ymd[1]+1, ymd[2], Utilities.shn(value,2,4));
    }


    /**
     * Redraws the whole screen from mGoal; returns early if no goal has been set or the view is
     * not yet created.
     */
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    public void reload() {
        View v = getView();

        if (mGoal == null || v == null) {
            return;
        }

        // Set background color of goal data box to reflect goal road status
        boolean nearSuccess = mGoal.nearSuccess();
        // The frame color depends on the sign of lane times yaw, the safe-day string and whether
        // the goal is near success.
        int laneColor = Utilities.getColor(mGoal.mLane * mGoal.mYaw, mGoal.mSafeDays, nearSuccess);
        // yuck. WTF Android?
        Resources res = Belvolix.getAppContext().getResources();

        // Adjust countdown and checkmark box
        stopCountdown();
        updateCountdown();
        startCountdown();

        // View objects
        RelativeLayout gsf = v.findViewById(R.id.gdv_status_frame);
        gsf.setBackgroundColor(laneColor);

        TextView rate   = v.findViewById(R.id.gdv_rate);
        TextView safesum = v.findViewById(R.id.gdv_safesum);

        if (mDeadbeat) {
            rate.setText("");
            safesum.setText("");
        } else {
            // The "rrr" placeholder in the rate resource is replaced by the goal's units-per-time
            // text.
            rate.setText(res.getText(R.string.gli_rate).toString().replace("rrr", mGoal.gunits_per_runits_text()));

            // Safety buffer setup
            if (mGoal.mSafeSum == null || mGoal.mLoser || mGoal.mWinner) {
                safesum.setText("");
            } else {
                safesum.setText(mGoal.mSafeSum);
            }
        }
        ProgressBar progress = v.findViewById(R.id.gdv_progress_value);
        TextView progress_value_text = v.findViewById(R.id.gdv_progress_value_text);

        // mValueRatio is used directly as the bar's progress; above 50 the label sits left in
        // black, at 50 or below it sits right in yellow.
        progress.setProgress(mGoal.mValueRatio);
        if (mGoal.mValueSoFar != null) {
            progress_value_text.setText(getText(R.string.gdv_sofar).toString().replace("vvv", mGoal.mValueSoFar));
        } else {
            progress_value_text.setText("");
        }

        // Adjust horizontal position of text in goal progress indicator, and
        // text color scheme - depending on how full the indicator is.

        if (mGoal.mValueRatio > 50) {
            progress_value_text.setTextColor(res.getColor(R.color.beebrain_black));
            progress_value_text.setGravity(Gravity.LEFT);
        } else {
            progress_value_text.setTextColor(res.getColor(R.color.beebrain_yellow));
            progress_value_text.setGravity(Gravity.RIGHT);

        }
        TextView start = v.findViewById(R.id.gdv_start);
        // Start, now and target lines all use the goal's deadline offset to decide which day a
        // timestamp belongs to.
        start.setText(goalStatText(mGoal.mStartDate, mGoal.mDeadline, mGoal.mStartValue));
        TextView now = v.findViewById(R.id.gdv_now);
        now.setText(goalStatText(Utilities.now(), mGoal.mDeadline, mGoal.mCurValue));
        TextView target = v.findViewById(R.id.gdv_target);
        target.setText(goalStatText(mGoal.mGoalDate, mGoal.mDeadline, mGoal.mGoalValue));

        ///
        /// Update datapoint checkmark
        ///
        // NB: This requires that the deadoffset, sometimes called the EOD
        // time, be correct.

        Calendar eodCal = Calendar.getInstance(mGoal.mTZ);
        // Midnight today in the goal's timezone plus mDeadline seconds gives today's deadline; the
        // checkmark shows only if the last datapoint is at or after it, so a wrong offset shows or
        // hides it wrongly.
        eodCal.set(Calendar.HOUR_OF_DAY, 0);
        eodCal.set(Calendar.MINUTE, 0);
        eodCal.set(Calendar.SECOND, 0);

        eodCal.add(Calendar.SECOND, mGoal.mDeadline);

        ImageView cm = v.findViewById(R.id.gdv_checkmark);

        if (mGoal.mLastPointDate < (eodCal.getTimeInMillis()/1000)) {
            cm.setVisibility(View.GONE);
        } else {
            cm.setVisibility(View.VISIBLE);
        }

        // update Due by...

        if (mGoal.mJSON.has("dueby")) {
            try {
                JSONObject dueby = mGoal.mJSON.getJSONObject("dueby");
                // Entries are labeled by position: the first two are "Today" and "Tomorrow", later
                // ones use the key's date.
                for (int i = 0; i < dueby.names().length(); i++) {
                    String [] dows = {"Today", "Tomorrow"};
                    String dayname;
                    String key = dueby.names().getString(i);
                    JSONObject value = dueby.getJSONObject(key);
                    if (i < 2) {
                        dayname = dows[i];
                    } else {
                        // The key is turned into a date in the goal's timezone, then shown as
                        // short weekday in the current locale, day number and the suffix from
                        // getDayOfMonthSuffix, via "%s (%d%s)".
                        Calendar cal = Utilities.daystampToCal(key, mGoal.mTZ);
                        String downame = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Utilities.getCurrentLocale(Belvolix.getAppContext()));
                        int dom = cal.get(Calendar.DAY_OF_MONTH);
                        String suffix = Utilities.getDayOfMonthSuffix(dom);
                        dayname = String.format("%s (%d%s)", downame, dom, suffix);

                    }
                    mDuebyKeys[i].setText(dayname);
                    String delta = value.getString("formatted_delta_for_beedroid");
                    String formatted_total = value.getString("formatted_total_for_beedroid");
                    mDuebyDeltas[i].setText(delta);
                    mDuebyTotals[i].setText(formatted_total);
                }
            } catch (JSONException e) {
                Log.w(TAG, "Error parsing dueby.");
                e.printStackTrace();
            }
        }

        // Draw graph
        updateGraph();
    }

    /*
     * updateGraph shows the stored graph image if it is usable, or a placeholder message otherwise
     */
    private void updateGraph() {
        View v = getView();

        // The graph is scaled to fit the view.
        ImageViewTouch graph_view = v.findViewById(R.id.gdv_graph);
        graph_view.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        TextView missing_image_view = v.findViewById(R.id.gdv_missing_image);
        TextView deadbeat_msg_view = v.findViewById(R.id.gdv_deadbeat);
        TextView regenerating_view = v.findViewById(R.id.gdv_regenerating);
        SlidingDrawer sd = v.findViewById(R.id.gdv_infodrawer);

        // Only the file's existence is checked before decoding.
        File f = new File(DataStore.graphFilename(mUsername, mGoalname));
        boolean fileOK = f.exists();

        // Quick way to get the stale graph out of the way when legitimate graph isn't available.
        // Main case this covers is a queued graph, which gets supplanted by a generic icon image.
        if ( !fileOK || mGoal.mQueued || mDeadbeat) {
            graph_view.setVisibility(View.GONE);
            regenerating_view.setVisibility(View.GONE);
            stopBuzzingBee();

            if ( mDeadbeat ) {
                missing_image_view.setVisibility(View.GONE);
                deadbeat_msg_view.setVisibility(View.VISIBLE);
                sd.setVisibility(View.GONE);
            } else {
                missing_image_view.setVisibility(View.VISIBLE);
                deadbeat_msg_view.setVisibility(View.GONE);
                sd.setVisibility(View.VISIBLE);
            }
            return;
        }

        DataStore.graphFilename(mUsername, mGoalname);

        // Set loaded image into view
        Uri imageUri = Uri.parse("file://" + f);

        Activity activity = getActivity();
        int viewWidth  = -1; // Use default width (full bitmap width?)
        int viewHeight = -1; // Use default height (full bitmap height?)

        // Passing -1 for both sizes leaves sizing to DecodeUtils.
        Bitmap bitmap = DecodeUtils.decode(activity, imageUri, viewWidth, viewHeight);
        // ImageViewTouch takes no base matrix here, with zoom limited to between 1x and 3x.
        graph_view.setImageBitmap(bitmap, null, 1, 3);

        missing_image_view.setVisibility(View.GONE);
        deadbeat_msg_view.setVisibility(View.GONE);
        sd.setVisibility(View.VISIBLE);

        // Do we have a stale goal?
        if (DataStore.isGoalStale(mUsername, mGoalname) && !mGoal.mWinner && !mGoal.mLoser) {
            regenerating_view.setVisibility(View.VISIBLE);
            Log.d(TAG, "Goal for "+mUsername+"/"+mGoalname+" is stale, not a winner, and not a loser, so let's make it buzz.");
            startBuzzingBee();
        } else {
            regenerating_view.setVisibility(View.GONE);
            stopBuzzingBee();
        }
        graph_view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Builds a 4-second set of four one-second linear rotations started at 0, 1000, 2000 and 3000
     * ms. They alternate between a clockwise turn about a pivot at 1.75 widths to the right and a
     * counter-clockwise turn about a pivot at 0.75 widths to the left, both at half height. The
     * end listener restarts the set while mBuzzingActive is true.
     */
    private void createBuzzingBee() {
        mBuzzingAnim = new AnimationSet(false);
        RotateAnimation a1 = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 1.75f,
                                                         Animation.RELATIVE_TO_SELF, 0.5f);
        a1.setInterpolator(new LinearInterpolator());
        a1.setDuration(1000);

        mBuzzingAnim.addAnimation(a1);

        RotateAnimation a2 = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, -0.75f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        a2.setInterpolator(new LinearInterpolator());
        a2.setDuration(1000);
        a2.setStartOffset(1000);

        mBuzzingAnim.addAnimation(a2);

        RotateAnimation a3 = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 1.75f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        a3.setInterpolator(new LinearInterpolator());
        a3.setDuration(1000);
        a3.setStartOffset(2000);

        mBuzzingAnim.addAnimation(a3);

        RotateAnimation a4 = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, -0.75f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        a4.setInterpolator(new LinearInterpolator());
        a4.setDuration(1000);
        a4.setStartOffset(3000);

        mBuzzingAnim.addAnimation(a4);

        mBuzzingAnim.setAnimationListener(new AnimationSet.AnimationListener () {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (mBuzzingActive) {
                    mBuzzingView.startAnimation(mBuzzingAnim);
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Needs mBuzzingView from onCreateView. The guard keeps a running animation from being
     * restarted mid-loop when both reload and regenerating ask for it.
     */
    private void startBuzzingBee() {
        if (!mBuzzingActive) {
            Calendar c = Calendar.getInstance();
            mBuzzStartTime = c.getTime();

            if (mBuzzingAnim == null) {
                createBuzzingBee();
            }
            mBuzzingView.setVisibility(View.VISIBLE);
            mBuzzingView.startAnimation(mBuzzingAnim);
            mBuzzingActive = true;
        }
    }

    /**
     * The flag is cleared before clearAnimation so that the end listener, if it fires, does not
     * restart the loop.
     */
    private void stopBuzzingBee() {
        if (mBuzzingActive) {
            mBuzzingActive = false;
            mBuzzingView.setVisibility(View.GONE);
            mBuzzingView.clearAnimation();
            mBuzzStartTime = null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.goalinfo_view, container, false);


        // Set up UI

        mBuzzingView = v.findViewById(R.id.gdv_buzzingbee);

        SlidingDrawer sd = v.findViewById(R.id.gdv_infodrawer);
        if (sd != null) {
            // Opening the info drawer reports a "ui_action"/"goal_info" event.
            sd.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

                @Override
                public void onDrawerOpened() {
                    Belvolix.reportEvent("ui_action", "goal_info", null, 0);
                }
            });
        }

        // Runs for 30 days with a tick each second. onTick redraws only once a goal is set, and
        // onFinish does nothing, so ticks stop after 30 days of uninterrupted running.
        mCountdown = new CountDownTimer(DateUtils.HOUR_IN_MILLIS * 24 * 30, 1000) {
            @Override
            public void onTick(long msecs) {
                if (mGoal != null) {
                    updateCountdown();
                }
            }

            @Override
            public void onFinish() {
            }
        };
        /*
         *  Add duebys
         */
        mDuebyDeltas = new TextView[7];
        mDuebyKeys = new TextView[7];
        mDuebyTotals = new TextView[7];
        mDuebyDeltas[0] = v.findViewById(R.id.gdv_dueby_delta_0);
        mDuebyDeltas[1] = v.findViewById(R.id.gdv_dueby_delta_1);
        mDuebyDeltas[2] = v.findViewById(R.id.gdv_dueby_delta_2);
        mDuebyDeltas[3] = v.findViewById(R.id.gdv_dueby_delta_3);
        mDuebyDeltas[4] = v.findViewById(R.id.gdv_dueby_delta_4);
        mDuebyDeltas[5] = v.findViewById(R.id.gdv_dueby_delta_5);
        mDuebyDeltas[6] = v.findViewById(R.id.gdv_dueby_delta_6);

        mDuebyKeys[0] = v.findViewById(R.id.gdv_dueby_key_0);
        mDuebyKeys[1] = v.findViewById(R.id.gdv_dueby_key_1);
        mDuebyKeys[2] = v.findViewById(R.id.gdv_dueby_key_2);
        mDuebyKeys[3] = v.findViewById(R.id.gdv_dueby_key_3);
        mDuebyKeys[4] = v.findViewById(R.id.gdv_dueby_key_4);
        mDuebyKeys[5] = v.findViewById(R.id.gdv_dueby_key_5);
        mDuebyKeys[6] = v.findViewById(R.id.gdv_dueby_key_6);

        mDuebyTotals[0] = v.findViewById(R.id.gdv_dueby_total_0);
        mDuebyTotals[1] = v.findViewById(R.id.gdv_dueby_total_1);
        mDuebyTotals[2] = v.findViewById(R.id.gdv_dueby_total_2);
        mDuebyTotals[3] = v.findViewById(R.id.gdv_dueby_total_3);
        mDuebyTotals[4] = v.findViewById(R.id.gdv_dueby_total_4);
        mDuebyTotals[5] = v.findViewById(R.id.gdv_dueby_total_5);
        mDuebyTotals[6] = v.findViewById(R.id.gdv_dueby_total_6);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up the countdown timer display to follow each tick
        startCountdown();

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        // Registered on every resume and unregistered in onPause, so screen events only reach the
        // fragment while it is resumed.
        ContextCompat.registerReceiver(getContext(), screenUpdateReceiver, filter, ContextCompat.RECEIVER_EXPORTED);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            stopCountdown();
        } else {
            startCountdown();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which is caught and logged here.
        try {
            getContext().unregisterReceiver(screenUpdateReceiver);
        } catch (java.lang.IllegalArgumentException e) {
            Log.w(TAG, "Receiver not registered.");
        }

        // Stopping the timer here keeps it from updating a paused fragment each second.
        stopCountdown();
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops the countdown while the screen is off and restarts it when the screen turns back on.
     */
    private BroadcastReceiver screenUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                stopCountdown();
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                startCountdown();
            }
        }
    };
}
