package com.belvolix.belvolix.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed view of one goal's JSON. Dates are Unix seconds, and the derived text fields are
 * refreshed by updateSafeDays and updateRanges.
 */
public class Goal {
    private static final String TAG = "Goal";
    /**
     * Only the fields listed are reset; mLastPoints, values, rates and mLoser keep whatever they
     * held.
     */
    public void emptyGoal() {
        mTitle = "";
        mGoalType = "";
        mGoalID = "";
        mUserID = "";
        mSafeDays = "";
        mQueued = false;
        mThumb = null;
        mAutoData = null;
        mIntegery = false;
        mUpdatedAt = Utilities.now();
        mTZ = TimeZone.getDefault();
        mDeadline = 0;
        mGoalDate = 0;
        mLoseDate = 0;
    }
    public Goal(String userID, String goalID) {
        emptyGoal();
        mUserID = userID;
        mGoalID = goalID;
    }
    static public int safeDays(long goal, long lose, long now) {
        // All times are in seconds since the unix epoch.
        // Returns the minimum of the floored whole-day differences, which might be negative.
        int threeday = (int)Math.floor((lose - now) / (24.0 * 3600.0));
        int oneday = (int)Math.floor((goal - now) / (24.0 * 3600.0));
        // return whichever one is smaller.
        return Math.min(threeday, oneday);
    }
    public void updateSafeDays() {
        updateSafeDays(mUpdatedAt);
    }
    public void updateSafeDays(long now) {
        // Without points mSafeDays stays "", which safeDayText shows as "No data yet.", and
        // mWinner is not recomputed.
        if (mLastPoints == null || mLastPoints.length == 0) {
            mSafeDays = "";
        } else {
            int isd = safeDays(mGoalDate, mLoseDate, now);
            mSafeDays = String.format("%d", isd);
            mWinner = isWinner(mLane, mLoser, mLoseDate, mGoalDate, now);
        }
    }
    public void updateRanges(long now) {
        // Integer division truncates to whole days, and elapsed time is capped at the total so the
        // ratio stays at most 100: a 200-day span with 50 days elapsed gives 25.
        Long durtotal = (mGoalDate - mStartDate) / (24 * 60 * 60);
        Long durelapsed = (now - mStartDate) / (24 * 60 * 60);
        if (durelapsed > durtotal) {
            durelapsed = durtotal;
        }
        if (durtotal != 0) {
            mTimeRatio = (int)(((float)durelapsed / (float)durtotal) * 100);
        } else {
            mTimeRatio = 0;
        }
        mDaysToGo = Long.toString((mGoalDate - now) / (24 * 60 * 60));
        mDaysSoFar = Long.toString(durelapsed);
        double goal_diff = mGoalValue - mStartValue;
        double current_diff = mCurValue - mStartValue;
        if (goal_diff != 0.0) {
            // The result is clamped to 0..100 below: start 10, goal 20 and current 25 give 150,
            // which is stored as 100.
            mValueRatio = (int)((current_diff / goal_diff) * 100.0);
        } else {
            mValueRatio = 0;
        }
        if (mValueRatio < 0) {
            mValueRatio = 0;
        }
        if (mValueRatio > 100) {
            mValueRatio = 100;
        }
        mValueToGo = Utilities.shn(mGoalValue - mCurValue, 2, 4);
        mValueSoFar = Utilities.shn(mCurValue - mStartValue, 2, 4);
    }
    public Goal(String userID, TimeZone tz, Bitmap thumb, JSONObject json) {
        setGoal(userID, tz, thumb, json);
    }
    public void setGoal(String userID, TimeZone tz, Bitmap thumb, JSONObject json) {
        mJSON = json;
        // A null zone falls back to the device default, so the later Calendar and day-end math
        // always has a zone.
        if (tz != null) {
            mTZ = tz;
        } else {
            Log.w(TAG, "setGoal: Timezone is null!");
            mTZ = TimeZone.getDefault();
        }
        // Any exception leads to emptyGoal, but fields assigned before the failing key keep their
        // parsed values.
        try {
            mUserID = userID;
            // Base information in the JSON object.
            mGoalID = json.getString("slug");
            mGoalType = json.getString("goal_type");
            mTitle = json.getString("title");
            mQueued = json.getBoolean("queued");
            mEphem = json.getBoolean("ephem");
            if (json.has("integery")) {
                mIntegery = json.getBoolean("integery");
            } else {
                mIntegery = false;
            }
            if (json.has("secret")) {
                mSecret = json.getBoolean("secret");
                mDataPublic = json.getBoolean("datapublic");
            } else {
                mSecret = false;
                mDataPublic = false;
            }
            if (json.has("deadline") && !json.isNull("deadline")) {
                mDeadline = json.getInt("deadline");
            } else {
                mDeadline = 0;
            }
            // On a JSON null, org.json's getString returns the text "null", which this comparison
            // relies on.
            if (json.getString("initval").equals("null")) {
                // No graph data yet.
                mLastPoints = new DataPoint[0];
                mSafeDays = "";            // Indicates nothing else below exists
                mThumb = thumb;
                // This early return leaves the rate, date and range fields as they were; the empty
                // mSafeDays and mLastPoints mark this state.
                return;
            }
            if (json.has("lastdata_buffer")) {
                // The last few datapoints of the goal, not the full list.
                JSONArray ja = json.getJSONArray("lastdata_buffer");
                mLastPoints = new DataPoint[ja.length()];
                for (int i = 0; i < ja.length(); ++i) {
                    try {
                        JSONObject dpobj = ja.getJSONObject(i);
                        DataPoint dp = new DataPoint(dpobj, mUserID, mGoalID);
                        mLastPoints[i] = dp;
                    } catch (JSONException e) {
                        Log.w(TAG, "Cannot access JSONArray element.");
                        // A bad element stays as a null entry, so the array length equals the
                        // buffer length.
                        mLastPoints[i] = null;
                    }
                }
            } else {
                mLastPoints = new DataPoint[0];
            }
            // Info for the "rate" box.
            mRateUnit = json.getString("runits");
            if (mRateUnit == null) {
                mRateUnit = "w";
            }
            mLane = json.getInt("lane");
            mDir = json.getInt("dir");
            mYaw = json.getInt("yaw");     // TODO: I can just use dir instead of yaw.
            mKyoom = json.getBoolean("kyoom");
            if (json.has("autodata")) {
                // "null" and "false" both mean no autodata.
                mAutoData = json.getString("autodata");
                if (mAutoData.equals("null") || mAutoData.equals("false")) {
                    mAutoData = null;
                }
            } else {
                mAutoData = null;
            }
            // This must be set before the road-at-horizon estimate and the updateSafeDays and
            // updateRanges calls below, which use it as "now".
            mUpdatedAt = Utilities.now();
            // The "mathishard" field holds the goal date (in seconds since unix epoch),
            // the value on the goal date and the current rate.
            JSONArray httd = json.getJSONArray("mathishard");
            // Adjust goal date to end of day.
            double goaltime = httd.getDouble(0);
            mGoalDate = Utilities.dayend((long)goaltime, mTZ, mDeadline);
            mCurRate = (float)(httd.getDouble(2));
            mGoalValue = (float)(httd.getDouble(1));
            // Use the server's road at the horizon value if given, otherwise estimate it.
            if (!json.has("rah") || json.getString("rah").equals("null")) {
                // The estimate is the goal value minus the per-second rate times the seconds from
                // today's day end to the goal date: a rate of 1 per 86400-second unit, 10 days
                // left and goal 100 give 90.
                long ldate = Utilities.dayend(mUpdatedAt, mTZ, mDeadline);
                long timeRemaining = mGoalDate - ldate;
                double intervalSecs = Utilities.getRateUnitSecs(mRateUnit);
                double perSecondRate = mCurRate/intervalSecs;
                double remainingAdjustment = perSecondRate*timeRemaining;
                // A zero rate takes the goal value directly, so a 0/0 from a zero unit length
                // never reaches mRoadAtHorizon.
                if (mCurRate == 0.0) {
                    mRoadAtHorizon = mGoalValue;
                } else {
                    mRoadAtHorizon = mGoalValue - remainingAdjustment;
                }
            } else {
                mRoadAtHorizon = json.getDouble("rah");
            }
            // The text is parsed as a double and then truncated; unparsable text goes to the
            // NumberFormatException handler.
            mLoseDate = (long) Double.parseDouble(json.getString("losedate"));
            // Any text other than "true", ignoring case, counts as not lost.
            mLoser = Boolean.parseBoolean(json.getString("lost"));
            if (json.has("delta") && json.has("lanewidth")) {
                mDelta = Double.valueOf(json.getString("delta"));
                mLNW = Double.valueOf(json.getString("lanewidth"));
            } else {
                mDelta = 0.0;
                mLNW = 0.0;
            }
            // This needs mDelta, mLNW, mYaw and mDir, all of which are assigned above.
            computeDeltaSum();
            mCurValue = Float.valueOf(json.getString("curval")).floatValue();
            updateSafeDays(mUpdatedAt);
            mSummary = json.getString("headsum");
            mGraphSum = json.getString("graphsum");
            mSafeSum = json.getString("safesum");
            mBaremin = json.getString("baremin");
            mBareminTotal = json.getString("baremintotal");
            mGoalUnits = json.getString("gunits");
            double datapointdate = Double.parseDouble(json.getString("lastday"));
            mStartValue = Double.valueOf(json.getString("initval"));
            mStartDate = json.getLong("initday");
            mLastPointDate = (long) datapointdate;
            // Last points date
            Calendar cal = Calendar.getInstance(mTZ);
            // The date is formatted in the goal zone as year.month.day, with four-, two- and
            // two-digit zero-padded fields.
            cal.setTimeInMillis(mLastPointDate * 1000L);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            mLastPointDateStr = String.format("%04d.%02d.%02d", year, month, day);
            // This must follow the initval and initday reads, since it uses mStartValue and
            // mStartDate.
            updateRanges(mUpdatedAt);
            mThumb = thumb;
        } catch (JSONException e) {
            Log.w(TAG, "Error parsing JSON user object:" + json.toString() + "," + e.getMessage());
            emptyGoal();
        } catch (NumberFormatException e) {
            Log.w(TAG, "Number format error:" + json.toString() + "," + e.getMessage());
            emptyGoal();
            mUserID = "";
            mGoalID = "";
        }
    }
    // Return true if the goal date is not after the lose date and the goal is within
    // one or two safe days, depending on its lane.
    public boolean nearSuccess() {
        if (mGoalDate > mLoseDate) {
            return false;
        }
        // mSafeDays is compared as text, so "" or any count above 1 is never near; a lane*yaw of
        // -1 passes at 0 days but not at 1.
        if ((mSafeDays.equals("0") && (mLane*mYaw) > -2) ||
            (mSafeDays.equals("1") && (mLane*mYaw) > -1)) {
            return true;
        }
        return false;
    }
    public void computeDeltaSum() {
        if (mLNW == 0.0) {
            mDeltaSum[0] = "c";
            mDeltaSum[1] = "c";
            mDeltaSum[2] = "c";
        } else {
            String bogus = "c";
            if (mYaw <= 0) {
                bogus = "!";
            }
            double []deltas = new double[3];
            // Example: delta -3, yaw 1 and lanewidth 2 give 1, 3 and 5.
            deltas[0] = -1.0 * (mDelta + mYaw * mLNW);
            deltas[1] = -1.0 * mDelta;
            deltas[2] = -1.0 * (mDelta - mYaw * mLNW);
            for (int i = 0; i < 3; ++i) {
                // Negative entries are shown only when mDir is negative; otherwise they become
                // "c", or "!" when yaw is not positive.
                if (deltas[i] >= 0 || mDir < 0) {
                    mDeltaSum[i] = Utilities.shns(deltas[i], 2, 4);
                } else {
                    mDeltaSum[i] = bogus;
                }
            }
        }
    }
    // Return true if the user has pending (as yet unsynced) points on this goal.
    public boolean pointsPending() {
        boolean pending = false;
        // This relies on DataPoint marking points without a server id as "0".
        for (int a = 0; a < mLastPoints.length; ++a) {
            if (mLastPoints[a] != null && "0".equals(mLastPoints[a].mId)) {
                pending = true;
            }
        }
        return pending;
    }
    public String safeDayText(boolean shortTerm) {
        String text = "";
        // The winner and loser checks come first and override the safe-day count.
        if (mWinner) return "FIN";
        if (mLoser)  return "RIP";
        if (mDir * mYaw < 0) {
            if(mBaremin == null || mBaremin.isEmpty()) {
                text = "n/a";
            } else {
                text = mBaremin;
            }
        } else {
            if (mSafeDays == null || mSafeDays.length() == 0) {
                text = "No data yet.";
            } else {
                int dayCount = Integer.parseInt(mSafeDays);
                if (dayCount > 0) {
                    text = mSafeDays + "d";
                } else if (dayCount == 0) {
                    // Due today: show the hours, minutes or seconds left until the deadline.
                    Calendar cal = Calendar.getInstance(mTZ);
                    // Assumes mDeadline is less than a day.
                    cal.add(Calendar.SECOND, -mDeadline);
                    // The clock is shifted back by the deadline, and time is counted to the
                    // shifted midnight: at 14:20 it shows "9h", or "<10h" short-term; the last
                    // hour shows minutes, then seconds.
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int min = cal.get(Calendar.MINUTE);
                    int sec = cal.get(Calendar.SECOND);
                    if (hour < 23 && !shortTerm) {
                        text = String.valueOf(23-hour) + "h";
                    } else if (hour < 23 && shortTerm) {
                        text = "<" + String.valueOf(24-hour) + "h";
                    } else if (min < 59 && !shortTerm) {
                        text = String.valueOf(59-min) + "m";
                    } else if (min < 59 && shortTerm) {
                        text = "<" + String.valueOf(60-min) + "m";
                    } else if (!shortTerm) {
                        text = String.valueOf(59 - sec) + "s";
                    } else {
                        text = "<" + String.valueOf(60 - sec) + "s";
                    }
                } else if (dayCount == -1) {
                    text = "RIP";
                } else {
                    // And just to catch any impossible condition.
                    text = "???";
                }
            }
        }
        return text;
    }
    public String gunits_per_runits_text() {
        // e.g. "2.4 blargles / day"
        String t = Utilities.shn(mCurRate, 2, 4);
        if (mGoalUnits != null && !mGoalUnits.isEmpty()) {
         t += " " + mGoalUnits;
        }
        t += " / " + Utilities.getRateUnitAbbrev(mRateUnit);
        return t;
    }
    public boolean timestampOccurredBeforeToday(long ts) {
        // Returns true if a point at "ts" (a unix timestamp in seconds) occurred before today for the
        // goal in question.
        long now = Utilities.now();
        long today = Utilities.daystart(now, mTZ, mDeadline);
        return ts < today;
    }
    public static boolean isWinner(int lane, boolean loser, long loseDate, long goalDate, double now) {
        // A goal is won once its date is reached and it is not lost, provided the lane is above -2
        // or the goal date is not after the lose date.
        return (goalDate <= now && (lane > -2 || goalDate <= loseDate)) && !loser;
    }
    public String mGoalID;
    public String mUserID;
    public String mTitle;
    public String mGoalType;
    public String mSafeDays;
    public String mSummary;
    public String mGraphSum;
    public String[] mDeltaSum = new String[3];
    public String mSafeSum;
    public String mBaremin;
    public String mBareminTotal;
    public String mAutoData; // Id of autodata service.
    public String mGoalUnits;
    public String mRateUnit;
    public double mStartValue;
    public double mCurValue;
    public long mStartDate;
    public long mGoalDate;
    public long mLoseDate;
    public double mGoalValue;
    public double mRoadAtHorizon;
    public double mCurRate;
    public String mValueToGo;
    public String mValueSoFar;
    public String mDaysToGo;
    public String mDaysSoFar;
    public String mLastPointDateStr;
    public long mLastPointDate;
    public boolean mIntegery;          // Goal is integers only
    public boolean mEphem;             // Ephemeral pseudo goal
    public boolean mSecret;            // Not for public consumption
    public boolean mDataPublic;        // Data not for public consumption
    public boolean mQueued;            // Goal is queued for processing
    public boolean mKyoom;             // Goal aggregates
    public int mLane;                  // Lane of the goal
    public int mDir;                   // Goal direction
    public int mYaw;                   // Yaw of goal
    public int mTimeRatio;             // Percentage of time elapsed
    public int mValueRatio;            // Percentage of value reached
    public boolean mLoser;             // Did you lose
    public boolean mWinner;            // Did you win
    public static final String[] goalTypeNames =
            {"hustler", "biker", "fatloser", "gainer", "inboxer", "drinker", "custom"};
    /**
     * This stays null if setGoal fails before the initval check; an empty array means no graph
     * data or no buffer.
     */
    public DataPoint[] mLastPoints = null;
    public Bitmap mThumb;
    public long mUpdatedAt;
    public double mDelta;
    public double mLNW;
    public int mDeadline;
    public TimeZone mTZ;
    // Raw goal JSON as received.
    public JSONObject mJSON;
}
