package com.belvolix.belvolix.util;

/**
 *  The data needed to create a Goal.  Mirrors the Goal class in many respects,
 *  but more container friendly.
 */
public class NewGoal {

    public String mUserID;
    public String mGoalID;
    public String mCurValue;
    public String mTitle;
    public String  mGoalType;
    public boolean mEphem;
    public boolean mSecret;
    public boolean mDataPublic;

    /**
     * Every new goal starts with a flat road.
     */
    public YellowBrickRoad mYBR = new YellowBrickRoad();
    
    /**
     *  Emptifies the goal.
     */
    public void emptyGoal() {
        // Leaves a blank custom goal whose goal date is 0.
        mUserID = mGoalID = "";
        mTitle = mCurValue = "";
        mGoalType="custom";
        mYBR.mGoalRate = mYBR.mGoalValue = "";
        mYBR.mGoalDate = 0;
        mEphem = mSecret = mDataPublic = false;
    }
    
    /**
     *  Extracts (pertinent) data from the Goal class.
     *
     *  @param goal  The Goal to copy from.
     */
    public NewGoal(Goal goal) {
        mUserID = goal.mUserID;
        mGoalID = goal.mGoalID;
        mGoalType = goal.mGoalType;
        // Numbers are turned into strings here. The goal's current rate becomes the road rate.
        mYBR.mGoalValue = Utilities.shn(goal.mGoalValue, 2, 4);
        mYBR.mGoalRate = Utilities.shn(goal.mCurRate, 2, 3);
        mCurValue = Utilities.shn(goal.mCurValue, 2, 4);
        mYBR.mGoalDate = goal.mGoalDate;
        mTitle = goal.mTitle;
        // Secret and public data are not copied, so they stay false.
        mEphem = goal.mEphem;
    }
    
    /**
     *  Empty goal constructor, requires essential IDs to distinguish.
     */
    public NewGoal(String mUserID, String mGoalID, String mGoalType) {
        // Blanks everything first; the given IDs and type are then written over the blanks.
        emptyGoal();
        this.mUserID = mUserID;
        this.mGoalID = mGoalID;
        this.mGoalType = mGoalType;
    }
}
