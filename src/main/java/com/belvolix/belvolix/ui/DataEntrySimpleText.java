package com.belvolix.belvolix.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.util.DataPoint;
import com.belvolix.belvolix.util.Goal;
import com.belvolix.belvolix.util.Utilities;

import java.util.Calendar;
import java.util.Locale;

/**
 * View for data entry as a simple text value with an optional comment.
 */
public class DataEntrySimpleText extends DataEntry {

	private static final String TAG = "DataEntrySimpleText";
	private static final boolean LOCAL_LOGV = false;

	// The preferences we're interested in
	private SharedPreferences mSharedPrefs;

	// UI Inputs:
	private EditText mValueField;  // Value field
	private EditText mCommentField; // Comment field
	private Button mDateButton;	   // Date
	private DatePickerDialog mDatePicker = null; // Date picker dialog
	DataPoint point = null;	   // In-memory data point
	String mDefaultValue = null; // Default value in the absence of previous data
	private int mValueColor; // Value field's default text color

	/// Validate the numeric entry data
	TextWatcher mValueListener = new TextWatcher() {
		public void afterTextChanged(Editable e) {
			if (mValueField == null || point == null) 
				return;
			String entry = mValueField.getText().toString();

			// Set the formatted point text if it is parsable input
			if (DataPoint.parsableValue(entry) && point.fromValueText(entry)) {
				mValueField.setTextColor(mValueColor);
			} else {  // Invalid data entry
				mValueField.setTextColor(Utilities.red_color);
			}
			onSelectionChanged(mValueField.getSelectionStart(), mValueField.getSelectionEnd());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			return;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			return;
		}
	};

	private void onSelectionChanged(int selStart, int selEnd) {
		return;
	}

	// Whether the inputs should be reset on the next reload
	private boolean resetRequest = true;
	private boolean mTodayChosen = false;  // Whether "Today" date option has been chosen.

	/**
	 * Method to set default value
	 */
	public void setDefaultValue(String value) {
		this.mDefaultValue = value;
	};

	/**
	 * Listener that is invoked when the date has been set.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			if (point == null) {
				return;
			}
			// Timestamps on the point are in seconds; a date picked in the dialog goes through
			// Utilities.getTimestamp with the goal's timezone and replaces the timestamp.
			point.mTimestamp = Utilities.getTimestamp(year, monthOfYear, dayOfMonth, mTimezone);
			setDateText();
			// An explicit date is no longer "today", so onResume stops moving it forward.
			mTodayChosen = false;
		} 
	};

	/**
	 * Over-ride setGoalInfo method from fragment to update the point in the local variable
	 */
	public void setGoalInfo(Goal g) {
		super.setGoalInfo(g);
		if (g == null) {
			Log.w(TAG,"setGoalInfo: null goal");
			point = null;
		} else {
			// The point, with any date or value already edited, is kept while the goal and user
			// stay the same. Otherwise a fresh point starts at value "0" and the current time.
			if (point == null || 
					!g.mUserID.equals(point.mUsername) || 
					!g.mGoalID.equals(point.mGoalname)) {
				point = new DataPoint("0", g.mUserID, g.mGoalID);
				point.mTimestamp = Utilities.now();
			}
		}
	}

	/**
	 * Update the displayed date text
	 */
	public void setDateText() {
		if (mDateButton == null || point == null || mGoal == null)
			return;
		// Every space in the date text is doubled on the button label.
		String buttonText = point.dateText(false, mGoal.mDeadline, mTimezone).replace(" ", "  ");
		mDateButton.setText(buttonText);
	}

	/** 
	 * Update the displayed value text
	 */
	public void setValueText() {
		if (mValueField == null || point == null) 
			return;
		int selStart = mValueField.getSelectionStart();
		int selEnd = mValueField.getSelectionEnd();
		// setText fires mValueListener, so the point re-parses its own text here.
		mValueField.setText(point.valueText());
		// The new text can be shorter than the old one, and setSelection past the end throws, so
		// both ends are clamped to the new length.
		if (selStart > mValueField.length()) selStart = mValueField.length();
		if (selEnd > mValueField.length()) selEnd = mValueField.length();
		mValueField.setSelection(selStart, selEnd);
	}

	@Override
	public boolean reload() {
		if (!super.reload()) {
			return false;
		}
		// With no goal, or a cumulative goal with a reset pending, the fields are blanked, or
		// filled with the default value when a goal is set. resetRequest is then cleared, so later
		// reloads keep what the user typed. mDefaultValue is not consumed on this path.
		if (mGoal == null || (mGoal.mKyoom && resetRequest)) {
			if (mValueField != null && mCommentField != null) {
				if (mGoal != null && mDefaultValue != null) {
					mValueField.setText(mDefaultValue);
				} else {
					mValueField.setText("");
				}
				mCommentField.setText("");
			}
			chooseToday();
			resetRequest = false;
			return true;
		}

		/* Reload the previous value from the goal's last data point, only when
		 * it is not a simple kyoom goal */
		if (mGoal.mLastPoints == null || mGoal.mLastPoints.length == 0) { 
			// Goal has no data yet
			if (mValueField != null && mCommentField != null) {
				mValueField.setText("");
				mCommentField.setText("");
			}
			chooseToday();
			return true;
		}

		if (mValueField == null || mCommentField == null)
			return true;

		DataPoint dp = new DataPoint(mGoal.mLastPoints[mGoal.mLastPoints.length-1]);
		try {
			// A parsable default value overrides the last point's value; an unparsable one is
			// ignored and the last value is kept.
			if (mDefaultValue != null)
				dp.mValue = Double.parseDouble(mDefaultValue);
		} catch(NumberFormatException e) {}
		DataPoint pointCopy = new DataPoint(dp);

		// The prefill copy gets the current time and no comment, and it uses the live point's time
		// format so the text matches how the field is displayed.
		pointCopy.mTimestamp = Utilities.now();

		pointCopy.mComment = "";
		if (point != null) 
			pointCopy.mTimeFormat = point.mTimeFormat;

		String valueText = pointCopy.valueText();

		// If the display is not currently dirty or we have a new value
		if (resetRequest && (mDefaultValue != null || !mGoal.mKyoom)) {
			mValueField.setText(valueText);
			mValueField.setSelection(mValueField.length(), mValueField.length());
			mCommentField.setText("");
			resetRequest = false;
		}
		// Consumed after one use, so the default applies to a single reload only.
		mDefaultValue = null;
		return true;
	}

	/*
	 * Unregister the mValueListener watcher before the view is destroyed.
	 */

	public void onDestroyView() {
		if (mValueField != null) {
			mValueField.removeTextChangedListener(mValueListener);
		}
		super.onDestroyView();
	}

	/**
	 * Set Date to today, default deadline&offset, and set flag that date is today selected.
	 */
	private void chooseToday() {
		if (getView() == null) return;

		// Set Date to today.
		Calendar cal = Calendar.getInstance(mTimezone);
		// Default of 10800 seconds (3 hours) when no goal is set; it matches the default in the
		// date button handler.
		long deadline = 3 * 60 * 60;
		if (mGoal != null) {
			deadline = mGoal.mDeadline;
		}
		// The deadline offset is in seconds and is taken off before reading the date, so times
		// before the deadline count as the previous day. With the default 10800 (3 hours), 01:30
		// local becomes 22:30 the day before, and the picker shows yesterday.
		cal.setTimeInMillis(cal.getTimeInMillis() - 1000L*deadline);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		if (mDatePicker != null) {
			mDatePicker.updateDate(year, month, day);
		}
		if (point != null) {
			point.mTimestamp = Utilities.now();
			setDateText();
		}

		mTodayChosen = true;
	}

	/**
	 * Parse the entry form into an (reusable) in-memory data point
	 */
	@Override
	protected DataPoint parsePoint() {
		if (mValueField == null)
			return null;
		String entry = mValueField.getText().toString();
		if (!DataPoint.parsableValue(entry)) {
			Toast.makeText(getActivity(), getText(R.string.de_invalid_point), Toast.LENGTH_SHORT).show();
			return null;
		}

		if (!point.fromValueText(entry)) {
			return null;
		}

		// Load the comment details if any
		if (mCommentField != null) {
			point.mComment = mCommentField.getText().toString();
		}

		// Values under 10 seconds are treated as never set and replaced with the current time.
		if (point.mTimestamp < 10) {
			Log.w(TAG,"parsePoint: Uninitialized timestamp="+point.mTimestamp);
			point.mTimestamp = Utilities.now();
		}
		// If comment is not there and auto-comment is enabled, create a new computed comment
		if (point.mComment.length() == 0 && mSharedPrefs.getBoolean("autoCommentPref", true)) {
			Calendar cal = Calendar.getInstance(mTimezone);
			cal.setTimeInMillis(Utilities.now() * 1000L);
			point.mComment = String.format("via beedroid at %02d:%02d:%02d %s", 
					cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE), 
					cal.get(Calendar.SECOND), 
					mTimezone.getDisplayName(false, Calendar.SHORT,Locale.getDefault()));
		}
		
		// We are updating the data point, so we need to hide the keypad.
		if (mCustomKeyboard != null) {
			mCustomKeyboard.hideCustomKeyboard();
		}

		return point;
	}

	public void resetOnReload() {
		resetRequest = true;
	}

	/** 
	 * Clear data input fields and reinitialize the data. The value input field is
	 * only cleared when keepValue is false.
	 */
	protected void resetInputs(boolean keepValue) {
		if (mCommentField != null)
			mCommentField.setText("");
		if (point != null)
			point.mComment = "";
		// A false keepValue clears the value, so cumulative goals start empty after a submit
		// while others keep the last value.
		if (mValueField != null && !keepValue) 
			mValueField.setText("");
		chooseToday();
	}

	/**
	 * Set whether to allow data input fields to be changed.
	 */
	void setInputsEnabled(boolean en) {
		if (mCommentField != null)		mCommentField.setEnabled(en);
		if (mValueField != null)		mValueField.setEnabled(en);
		if (mDateButton != null)		mDateButton.setEnabled(en);
		View view = getView();
		Button b;
		if ((b = (Button)view.findViewById(R.id.dest_add)) != null)
			b.setEnabled(en);
		if ((b = (Button)view.findViewById(R.id.dest_incr1)) != null)
			b.setEnabled(en);
		if ((b = (Button)view.findViewById(R.id.dest_decr1)) != null)
			b.setEnabled(en);
		if ((b = (Button)view.findViewById(R.id.dest_incr2)) != null)
			b.setEnabled(en);
		if ((b = (Button)view.findViewById(R.id.dest_decr2)) != null)
			b.setEnabled(en);
	}

	/**
	 * Disable the inputs while submitting
	 */
	protected void preSubmit() {
		setInputsEnabled(false);
	}

	/**
	 * Clean up after a submission attempt; the inputs are reset when received is 1.
	 */
	protected void cleanup(int received) {
		if (getView() == null)
			return;
		// Inputs are reset only when received is 1; any other result leaves the entered data in
		// place for another try.
		if (received == 1) 
			resetInputs(!mGoal.mKyoom);
		setInputsEnabled(true);
		hideSoftKeyboard();
	}

	/**
	 * Hide soft keyboard if no longer needed
	 */
	private void hideSoftKeyboard() {
		if (getActivity().getCurrentFocus() != null && 
				getActivity().getCurrentFocus() instanceof EditText) {
			InputMethodManager imm = 
					(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm == null) {
				return;
			} 
			if (mCommentField == null) return;
			// The comment field's window token works for any EditText in this fragment's window.
			imm.hideSoftInputFromWindow(mCommentField.getWindowToken(), 0);
		}
		// Also hide our custom keyboard
		if (mCustomKeyboard != null)
			mCustomKeyboard.hideCustomKeyboard();
	}

	// When initializing the view, show all the sections as configured
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState) {
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(Belvolix.getAppContext());
		resetRequest = true;
		return inflater.inflate(R.layout.dataentrysimpletext_view, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();		
	}

	@Override
	public void onResume() {
		// Re-running chooseToday keeps a "today" choice current if the fragment resumes after the
		// day has rolled over.
		if (mTodayChosen)
			chooseToday();
		super.onResume();
	}

	// Set up all the listeners for the date and time buttons
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View v = getView();

		if (mCustomKeyboard != null) {
			mCustomKeyboard.registerEditText((EditText) v.findViewById(R.id.dest_value));
		}

		Button b;
		b = (Button)v.findViewById(R.id.dest_add);
		Button bd1, bi1, bd2, bi2;
		bi1 = (Button)v.findViewById(R.id.dest_incr1);
		bd1 = (Button)v.findViewById(R.id.dest_decr1);
		bi2 = (Button)v.findViewById(R.id.dest_incr2);
		bd2 = (Button)v.findViewById(R.id.dest_decr2);
		if (b != null) {
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					addPoint();
				}
			});
		}
		if (bi1 != null) {
			bi1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (point == null) {
						return;
					}
					// 86400 seconds, one day. It shifts the current timestamp and keeps its time
					// of day.
					point.mTimestamp += 60*60*24; // Add a day to this date
					setDateText();
					mTodayChosen = false;
				}
			});
		}
		if (bd1 != null) {
			bd1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (point == null) {
						return;
					}
					point.mTimestamp -= 60*60*24; // Minus a day to this date
					setDateText();
					mTodayChosen = false;
				}
			});
		}
		if (bi2 != null) {
			bi2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (point == null) {
						return;
					} 
					// Plus one to the value
					point.mValue = point.mValue+1;
					setValueText();
				}
			});
		}
		if (bd2 != null) {
			bd2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (point == null) {
						return;
					}
					// Minus one to the value
					point.mValue = point.mValue-1;
					setValueText();
				}
			});
		}

		if ((mDateButton = (Button)v.findViewById(R.id.dest_date)) != null) {
			setDateText();
			mDateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (point == null || mTimezone == null) {
						Log.w(TAG, "mDateButton::onClick: point or timezone is null");
						return;
					}
					long deadline = 3 * 60 * 60;
					if (mGoal != null) {
						deadline = mGoal.mDeadline;
					}
					int []ymd = Utilities.getYearMonthDay(point.mTimestamp, deadline, mTimezone);
					mDatePicker = new DatePickerDialog(getActivity(),
							mDateSetListener, ymd[0], ymd[1], ymd[2]);
					mDatePicker.setButton(DatePickerDialog.BUTTON_NEUTRAL, "Today", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			        		chooseToday();
			            }
			        });
					mDatePicker.show();
				}
			});
		}

		mValueField = (EditText)v.findViewById(R.id.dest_value);
		if (mValueField != null) {
			// The original color is captured before the listener can turn the text red, so valid
			// input can restore it.
			mValueColor = mValueField.getCurrentTextColor();
			mValueField.addTextChangedListener(mValueListener);
		}

		mCommentField = (EditText)v.findViewById(R.id.dest_comment);
	}
}
