/*
 * Holds one datapoint of a goal: value, comment, timestamp, optional daystamp and sync state. A
 * point is built from server JSON, copied from another point, or created empty and filled by set
 * or fromValueText. toJSON writes it back for syncing, and toUrText joins dateText and valueText
 * for display. fromValueText sets mTimeFormat, which later makes valueText print h:mm[:ss] instead
 * of a decimal.
 */
package com.belvolix.belvolix.util;

import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DataPoint {
    private static final String TAG = "DataPoint";
    /**
     * Defaults to "" so toJSON always writes a requestid string.
     */
    public String mRequestId = "";
    public String mId = "";
    public String mUsername;
    public String mGoalname;
    // Copy constructor.
    public DataPoint(DataPoint src) {
        // Copies each instance field; the String fields are immutable, so sharing their references
        // is enough.
        mId = src.mId;
        mUsername = src.mUsername;
        mGoalname = src.mGoalname;
        mTimestamp = src.mTimestamp;
        mDaystamp = src.mDaystamp;
        mUpdatedAt = src.mUpdatedAt;
        mValue = src.mValue;
        mComment = src.mComment;
        mRequestId = src.mRequestId;
        mTimeFormat = src.mTimeFormat;
        mState = src.mState;
    }
    // Creation from JSON object.
    public DataPoint(JSONObject json, String username, String goalname) {
        mUsername = username;
        mGoalname = goalname;
        try {
            // A point without an "id" gets "0", which toJSON treats as having no server id and
            // leaves out.
            if (json.has("id")) {
                mId = json.getString("id");
            } else {
                mId = "0";
            }
            // comment, timestamp and value are required; if one is missing the rest of the try is
            // skipped, so fields read before it keep their new values and later ones keep their
            // defaults.
            mComment = json.getString("comment");
            mTimestamp = json.getLong("timestamp");
            mValue = json.getDouble("value");
            if (json.has("daystamp")) {
                mDaystamp = json.getString("daystamp");
            }
            if(json.has("state")) {
                mState = json.getString("state");
            }
        } catch (JSONException e) {
            Log.w(TAG, "DataPoint: JSONException:" + e.toString());
        }
        // Runs even after a JSON failure, so mUpdatedAt always equals whatever mTimestamp ended up
        // as.
        mUpdatedAt = mTimestamp;
    }
    // Empty datapoint for filling in later.
    public DataPoint(String id, String username, String goalname) {
        mId = id;
        mUsername = username;
        mGoalname = goalname;
    }
    public void setUpdatedAt(long updatedat) {
        mUpdatedAt = updatedat;
    }
    public void setRequestId(String id) { mRequestId = id; }
    public void setState(String state) { mState = state; };
    /**
     * Resets mUpdatedAt to the new timestamp but leaves mTimeFormat and mState unchanged.
     */
    public void set(long timestamp, double value, String comment) {
        mTimestamp = timestamp;
        mValue = value;
        mComment = comment;
        mUpdatedAt = timestamp;
    }
    public String toString(TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        // Timestamps are in seconds, while Calendar needs milliseconds. The result is year,
        // 1-based month and day without padding, then the value and the quoted comment.
        cal.setTimeInMillis(mTimestamp * 1000L);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return Integer.toString(year) + " " + Integer.toString(month) + " " + Integer.toString(day) + " " + Double.toString(mValue) + " \"" + mComment + "\"";
    }
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // An id of "0" marks a point the server has not numbered yet.
            if (!mId.equals("0")) {
                json.put("id", mId);
            }
            json.put("timestamp", mTimestamp);
            if (mDaystamp != null) {
                json.put("daystamp", mDaystamp);
            }
            json.put("value", mValue);
            json.put("comment", mComment);
            json.put("requestid", mRequestId);
            json.put("updated_at", mUpdatedAt);
            json.put("state", mState);
        } catch (JSONException e) {
            // Callers must handle a null result; org.json rejects non-finite doubles such as a NaN
            // mValue.
            json = null;
        }
        return json;
    }
    public boolean fromValueText(String vstr) {
        // Runs on the untrimmed string, since valuePattern already allows surrounding whitespace.
        if (!parsableValue(vstr)) {
            return false;
        }
        String edited = vstr.trim();
        // The digits-"st" form passes parsableValue but is refused here, returning false with
        // mValue unchanged.
        if (edited.contains("st")) {
            return false;
        }
        // Colon forms are read as hours:minutes[:seconds], with an empty leading part counting as
        // 0: "1:30" gives 1.5, ":30" gives 0.5 and "1:30:36" gives 1.51. A leading sign applies to
        // the whole time: "-1:30" gives -1.5.
        Matcher matcher = timematcher.matcher(edited);
        double value;
        try {
            if (matcher.matches()) {
                mTimeFormat = true;
                // The sign is stripped so each part parses as plain digits; it is put back in
                // front of the total below.
                String[] parts = edited.replaceFirst("^[\\+\\-]", "").split(":");
                double [] numbers = new double[parts.length];
                for (int i=0; i < parts.length; ++i) {
                    // Java's split keeps leading empty strings, so ":30" gives ["", "30"], and the
                    // empty hours part becomes 0.
                    if (parts[i].length() > 0) {
                        numbers[i] = Double.parseDouble(parts[i]);
                    } else {
                        numbers[i] = 0.0;
                    }
                }
                value = 0.0;
                double mins = 0.0;
                double secs = 0.0;
                switch (parts.length) {
                    case 1: {
                        mins = numbers[0];
                        break;
                    }
                    case 2: {
                        value = numbers[0];
                        mins = numbers[1];
                        break;
                    }
                    case 3: {
                        value = numbers[0];
                        mins = numbers[1];
                        secs = numbers[2];
                        break;
                    }
                    default: {
                        throw new NumberFormatException("Invalid format.");
                    }
                }
                // For "1:30:36": 1 + 30/60 + 36/3600 = 1.51. This becomes decimal text so both
                // branches share the parse below.
                edited = (edited.startsWith("-") ? "-" : "") + Double.toString(value + mins / 60.0 + secs / 3600.0);
            } else {
                mTimeFormat = false;
                // TODO: International numbers?
            }
            // A failure here returns false before mValue is assigned, so a rejected string never
            // changes the value.
            value = Double.parseDouble(edited);
        } catch (NumberFormatException ne) {
            Log.w(TAG, "fromValueText: Invalid value = " + edited);
            return false;
        }
        mValue = value;
        return true;
    }
    /**
     * A daystamp, when present, takes priority over the timestamp for the date text.
     */
    public String dateText(boolean ago, long today, TimeZone tz) {
        if (mDaystamp != null) {
            return Utilities.daystampToUrDate(mDaystamp, today, ago);
        } else {
            return Utilities.timestampToUrDate(mTimestamp, today, tz, ago);
        }
    }
    public String valueText() {
        String text;
        if (mTimeFormat) {
            int hours, mins, secs;
            // Adding half a second before flooring rounds to the nearest second. For 1.51, minutes
            // are floor(30.608) = 30 and seconds floor(36.5) = 36, giving "1:30:36".
            double epsilon = 1.0 / (60.0 * 60.0) / 2.0; // Half a second
            if (mValue >= 0.0) {
                hours = (int)Math.floor(mValue + epsilon);
                mins = (int)Math.floor((mValue + epsilon - hours) * 60.0);
                secs = (int)Math.floor(((mValue + epsilon - hours) * 60.0 - mins) * 60.0);
                text = String.format("%d:%02d", hours, mins);
            } else {
                // Negative values are split from their absolute value, and a single minus is
                // printed in front, so -1.5 gives "-1:30".
                hours = (int)Math.floor(-mValue + epsilon);
                mins = (int)Math.floor((-mValue + epsilon - hours) * 60.0);
                secs = (int)Math.floor(((-mValue + epsilon - hours) * 60.0 - mins) * 60.0);
                text = String.format("-%d:%02d", hours, mins);
            }
            // Seconds are shown only when nonzero, so 1.5 prints "1:30".
            if (secs != 0) {
                text = text + String.format(":%02d", secs);
            }
        } else {
            // TODO: international format.
            text = Utilities.shn(mValue, 4, 6);
        }
        return text;
    }
    public String toUrText(boolean today, long todayTime, TimeZone tz) {
        String dateText = dateText(today, todayTime, tz);
        String valueText = valueText();
        String text;
        // mComment must be non-null; an empty comment leaves out the quotes entirely.
        if (mComment.length() == 0) {
            text = dateText + " " + valueText;
        } else {
            text = dateText + " " + valueText + " \"" + mComment + "\"";
        }
        return text;
    }
    /**
     * Set only by fromValueText and the copy constructor, so points built from JSON display as
     * decimals.
     */
    public boolean mTimeFormat=false;
    public long mTimestamp = 1;
    /**
     * When null, the date text comes from mTimestamp and toJSON leaves out "daystamp".
     */
    public String mDaystamp;
    public long mUpdatedAt;
    public double mValue;
    public String mComment = "";

    // Datapoint sync states.
    public static final String STATE_CONFIRMED = "cnf";
    public static final String STATE_UPDATED = "upd";
    public static final String STATE_DELETED = "del";
    public static final String STATE_ADDED = "add";

    /**
     * New points start confirmed until setState or a JSON "state" changes it.
     */
    public String mState = STATE_CONFIRMED;

    // Parsing regexes for datapoint values.
    private static Pattern valuePattern = Pattern.compile("^\\s*(?:[\\+\\-]?(?:\\d+\\.?\\d*|\\.\\d+)|[\\+\\-]?(?:\\d*\\:[0-5]\\d(?:\\:[0-5]\\d)?|0?0?\\:\\d\\d)|\\d+st(?:\\d+\\.?\\d*|\\.\\d+)?)\\s*$");
    /**
     * Colon-time branch of valuePattern; used with matches(), so the whole trimmed string must
     * fit.
     */
    private static Pattern timematcher = Pattern.compile("[\\+\\-]?(?:\\d*\\:[0-5]\\d(?:\\:[0-5]\\d)?|0?0?\\:\\d\\d)");
    /**
     * Accepts signed decimals such as "+.5", colon times whose minutes and seconds fields match
     * [0-5]\d (as well as the short ":dd" form), and the digits-"st" form, with optional
     * surrounding whitespace.
     */
    public static boolean parsableValue(String str) {
        Matcher m = valuePattern.matcher(str);
        return m.matches();
    }
}
