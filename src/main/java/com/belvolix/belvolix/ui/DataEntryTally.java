/*
 * Tally entry screen for a goal, built around one integer count, mCount. The count is compared
 * with a baseline from getCurCount to drive the pending indicator and to block submits that add
 * nothing. Tapping the count opens TallyCounterView through startCounter. When that activity
 * returns, updateCounter rereads the count from shared preferences under a key for this user and
 * goal. Submitting turns the count into a new DataPoint through parsePoint. After the submit,
 * cleanup clears the stored count, but only for cumulative goals.
 */
package com.belvolix.belvolix.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.util.DataPoint;
import com.belvolix.belvolix.util.Utilities;

import java.util.Calendar;
import java.util.Locale;

/**
 * Fragment for data entry of Tally Goal.
 */
public class DataEntryTally extends DataEntry {

	private static final int ACTIVITY_TALLYCOUNTER = 0;
	private static final String TAG = "DataEntryTally";
	private static final boolean LOCAL_LOGV = false;

	// The preferences we're interested in
	private SharedPreferences mSharedPrefs;
	/**
	 * Holds -1 until setDefaultValue or reload sets it; it also serves as the fallback when no
	 * count is stored in preferences.
	 */
	private int mCount = -1;	 // Current tally count
	private String mGoalType = "";
	private String mResetButton = "";

	/**
	 * Set by onActivityResult when the returned count differs from the goal's value, so that
	 * onResume can show the pending indicator; resetCounter and cleanup clear it.
	 */
	boolean pendingAdd = false;  // Whether the counter holds a value not yet submitted

	@Override
	public void setDefaultValue(String value) {
		super.setDefaultValue(value);
		if (value == null) return;
		try {
			// The cast truncates toward zero, so "3.7" becomes 3 and "-2.5" becomes -2; text that
			// cannot be parsed leaves mCount unchanged.
			mCount = (int)(Double.parseDouble(value));
		} catch(NumberFormatException e) {
		}
	};

	private void updateCounter() {
		if (getView() == null) {
			Log.w(TAG, "updateCounter: Attempted before view is created");
			return;
		}
		// A count stored for this user and goal takes priority; mCount is used only when no such
		// key exists.
		mCount = mSharedPrefs.getInt(
				TallyCounterView.getPrefKey(mUsername, mGoalname), mCount);
		TextView tv = (TextView)getView().findViewById(R.id.detl_count);
		if (tv != null) tv.setText(String.valueOf(mCount));
		updateSubmitStatus();
	}

	/**
	 * Baseline count: 0 for cumulative goals or when there is no point list. Otherwise it is the
	 * floored value of the last point, or of mCurValue when the list is empty. For example, a last
	 * value of 12.9 gives 12.
	 */
	private int getCurCount() {
		if (mGoal == null || mGoal.mKyoom || mGoal.mLastPoints == null)
			return 0;
		return (int)(mGoal.mLastPoints.length == 0 ? 
				Math.floor(mGoal.mCurValue) :
					Math.floor(mGoal.mLastPoints[mGoal.mLastPoints.length-1].mValue));
	}

	private void resetCounter() {
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		// Removing the key first means updateCounter falls back to the baseline that was just
		// placed in mCount.
		editor.remove(TallyCounterView.getPrefKey(mUsername, mGoalname));
		editor.commit();
		mCount = getCurCount();
		pendingAdd = false;
		this.updateCounter();
	}

	public void startCounter() {
		if (mGoal == null) {
			Log.w(TAG, "startCounter: Attempted before goal is set");
			return;
		}
		Intent intent = new Intent(getActivity(), TallyCounterView.class);
		intent.putExtra("user", mUsername);
		intent.putExtra("goal", mGoalname);
		// onActivityResult handles the return from this activity and does not check requestCode or
		// resultCode.
		intent.putExtra("val", mCount);
		intent.putExtra("goaltype", mGoalType);
		if (mGoal != null)
			intent.putExtra("safesum", mGoal.mSafeSum);
		startActivityForResult(intent, ACTIVITY_TALLYCOUNTER);
	}

	public void updateSubmitStatus() {
		TextView tv = (TextView)getView().findViewById(R.id.detl_pendingadd);
		if (tv != null)
			tv.setVisibility(mCount != getCurCount() ? View.VISIBLE: View.INVISIBLE);
	}

	@Override
	public boolean reload() {
		if (!super.reload()) {
			return false;
		}
		if (mGoal == null) return false;
		// Starts from the baseline; updateCounter then replaces it with the stored count, if there
		// is one.
		mCount = getCurCount();
		updateCounter();

		if (mGoal.mKyoom) {
			mGoalType = getResources().getString(R.string.detl_cumulative);
			mResetButton = getResources().getString(R.string.detl_cumulative_reset);
		} else {
			mGoalType = getResources().getString(R.string.detl_odometer);
			mResetButton = getResources().getString(R.string.detl_odometer_reset);
		}
		Button b = (Button)this.getView().findViewById(R.id.detl_reset);
		TextView tv = (TextView)getView().findViewById(R.id.detl_goaltype);
		if (tv != null) {
			tv.setText(mGoalType);
			b.setText(mResetButton);
		}
		return true;
	}

	/**
	 * Parse the entry form into a new data point
	 */
	@Override
	protected DataPoint parsePoint() {
		DataPoint point = new DataPoint("0", mUsername, mGoalname);
		point.mTimestamp = Utilities.now();
		// For non-cumulative goals the count starts at the last value, so the submitted value is
		// the new running total rather than an increment.
		point.mValue = mCount;

		Calendar cal = Calendar.getInstance(mTimezone);
		// The timestamp is in seconds, while Calendar works in milliseconds.
		cal.setTimeInMillis(point.mTimestamp*1000);

		if (mSharedPrefs.getBoolean("autoCommentPref", true)) {
			point.mComment = String.format("via tallybeedroid at %02d:%02d:%02d %s", 
					cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE), 
					cal.get(Calendar.SECOND), 
					mTimezone.getDisplayName(false, Calendar.SHORT,Locale.getDefault()));
		} else {
			point.mComment = "";
		}
		return point;
	}

	@Override
	protected void preSubmit() {
	}

	@Override
	protected void cleanup(int received) {
		if (mGoal == null || getView() == null) {
			Log.w(TAG, "cleanup: Attempted before goal is set or view is created");
			return;
		}
		// Only cumulative goals clear the stored count; non-cumulative goals keep counting from
		// their current total.
		if (mGoal.mKyoom) this.resetCounter();
		pendingAdd = false;
		updateSubmitStatus();
	}

	// When initializing the view, show all the sections as configured
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState) {
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(Belvolix.getAppContext());
		return inflater.inflate(R.layout.dataentrytally_view, container, false);
	}

	// Set up the listeners for the tally controls
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View v = getView();

		Button b;
		if ((b = (Button)v.findViewById(R.id.detl_reset)) != null) {
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					resetCounter();
				}
			});
		}

		TextView countView;
		if ((countView = (TextView) v.findViewById(R.id.detl_count)) != null) {
			countView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startCounter();
				}	
			});
		}

		if ((b = (Button)v.findViewById(R.id.detl_add)) != null) {
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A count equal to the baseline adds nothing new, so the user sees a message
					// and no point is submitted.
					if (mCount == getCurCount()) {
						Toast.makeText(getActivity(), getText(R.string.detl_no_data), Toast.LENGTH_SHORT).show();;
						return; // Do nothing
					}

					addPoint();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (pendingAdd) {
			if(getView() != null) {
				TextView tv = (TextView)getView().findViewById(R.id.detl_pendingadd);
				if (tv != null) tv.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Runs before the check below so that mCount reflects whatever the counter activity
		// stored.
		updateCounter();
		if (mGoal == null) {
			Log.w(TAG, "onActivityResult: Called without goal set");
			return;
		}
		// A non-cumulative goal compares against the truncated mCurValue. For example, with 10.6
		// and a count of 11, 11 does not equal 10, so pendingAdd is set.
		if ((mGoal.mKyoom && mCount != 0) ||
				(!mGoal.mKyoom && mCount != (int)(mGoal.mCurValue))) {
			pendingAdd = true;
		}
	}
}
