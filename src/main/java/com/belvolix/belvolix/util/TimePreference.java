/*
 * A settings item that stores a 24-hour time as an "HH:mm" string and edits it in a TimePicker
 * dialog. onSetInitialValue parses the stored or default string into lastHour and lastMinute, and
 * onCreateDialogView seeds the picker from them. When OK closes the dialog, onDialogClosed reads
 * the picker back, formats it and persists it if the change listener agrees. A listener snaps
 * picked minutes to TIME_PICKER_INTERVAL steps.
 */
package com.belvolix.belvolix.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.belvolix.belvolix.R;

/**
 *  Provide a time preference style list item that unfolds a time picker.
 */
public class TimePreference extends DialogPreference {
    
    //Time Picker Interval (1/5/10/15/30) 
    private static final int TIME_PICKER_INTERVAL = 1;

    /**
     * The last accepted time, which seeds the picker and toString; set from the stored string or
     * on OK.
     */
    private int lastHour=0;
    private int lastMinute=0;
    /**
     * Created by onCreateDialogView and read by onDialogClosed.
     */
    private TimePicker picker=null;       

    /**
     * Stops recursion, since setting the minute in the listener fires the listener again.
     */
    private boolean mIgnoreEvent = false;
    
    private TimePicker.OnTimeChangedListener mTimePickerListener =
        new TimePicker.OnTimeChangedListener(){
            @Override
                public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                if (mIgnoreEvent)
                    return;
                // Never true while the interval is 1. With 15: minute 16 has floor 15 and equals
                // floor+1, so it jumps up to 30; minute 14 falls back to 0; 46 becomes 60, which
                // wraps to 0.
                if (minute%TIME_PICKER_INTERVAL != 0){
                    int minuteFloor = minute-(minute%TIME_PICKER_INTERVAL);
                    minute = minuteFloor + (minute==minuteFloor+1 ? TIME_PICKER_INTERVAL : 0);
                    if (minute == 60)
                        minute = 0;
                    mIgnoreEvent = true;
                    timePicker.setCurrentMinute(minute);
                    mIgnoreEvent = false;
                }
            }
        };

    public TimePreference(Context context) {
        this(context, null);
    }

    public TimePreference(Context ctxt, AttributeSet attrs) { 
        this(ctxt, attrs, 0);
    }

    public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);
        setPositiveButtonText(ctxt.getText(R.string.timepicker_pref_ok));
        setNegativeButtonText(ctxt.getText(R.string.timepicker_pref_cancel));
    }

    @Override
    public String toString() {
        return String.format("%02d:%02d", lastHour, lastMinute);
    }

    @Override 
    protected View onCreateDialogView() {
        // Built on the application context; 24-hour mode matches the "HH:mm" stored form.
        picker = new TimePicker(getContext().getApplicationContext());
        picker.setIs24HourView(true);
        //For SDK<23  : setCurrentHour(Integer currentHour) and setCurrentMinute(Integer currentMinute)
        picker.setCurrentHour(lastHour);
        picker.setCurrentMinute(lastMinute);

        picker.setOnTimeChangedListener(mTimePickerListener);

        return picker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Cancel leaves the fields and stored value untouched.
        if (!positiveResult) {
            return;
        }

        // Clearing focus commits a value still being typed into the picker before it is read.
        picker.clearFocus();
        //For SDK<23  : getCurrentHour() and getCurrentMinute()
        lastHour=picker.getCurrentHour();
        lastMinute=picker.getCurrentMinute();

        String time=String.format("%02d:%02d", lastHour, lastMinute);
        // The fields are updated even if the listener refuses the change; only the persisted
        // string is skipped.
        if (callChangeListener(time)) {
            persistString(time);
        }
    }

    @Override 
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default arrives as a raw string such as "07:30".
        return(a.getString(index));	
    }

    @Override 
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String time=null;

        // Restoring reads the stored string, falling back to the default or "00:00"; otherwise the
        // default is used and saved.
        if (restoreValue) {
            if (defaultValue==null) {
                time=getPersistedString("00:00");
            }
            else {
                time=getPersistedString(defaultValue.toString());
            } 
        } else {
            time=defaultValue==null ? "00:00" : defaultValue.toString();
            if (shouldPersist()) {
                persistString(time);
            }
        }

        // Expects "HH:mm": "07:30" gives hour 7 and minute 30.
        String[] pieces=time.split(":");

        lastHour=Integer.parseInt(pieces[0]);
        lastMinute=Integer.parseInt(pieces[1]);
    }
}
