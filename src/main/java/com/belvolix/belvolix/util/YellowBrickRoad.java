package com.belvolix.belvolix.util;

import java.util.Calendar;

/**
 *  Goal road container class.  Ensures proper value, rate and date scheme.
 */
public class YellowBrickRoad {

    /**
     * Bit flags that can be combined into mGoalMask.
     */
    public static int GOALDATE_FLAG = 1;
    public static int GOALVALUE_FLAG = 2;
    public static int GOALRATE_FLAG = 4;
    
    public int mGoalMask;

    public String mGoalValue;
    public String mGoalRate;
    public long mGoalDate;

    /** 
     *  Flat road: goal date set to now, value and rate set to zero.
     */
    public void flatRoad() {
        // Unix seconds, unlike the milliseconds GoalTimer uses.
        mGoalDate = Calendar.getInstance().getTimeInMillis()/1000;
        mGoalRate = "0";
        mGoalValue = "0";
        // A flat road counts as date and rate set; the value is not flagged.
        mGoalMask = GOALDATE_FLAG | GOALRATE_FLAG;
    }

    /**
     *  Sets the road according to the mask.
     *
     *  @param mGoalDate   Goal date.
     *  @param mGoalValue  Goal value.
     *  @param mGoalRate   Goal rate.
     *  @param mGoalMask   Goal mask.
     */
    public void adjust(long mGoalDate, String mGoalValue, String mGoalRate, int mGoalMask) {
        int setCnt = 0;
        if ((mGoalMask & GOALVALUE_FLAG) != 0) {
            this.mGoalValue = mGoalValue;
            ++setCnt;
        } else {
            // Fields not in the mask are blanked.
            this.mGoalValue = "";
        }
        if ((mGoalMask & GOALRATE_FLAG) != 0) {
            this.mGoalRate = mGoalRate;
            ++setCnt;
        } else {
            this.mGoalRate = "";
        }
        // The date is kept if flagged, or if at most one of value and rate is set. Example: mask 6
        // (value and rate) gives date 0; mask 2 keeps the date.
        if ((mGoalMask & GOALDATE_FLAG) != 0 || setCnt <= 1) {
            this.mGoalDate = mGoalDate;
        } else {
            this.mGoalDate = 0;
        }
        this.mGoalMask = mGoalMask;
    }

    /** 
     *  Constructor.
     *
     *  Initialise to a flatroad.
     */
    public YellowBrickRoad() {
        flatRoad();
    }

}
