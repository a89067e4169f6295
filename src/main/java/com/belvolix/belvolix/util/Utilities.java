/*
 * Static helpers shared across the app: formatting numbers and goal dates, computing day
 * boundaries in a user's time zone, turning update and entry stamps into relative phrases,
 * choosing goal colors, sorting goal and datapoint JSON, and reaching AccountManager,
 * SharedPreferences, FCM and the widget pinning API. Many methods take the application context
 * from Belvolix.getAppContext() rather than as a parameter, so that context must exist before they
 * run. Per-user data such as time zones and goal lists comes from DataStore, keyed by account
 * name. Some state is shared statically: the color ints filled by initResources, the lazily cached
 * ConnectivityManager, and the "PushDetails" and "UtilitiesData" preference files that several
 * methods write.
 */
package com.belvolix.belvolix.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.GoalWidget;
import com.belvolix.belvolix.GoalWidgetPinnedReceiver;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.client.BelvolixAPI;
import com.belvolix.belvolix.client.NetworkUtilities;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {
	private static final String TAG = "Utilities";
    private static final boolean LOCAL_LOGV = false;
    private static final String UTILITIES_DATA = "UtilitiesData";
    /**
     * The 36 characters getRandomString draws from: ten digits and the lowercase letters.
     */
    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";
	
	public static TimeZone NYTZ = TimeZone.getTimeZone("America/New_York");
	
	/**
	 * 365.25 days, so getRateUnitSecs gives a year as 365.25 * 86400 = 31557600 seconds and a
	 * month as a twelfth of that, 2629800 seconds.
	 */
	public static double DIY = 365.25;
	/**
	 * 86400 seconds, held as a double so products with it stay in floating point.
	 */
	public static double SID = 24 * 60 * 60;
	
	// static 'global's. make sure to call initReources()
	private static Resources resources;
	/**
	 * These color ints are filled by initResources and hold 0 until getColor first triggers that
	 * call, so read them only after getColor has run.
	 */
	public static int red_color;
	public static int green_color;
	public static int orange_color;
	public static int blue_color;
	public static int yellow_color;
	public static int black_color;
	public static int gray_color;
    public static int lightred_color;
    public static int lightgray_color;
	
	// default sign prefixes for shn
	private static final String[] sdefault = {"-",""}; 

	/**
	 * Blocks on AccountManagerFuture.getResult, so call it from a worker thread, not the main
	 * thread. The token type requested is "com.belvolix.belvolix".
	 */
	public static String tryGetAuthToken(Account account) throws AuthenticatorException, IOException {
		AccountManager aMgr = AccountManager.get(Belvolix.getAppContext());
        
        Bundle result = null;
        // With ntry = 1 the loop body runs once, with itry = 1 and a wait of itry * 5 = 5 seconds;
        // raising ntry adds attempts that wait 10, 15 and more seconds.
        int itry = 1;
        int ntry = 1;
        for (itry = 1; itry < ntry + 1; itry++ ) {
        	// notifyAuthFailure is false, so no notification is posted when credentials are
        	// needed; the returned bundle then holds no KEY_AUTHTOKEN.
        	AccountManagerFuture<Bundle> request = 
        				aMgr.getAuthToken( account,
        					   			   "com.belvolix.belvolix", 
								   		   null, // options
								   		   false, // notifyAuthFailure
								   		   null, // callback
								   		   null);// handler
       		try {
				result = request.getResult(itry * 5, TimeUnit.SECONDS);
			} catch (OperationCanceledException e) {
				// A canceled or timed-out request goes on to the next attempt; after the last one
				// result is still null and null is returned. AuthenticatorException and
				// IOException from getResult are not caught and reach the caller.
				Log.w(TAG, "Auth token request timed out. Trying again for " + account.name + ":" + e);
				continue;
			}
            if ( result == null ) continue; // retry code
            break;
        }
        if ( result == null ) {
           	return null;
        }
        // Bundle.getString returns null when the key is absent, so callers must handle a null
        // token as well as a null result.
        return result.getString(AccountManager.KEY_AUTHTOKEN);
	}
	
	/**
	 * Maps the one-letter rate unit h, d, w, m or y to its adjective; null and any other value
	 * fall back to "weekly", the same default the two methods below use.
	 */
	public static String getRateUnitAdj(String runits) {
		if (runits == null)
			return "weekly";
		
		if (runits.equals("h"))
			return "hourly";
		if (runits.equals("d"))
			return "daily";
		if (runits.equals("w"))
			return "weekly";
		if (runits.equals("m"))
			return "monthly";
		if (runits.equals("y"))
			return "yearly";
		return "weekly"; // Maybe do something better here?
	}
	
	/**
	 * Abbreviations for the same units as getRateUnitAdj, with "wk" for null and unknown values.
	 */
	public static String getRateUnitAbbrev(String runits) {
		if (runits == null)
			return "wk";
		
		if (runits.equals("h"))
			return "hr";
		if (runits.equals("d"))
			return "day";
		if (runits.equals("w"))
			return "wk";
		if (runits.equals("m"))
			return "mo";
		if (runits.equals("y"))
			return "yr";
		return "wk"; // Maybe do something better here?
	}
	
	/**
	 * Length of one rate unit in seconds: h 3600, d 86400, w 604800, m 2629800, y 31557600. Null
	 * and unknown units keep the initial weekly value, 604800.
	 */
	public static double getRateUnitSecs(String runits) {
		double res = SID * 7;
		
		if (runits == null)
			res = SID * 7;
		else if (runits.equals("h"))
			res = 3600;
		else if (runits.equals("d"))
			res = SID;
		else if (runits.equals("w"))
			res = SID * 7;
		else if (runits.equals("m"))
			res = DIY * SID / 12.0;
		else if (runits.equals("y"))
			res = DIY * SID;
		
		return res;
	}
	
	/**
	 * Must run before any color field is read; getColor calls it the first time resources is null,
	 * and resources then serves as the flag that the fields are filled.
	 */
	private static void initResources() {
		resources = Belvolix.getAppContext().getResources();
		red_color = resources.getColor(R.color.beebrain_red);
		green_color = resources.getColor(R.color.beebrain_green);
		orange_color = resources.getColor(R.color.beebrain_orange);
		blue_color = resources.getColor(R.color.beebrain_blue);
		yellow_color = resources.getColor(R.color.beebrain_yellow);
		black_color = resources.getColor(R.color.beebrain_black);

        gray_color = resources.getColor(R.color.widget_gray);

        lightgray_color = resources.getColor(R.color.light_gray);
        lightred_color = resources.getColor(R.color.light_red);
	}

    /**
     * Returns the color resource ID, while getColor below runs the same decision and returns the
     * resolved color int, so the two must change together. Checks run in order and the first match
     * wins: losedate gives green, an empty delta blue, then red, orange, yellow, blue and green by
     * safeSum and delta. delta must be non-null.
     */
    public static int getColorId(int safeSum, String delta, boolean losedate) {
        if (losedate) return R.color.beebrain_green;
        if (delta.length() == 0) return R.color.beebrain_blue;
        // A delta of "0" or with a leading minus forces red even for a large safeSum: safeSum 3
        // with delta "-2" is red.
        if (safeSum <= -2 || delta.equals("0") || delta.charAt(0) == '-')
            return R.color.beebrain_red;
        // This test precedes the safeSum >= 2 one, so safeSum 2 with delta "1" is orange, not
        // green.
        if (safeSum == -1 || delta.equals("1"))
            return R.color.beebrain_orange;
        if (safeSum == 0)
            return R.color.beebrain_yellow;
        if (safeSum == 1)
            return R.color.beebrain_blue;
        if (safeSum >= 2)
            return R.color.beebrain_green;
        return R.color.beebrain_red;
    }
	
	public static int getColor(int safeSum, String delta, boolean losedate) {
		if (resources == null)
			// Even if 'resources' is set to NULL we have to call this
			// because the orange/blue values won't be set otherwise.
			initResources();
		
		if (losedate)
			return green_color;
		if (delta.length() == 0)
			return blue_color;
		if (safeSum <= -2 || delta.equals("0") || delta.charAt(0) == '-')
			return red_color;
		if (safeSum == -1 || delta.equals("1"))
			return orange_color;
		if (safeSum == 0)
			return yellow_color;
		if (safeSum == 1)
			return blue_color;
		if (safeSum >= 2)
			return green_color;
		return red_color;
	}
	
	// Short number format
	// nicely format numbers similar to the web application
	public static String shns(double x, int ndecimals, int minsig) {
		// Zero and positive values get a leading "+", so shns(0, ...) gives "+0"; negative values
		// keep the "-" that shn writes.
		if (x < 0)
			return shn(x, ndecimals, minsig);
		else
			return "+" + shn(x, ndecimals, minsig);
	}
	
	// Stupid overloads
	public static String shn(double x) {
		// Defaults are 5 decimals and minsig 16 with sdefault signs ("-" before negatives, nothing
		// otherwise). shn clips significant digits to at most the integer digits plus decimals, so
		// 16 means as many as that cap allows.
		return shn(x, 5, 16, sdefault);
	}

	public static String shn(double x, int ndecimals) {
		return shn(x, ndecimals, 16, sdefault);
	}

	public static String shn(double x, int ndecimals, int minsig) {
		return shn(x, ndecimals, minsig, sdefault);
	}
	
	/**
	 * A missing "timezone" key gives the device default; an ID that TimeZone does not recognize
	 * gives GMT.
	 */
	public static TimeZone getTimeZone(JSONObject userInfo) throws JSONException {
        if (!userInfo.has("timezone"))
            return TimeZone.getDefault();
        return TimeZone.getTimeZone(userInfo.getString("timezone"));
            
	}
	
	/**
	 * A missing "deadbeat" key counts as false; a value that cannot be read as a boolean makes
	 * getBoolean throw JSONException.
	 */
	public static boolean getDeadbeat(JSONObject userInfo) throws JSONException {
	    if (!userInfo.has("deadbeat"))
	        return false;

	    return userInfo.getBoolean("deadbeat");
	}
	
	/**
	 * Never returns null: no stored user info, a DataStore failure or malformed JSON all yield the
	 * device default zone.
	 */
	public static TimeZone getTimeZone(String username) {
		TimeZone retVal = null;
		
		try {
			JSONObject data = DataStore.getUserInfo(username);
			if (data != null)
				retVal = getTimeZone(data);
			else
				retVal = TimeZone.getDefault();
				
		} catch (DataStore.DataException e) {
			retVal = TimeZone.getDefault();
		} catch (JSONException e) {
			Log.w(TAG, "JSON Exception in retrieving  user info from DataStore: " + e);
			retVal = TimeZone.getDefault();
		}
	
		return retVal;
	}

    /**
     * Returns false whenever the user info is missing or unreadable, logging read failures.
     */
    public static boolean getDeadbeatStatus(String username) {
        boolean retVal = false;

        try {
            JSONObject data = DataStore.getUserInfo(username);
            if (data != null)
                retVal = getDeadbeat(data);
        } catch (DataStore.DataException e) {
            Log.w(TAG, "getDeadbeatStatus: Cannot retrieve user info from DataStore: " + e);
        } catch (JSONException e) {
            Log.w(TAG, "getDeadbeatStatus: JSON Exception in retrieving  user info from DataStore: " + e);
        }

        return retVal;
    }



	
	/**
	 * Whole seconds since the Unix epoch, truncated; the date code here works in these seconds and
	 * multiplies by 1000 for Calendar.
	 */
	public static long now() {
		return Calendar.getInstance().getTimeInMillis()/1000;
	}

    public static String formatTimeForLogs(Date date) {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe, with
        // the upload thread that reaches nowString through updateRegistrationId. Output uses the
        // device zone and locale with a numeric offset such as "+0000".
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        return dateFormatter.format(date);
    }

    public static String nowString() {
        return formatTimeForLogs(new Date());
    }

    // Calendar with following properties:
    // 1. 4am header
    // 2. TimeZone 'tz'
    public static Calendar todaystart(TimeZone tz) {
        // Keeps today's date and the current milliseconds, replacing only hour, minute and second,
        // so the result is 04:00:00 today in tz even when it is still before 4am.
        Calendar calendar = Calendar.getInstance(tz);
        calendar.set(Calendar.HOUR_OF_DAY, 4);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    // daystart shall return the beginning of that day, 4am in 'tz'
    public static long daystart(long t, TimeZone tz)
    {
        // Same date in tz at 04:00:00: a t at 02:00 yields 04:00 of that day, later than t, and a
        // t at 22:00 yields 04:00 earlier that day. Milliseconds stay at t's, which are zero, so
        // the division is exact.
        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTimeInMillis(t * 1000);
        calendar.set(Calendar.HOUR_OF_DAY, 4);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis()/1000;
    }

    /**
     * Last second of today in tz; milliseconds stay at the current time's.
     */
    public static Calendar todayend(TimeZone tz) {
        Calendar end = Calendar.getInstance(tz);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        return end;
    }

    /**
     * autoback is in seconds and may roll the end into the next day: 3600 gives 00:59:59 tomorrow.
     */
    public static Calendar todayend(TimeZone tz, int autoback) {
        Calendar end = todayend(tz);
        end.add(Calendar.SECOND, autoback);
        return end;
    }

    /**
     * Steps back one second first, so a timestamp exactly on a boundary counts toward the day
     * before. The candidate boundary is 23:59:59 of that date plus autoback seconds.
     */
    public static long daystart(long timestamp, TimeZone tz, int autoback) {
        Calendar thisdate = Calendar.getInstance(tz);
        thisdate.setTimeInMillis((timestamp - 1) * 1000);

        Calendar end = Calendar.getInstance(tz);
        end.setTimeInMillis((timestamp - 1) * 1000);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);

        end.add(Calendar.SECOND, autoback);
        // With autoback 3600 and a timestamp at 00:30, thisdate is 00:29:59 and the candidate
        // 00:59:59 of the next date is later, so a day is taken off and 00:59:59 of the same date
        // is returned. With autoback -7200 and 23:00, the candidate 21:59:59 is already past and
        // is returned unchanged.
        if (thisdate.compareTo(end) < 0) {
            end.add(Calendar.DATE, -1);
        }
        return end.getTimeInMillis() / 1000;
    }

    /**
     * The same candidate boundary as daystart's, with no comparison: 23:59:59 plus autoback
     * seconds on the date of timestamp minus one second.
     */
    public static long dayend(long timestamp, TimeZone tz, int autoback) {
        Calendar end = Calendar.getInstance(tz);
        end.setTimeInMillis((timestamp - 1) * 1000);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.add(Calendar.SECOND, autoback);
        return end.getTimeInMillis() / 1000;
    }

    /**
     * Returns min whenever n < min, even if min > max; shn calls it with min = sig and max = sig +
     * decimals.
     */
    public static int clip(int n, int min, int max) {
        if (n < min) return min;
        if (n > max) return max;
        return n;
    }

    // TODO increase precision of method!
    public static String shn(double n, int decimals, int minsig, String[] signs) {
        // Calculate number of significant digits before the radix point
        int logabs = (int) Math.floor(Math.log10(Math.abs(n)) + 0.00001);
        // logabs is floor(log10|n|) nudged up slightly so exact powers such as 1000 give 3 despite
        // floating error; it is used only when |n| > 0.99, where sig starts at the integer digit
        // count.
        boolean onepointfive = Math.abs(n) > 0.99;
        // Values up to 0.99 start with sig 0 and get their decimal places from their magnitude
        // below instead.
        int sig = onepointfive ? (logabs + 1) : 0;
        // Adds a digit when |n| is within 0.5 of the next power of ten, where rounding will carry
        // into it: 9.7 gives sig 1, then 2 since 9.7 > 9.5; 0.6 gives 0, then 1 since 0.6 > 0.5.
        sig += Math.abs(n) > Math.pow(10, sig) - 0.5 ? 1 : 0;

        // Adjust decimal places to the magnitude of n if it has no sig digits before the radix point
        int places = (sig == 0 && n != 0) ? (int) Math.floor(decimals - Math.log10(Math.abs(n))) : decimals;

        // Round
        double p = Math.pow(10, places);
        // Scaling by 10^places makes integer rounding keep places decimals; for values with no
        // integer digits places grows with smallness: 0.05 with 5 decimals gives floor(5 + 1.301)
        // = 6 places.
        double n0 = n * p;
        // When the scaled value's remainder mod 10 lies in [4.5, 4.9999999) it is floored first,
        // so 14.5 rounds to 14, not 15. Remainders of negative values are negative, so this never
        // applies when n < 0.
        n0 = (n0 % 10) >= 4.5 && ((n0 % 10) < 4.9999999) ? Math.floor(n0) : n0;
        n0 = Math.round(n0) / p;
        n0 += 0.0000000001; // Add a tiny epsilon against floating point rounding errors
        // n is now the rounded value; the epsilon makes a rounded zero slightly positive, so zero
        // takes the non-negative sign, signs[1].
        n = n0;

        // If the rounding process increased n to have one extra sig digit,
        // replace n if the difference is less than 1/2
        n = (minsig < sig) && (Math.abs(Math.pow(10, sig-1)-n) < 0.5) ? Math.pow(10, sig-1) : n;

        // Clip number of significant digits
        sig = clip(minsig, sig, sig+decimals);

        // Format number as string
        String s;
        // The format is fixed-point with places decimals, or %g with sig significant digits after
        // sig is clipped between its integer digit count and that plus decimals.
        String fmt;
        double absn = Math.abs(n);

        // Tiny magnitudes and integer parts 9, 99 or 999 use fixed-point; the cast truncates, so
        // 9.4 and -9.4 both match.
        if (absn < 0.0001 || ((int)n) == 9 || ((int)n) == 99 || ((int)n) == 999) {
            fmt = String.format(Locale.US, "%%.%df",places);
            s = ((n < 0) ? signs[0] : signs[1]) + String.format(Locale.US, fmt,Math.abs(n));
        } else {
            // Worked case: 1234.567 with 5 decimals and minsig 16 has sig 4, clipped to 9, so %.9g
            // gives "1234.56700", which the trimming below turns into "1234.567".
            fmt = String.format("%%.%dg",sig);
            s = ((n < 0) ? signs[0] : signs[1]) + String.format(Locale.US, fmt, Math.abs(n));
        }

        // Trailing zeroes
        if (s.matches(".*\\..*")) {
            // Only text with a radix point loses trailing zeros, so "1200.00000" becomes "1200."
            // and then "1200", while plain integer text keeps its zeros.
            s = s.replaceAll("0*\\Z","");
        }

        // Trailing decimal point
        s = s.replaceAll("\\.*\\Z","");

        // Trailing comma
        s = s.replaceAll(",*\\Z","");

        return s;
    }

    /**
     * Orders JSONObjects by ascending "updated_at"; when either lacks it or it is not numeric, the
     * pair compares as equal.
     */
    public static Comparator<JSONObject> updatedComp = new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject lhs, JSONObject rhs) {
            try {
                Long lhs_dto = lhs.getLong("updated_at");
                Long rhs_dto = rhs.getLong("updated_at");
                return lhs_dto.compareTo(rhs_dto);
            } catch (JSONException err) {
                return 0;
            }
        }
    };

    // Sorts goals with the earliest deadline first
    public static Comparator<Goal> urgencyComp = new Comparator<Goal>() {
        // Each goal's key is the earlier of mGoalDate and mLoseDate, boxed to Long for compareTo.
        @Override
        public int compare(Goal lhs, Goal rhs) {
            // Get the least of goalDate and losedate for each:
            Long ldate = Math.min(lhs.mGoalDate,lhs.mLoseDate);
            Long rdate = Math.min(rhs.mGoalDate,rhs.mLoseDate);
            final int datecomp = ldate.compareTo(rdate);
            // Equal keys fall back to mGoalID ignoring case, so "Abc" and "abc" with equal dates
            // compare as equal.
            if(datecomp!=0) return datecomp;
            // If based on GoalDate and Losedate everything is
            // equal, compare based on name as a secondary sort
            return lhs.mGoalID.compareToIgnoreCase(rhs.mGoalID);
        }
    };

    // This method removes a string from the JSONArray and returns a
    // new array without that line. (Need to manually replace old array with the
    // new one).
    public static JSONArray removeString(JSONArray oldarray, String remheader) {
        // Returns a new array without any element equal to remheader, duplicates included;
        // oldarray is left unchanged. Elements whose getString throws are dropped from the result
        // too.
        String exheader;
        int size = oldarray.length();
        JSONArray retarray = new JSONArray();
        for (int i = 0; i < size; i++) {
            try {
                exheader = oldarray.getString(i);
            } catch (JSONException err) {
                Log.w("Utilities::removeString", "Non string data in JSONArray");
                continue;
            }
            if (!exheader.equals(remheader))
                retarray.put(exheader);
        }
        return retarray;
    }

    /**
     * True at the first element equal to check; elements getString cannot read are skipped.
     */
    public static boolean findString(JSONArray arr, String check) {
        String exheader;
        int size = arr.length();
        for (int i = 0; i < size; i++) {
            try {
                exheader = arr.getString(i);
                if (exheader.equals(check))
                    return true;
            } catch (JSONException err) {
                // Do nothing
            }
        }
        return false;
    }

    /**
     * Compares "id" strings lexicographically, so "10" sorts before "9"; a missing id makes the
     * pair compare equal.
     */
    public static Comparator<JSONObject> dataPointComp = new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject lhs, JSONObject rhs) {
            try {
                String lhs_id = lhs.getString("id");
                String rhs_id = rhs.getString("id");
                return lhs_id.compareTo(rhs_id);
            } catch (JSONException err) {
                return 0;
            }
        }
    };

    /**
     * Expects year, 1-based month, day, hour and minute split by ':', '.' or spaces, as in
     * YYYY.MM.DD HH:MM. "wait" and unparsable numbers give 0; fewer than five pieces throw
     * ArrayIndexOutOfBoundsException, which is not caught.
     */
    public static long updateStringToTimestamp(String updatestring, TimeZone userTZ) {
        if (updatestring.equals("wait"))
            return 0;  // Not yet updated
        try {
            String[] pieces = updatestring.split("[:. ]");
            int year = Integer.parseInt(pieces[0]);
            int month = Integer.parseInt(pieces[1]) - 1;
            int day = Integer.parseInt(pieces[2]);
            int hour = Integer.parseInt(pieces[3]);
            int minute = Integer.parseInt(pieces[4]);
            Calendar calendar = Calendar.getInstance(userTZ);
            // set leaves seconds and milliseconds at the current time's values, so results for the
            // same stamp can differ by up to 59 seconds between calls.
            calendar.set(year, month, day, hour, minute);
            return (calendar.getTimeInMillis()/1000);
        } catch (NumberFormatException err) {
            return 0; // shouldn't happen but whatever
        }
    }

    // Converts the timestamp into a more understandable difference
    // from Today
    public static String updateInfo(String updatestring, TimeZone userTZ) {
        // A "wait" stamp returns before any resource lookup.
        if (updatestring.equals("wait"))
            return "Waiting for website...";
        // The prefix comes from the glv_last_update_prefix string resource, followed by a space.
        String last_update = Belvolix.getAppContext().getResources().getText(R.string.glv_last_update_prefix).toString() + ' ';
        try {
            String[] pieces = updatestring.split("[:. ]");
            int year = Integer.parseInt(pieces[0]);
            int month = Integer.parseInt(pieces[1]) - 1;
            int day = Integer.parseInt(pieces[2]);
            int hour = Integer.parseInt(pieces[3]);
            int minute = Integer.parseInt(pieces[4]);
            Calendar calendar = Calendar.getInstance(userTZ);
            calendar.set(year, month, day, hour, minute);
            Calendar today = Calendar.getInstance(userTZ);
            // Whole minutes from the stamp to now; a stamp in the future makes this negative and
            // reads as "seconds ago".
            long diffmin = (today.getTimeInMillis()-calendar.getTimeInMillis())/1000/60; // convert from milliseconds to minutes
            long diffhr = diffmin/60;
            long diffday = diffmin/60/24;
            if (diffmin < 0) {
                return last_update + "seconds ago";
            } else if (diffmin == 0) {
                return last_update + "seconds ago";
            } else if (diffmin == 1) {
                return last_update + Long.toString(diffmin) + " minute ago";
            } else if (diffmin <= 60) {
                return last_update + Long.toString(diffmin) + " minutes ago";
            } else if (diffhr == 1) {
                return last_update + Long.toString(diffhr) + " hour ago";
            } else if (diffhr < 24) {
                return last_update + Long.toString(diffhr) + " hours ago";
            } else if (diffday == 1) {
                return last_update + Long.toString(diffday) + " day ago";
            } else if (diffday <= 5) {
                return last_update + Long.toString(diffday) + " days ago";
            } else {
                return last_update + updatestring;
            }
        } catch (NumberFormatException err) {
            return last_update + updatestring;
            // This captures the case when updatestring is something like
            // "2011-08-31 00:52:04"
        }
    }

    /**
     * daystamp is YYYY.MM.DD with a 1-based month; the age is measured from midnight of that day
     * in userTZ to now. Null gives "none"; fewer than three pieces throw uncaught.
     */
    public static String entryInfo(String daystamp, TimeZone userTZ) {
        if (daystamp == null)
            return "none";
        try {
            String[] pieces = daystamp.split("[.]");
            int year = Integer.parseInt(pieces[0]);
            int month = Integer.parseInt(pieces[1]) - 1;
            int day = Integer.parseInt(pieces[2]);
            Calendar calendar = Calendar.getInstance(userTZ);
            calendar.set(year, month, day, 0, 0);
            Calendar today = Calendar.getInstance(userTZ);
            long diffmin = (today.getTimeInMillis()-calendar.getTimeInMillis())/1000/60; // convert from milliseconds to minutes
            long diffday = diffmin/60/24;
            // Integer division truncates toward zero, so a stamp for today gives 0, and a stamp
            // for tomorrow, less than a day ahead of now, also gives 0 and reads "today".
            if (diffday == 0)
                return "today";
            if (diffday == 1)
                return "yesterday";
            if (diffday <= 5)
                return Long.toString(diffday) + " days ago";
            return daystamp;
        } catch (NumberFormatException err) {
            return daystamp;
            // This captures the case when daystamp is something like
            // "2011-08-31 00:52:04"
        }
    }

    /**
     * Starts the thread at once and returns it so callers can join or inspect it; an exception
     * from do_this ends only that thread.
     */
    public static Thread runOnThread(final Runnable do_this)
    {
        Thread runner = new Thread() {
            public void run() {
                do_this.run();
            }
        };
         runner.start();
         return runner;
    }

    /**
     * Linear search by exact name over accounts of type "com.belvolix.belvolix"; null when none
     * matches. findAccount below performs the same search.
     */
    public static Account getAccount(String username)
    {
        Account[] accounts = AccountManager.get(Belvolix.getAppContext()).getAccountsByType("com.belvolix.belvolix");
        for (int i = 0; i < accounts.length; i++) {
            if (username.equals(accounts[i].name)) {
                return accounts[i];
            }
        }
        return null;
    }

    /**
     * Moves the cursor after the last character.
     */
    public static void endOfLine(EditText et) {
        et.setSelection(et.getText().length());
    }

    public static void hideSoftKeyboard(AppCompatActivity activity, EditText et) {
        // Acts only when an EditText has focus, but hides using et's window token, not the focused
        // view's.
        if(activity.getCurrentFocus()!=null && activity.getCurrentFocus() instanceof EditText){
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(AppCompatActivity activity, EditText et) {
        // Same focus check as hideSoftKeyboard; the request targets et, not the focused view.
        if(activity.getCurrentFocus()!=null && activity.getCurrentFocus() instanceof EditText){
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(et, 0);
        }
    }

    public static Account findAccount(String name) {
        Account[] accounts = AccountManager.get(Belvolix.getAppContext()).getAccountsByType("com.belvolix.belvolix");
        for (int i = 0; i < accounts.length; i++) {
            if (name.equals(accounts[i].name)) {
                return accounts[i];
            }
        }
        return null;
    }

    // Goes through all the users added on this device
    // and collects all of their GoalURLs into an
    // ArrayList.
    // NB: list may not be sorted
    public static ArrayList<String> getAllActiveGoalURLs(boolean sort)
    {
        // Construct the list of goals
        ArrayList<String> activegoals = new ArrayList<String>(0);
        // Entries take the form "username/goalname", so equal goal names of two users stay
        // distinct. A user whose goal list fails to load is logged and skipped, and unreadable
        // names are skipped one by one.
        Account[] accounts = AccountManager.get(Belvolix.getAppContext()).getAccountsByType("com.belvolix.belvolix");
        for (int i = 0; i < accounts.length; i++) {
            String username  = accounts[i].name;
            String urlPrefix = username + "/";
            try {
                JSONArray goallist = DataStore.getGoals(username, false);
                int goals = goallist.length();
                for (int j = 0; j < goals; j++) {
                    try {
                        String goalName = goallist.getString(j);
                        activegoals.add(urlPrefix+goalName);
                    } catch (JSONException e) {
                        Log.w(TAG, "getAllActiveGoalURLs: JSON error retrieving goal name for " + username);
                    }
                }
            } catch (DataStore.DataException e) {
                Log.w(TAG, "getAllActiveGoalURLs: Unable to retrieve goal list for " + username);
            }
        }
        // Natural String order is case-sensitive, so uppercase letters sort before lowercase ones.
        if (sort)
            Collections.sort(activegoals);
        return activegoals;
    }

    /**
     * Sorts in place, earliest of goal date and lose date first.
     */
    public static void sortGoals(ArrayList<Goal> goals)
    {
        Collections.sort(goals, urgencyComp);
    }

    /**
     * Reorders in place by ascending "updated_at". Every element is read before any is written, so
     * a non-object element aborts the sort with the array unchanged.
     */
    public static void sortGoalsJSON(JSONArray oldGoalData)
    {
        JSONObject elem;
        try {
            ArrayList<JSONObject> alldata = new ArrayList<JSONObject>();
            for (int j = 0; j < oldGoalData.length(); j++) {
                elem = oldGoalData.getJSONObject(j);
                alldata.add(elem);
            }

            Collections.sort(alldata, updatedComp);

            // Now replace JSON with the new stuff
            for (int j = 0; j < oldGoalData.length(); j++) {
                // put at an existing index replaces that slot, so the length stays the same.
                oldGoalData.put(j, alldata.get(j));
            }

        } catch (JSONException err) {
            Log.w(TAG,"sortGoalsJSON: JSONException while extracting elements");
        }
    }

    public static ArrayList<Goal> getActiveGoals(Account account)
    {
        ArrayList<Goal> goals = new ArrayList<Goal>(10);

        // The returned instance is not used; the call precedes the static DataStore reads below.
        DataStore.getInstance();
        // First look at local goal cache:
        try {
            JSONArray goallist = DataStore.getGoals(account.name, false);
            // One time zone lookup per account serves every goal built below.
            TimeZone thisUserTimeZone = Utilities.getTimeZone(account.name);
            int j = 0;
            int goals_ = goallist.length();
            String goalName = "";
            JSONObject goalStats;
            for (j = 0; j < goals_; j++) {
                try {
                    // goalName is set before getGoalStats, so when that throws DataException the
                    // placeholder Goal below still gets the right name.
                    goalName = goallist.getString(j);
                    goalStats = DataStore.getGoalStats(account.name,goalName);
                    Goal parsedGoal = new Goal(account.name, thisUserTimeZone, null, goalStats);
                    // Parsed goals with an empty mUserID are left out, and goals whose JSON fails
                    // to parse are skipped silently.
                    if (parsedGoal.mUserID.length()!=0)
                        goals.add(parsedGoal);
                } catch (JSONException e) {
                    // Do nothing
                } catch (DataStore.DataException e) {
                    goals.add(new Goal(account.name, goalName));
                }
            }
        } catch (DataStore.DataException e) {
            // Do nothing
        } finally {
            // Runs in finally, so even a failed goal list load returns a sorted, possibly empty
            // list.
            sortGoals(goals);
        }

        return goals;
    }

    /**
     * Stores goal IDs joined by spaces, with a trailing space, under "goallist_" plus the account
     * name in UtilitiesData; commit writes synchronously. An ID containing a space would read back
     * as two.
     */
    public static void setGoalList(Account account, ArrayList<Goal> goals)
    {
        SharedPreferences settings = Belvolix.getAppContext().getSharedPreferences(UTILITIES_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String goallist = "";
        for (int i = 0; i < goals.size(); i++) {
            goallist += goals.get(i).mGoalID + ' ';
        }
        editor.putString(GOALLIST_KEY_PREFIX + account.name, goallist);
        editor.commit();
    }

    public static void setGoalList(Account account, String[] goals)
    {
        SharedPreferences settings = Belvolix.getAppContext().getSharedPreferences(UTILITIES_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String goallist = "";
        for (int i = 0; i < goals.length; i++) {
            goallist += goals[i] + ' ';
        }
        editor.putString(GOALLIST_KEY_PREFIX + account.name, goallist);
        editor.commit();
    }

    /**
     * split drops trailing empty strings: "a b " gives {"a", "b"}, while an absent or empty entry
     * gives a one-element array holding "".
     */
    public static String[] getGoalList(Account account)
    {
        SharedPreferences settings = Belvolix.getAppContext().getSharedPreferences(UTILITIES_DATA, Context.MODE_PRIVATE);
        String goalstring = settings.getString(GOALLIST_KEY_PREFIX + account.name, "");
        return goalstring.split(" ");
    }

    /**
     * Each character is drawn uniformly from the 36 allowed ones by a fresh java.util.Random.
     */
    public static String getRandomString(int length) {
        Random r = new Random();
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < length; i++)
          sb.append(ALLOWED_CHARACTERS.charAt(r.nextInt(ALLOWED_CHARACTERS.length())));

        return sb.toString();
    }

    /**
     * setGoalList and getGoalList both build keys from this prefix, so changing it leaves lists
     * already stored unreachable.
     */
    private static final String GOALLIST_KEY_PREFIX = "goallist_";

    /**
     * month is 0-based as in Calendar; the time is 06:00 in userTZ, with seconds and milliseconds
     * taken from the current time.
     */
    public static final long getTimestamp(int year, int month, int day, TimeZone userTZ) {
        Calendar calendar = Calendar.getInstance(userTZ);
        calendar.set(year, month, day, 6, 0); // 6am
        return calendar.getTimeInMillis()/1000; // convert to seconds from milliseconds
    }

    /**
     * Returns {year, 0-based month, day of month} for timestamp moved back by tfake seconds; both
     * arguments are in seconds.
     */
    public static final int[] getYearMonthDay(long timestamp, long tfake, TimeZone userTZ) {
        int[] retval = new int[3];
        Calendar calendar = Calendar.getInstance(userTZ);
        calendar.setTimeInMillis(timestamp*1000-tfake*1000); // in milliseconds
        retval[2] = calendar.get(Calendar.DAY_OF_MONTH);
        retval[1] = calendar.get(Calendar.MONTH);
        retval[0] = calendar.get(Calendar.YEAR);
        return retval;
    }

    /**
     * When signed and the date is today, the day shows as "^". A 1-based month is
     * prefixed when year or month differs, and the year too when the year differs.
     */
    private static final String toUrText(int[]date, int[] today, boolean signed) {
        String retval;
        if (date[0] == today[0] && date[1] == today[1] && date[2] == today[2] && signed)
            retval = "^";
        else
            retval = String.valueOf(date[2]);
        // In the same year, day 5 of month index 2 with today in month index 3 gives "3 5"; a
        // different year also prefixes the year, giving the year, a space, then "3 5".
        if (date[0] != today[0] || date[1] != today[1])
            retval = String.valueOf(date[1]+1) + ' ' + retval;
        if (date[0] != today[0])
            retval = String.valueOf(date[0]) + ' ' + retval;
        return retval;
    }

    /**
     * ds must begin with eight digits YYYYMMDD; only year, month and day are set, so the time of
     * day stays at the current time. Short or non-numeric ds throws.
     */
    public static Calendar daystampToCal(String ds, TimeZone userTZ) {
        Calendar dsCal = Calendar.getInstance(userTZ);

        dsCal.set(Calendar.YEAR, Integer.parseInt(ds.substring(0, 4)));
        dsCal.set(Calendar.MONTH, Integer.parseInt(ds.substring(4, 6)) - 1);
        dsCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(ds.substring(6, 8)));

        return dsCal;
    }

    public static Locale getCurrentLocale(Context context){
        // On API 24 and later this is the first locale in the configuration's list; earlier
        // releases have only the single locale field.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else{
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * 11, 12 and 13 take "th" despite ending in 1, 2 or 3; 21 gives "st", 22 "nd" and 23 "rd".
     */
    public static String getDayOfMonthSuffix(final int n) {
        // return "st", "nd", "rd", or "th" depending on if n = 1, 2, 3, or anything else
        if (n >= 11 && n <= 13) {
            return "th";
        }
        switch (n % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    /**
     * Parses ds as YYYYMMDD; if the digits do not parse, ds comes back unchanged. ds shorter than
     * eight characters throws StringIndexOutOfBoundsException, which is not caught.
     */
    public static final String daystampToUrDate(String ds, long tfake, boolean signed) {
        String retval = ds;
        int[] date = new int[3];
        try {
            date[0] = Integer.parseInt(ds.substring(0,4));
            date[1] = Integer.parseInt(ds.substring(4,6))-1;
            date[2] = Integer.parseInt(ds.substring(6,8));
            // Today is taken in the device zone, shifted by tfake, while ds is read as a plain
            // calendar date.
            int[] today = Utilities.getYearMonthDay(Utilities.now(), tfake, TimeZone.getDefault());
            retval = toUrText(date, today, signed);
        } catch (NumberFormatException e) {
        }
        return retval;
    }

    public static final String timestampToUrDate(long timestamp, long tfake, TimeZone userTZ, boolean signed) {
        int[] date = Utilities.getYearMonthDay(timestamp, tfake, userTZ);
        // date uses userTZ but today uses the device zone, so when the two differ the "^" and
        // prefix choices compare days from different zones.
        int[] today = Utilities.getYearMonthDay(Utilities.now(), tfake, TimeZone.getDefault());
        return toUrText(date, today, signed);
    }

    /**
     * Reorders datapoints in place by "id" string; as in sortGoalsJSON, every element is read
     * before any write.
     */
    public static void sortDataPoints(JSONArray oldData) {
        JSONObject elem;
        try {
            ArrayList<JSONObject> alldata = new ArrayList<JSONObject>();
            for (int j = 0; j < oldData.length(); j++) {
                elem = oldData.getJSONObject(j);
                alldata.add(elem);
            }

            // Now sort based on ids
            Collections.sort(alldata, dataPointComp);

            // Now replace JSON with the new stuff
            for (int j = 0; j < oldData.length(); j++) {
                oldData.put(j, alldata.get(j));
            }

        } catch (JSONException err) {
            Log.w(TAG,"sortDataPoints: JSONException while extracting elements");
        }
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /**
     * Null counts as empty.
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * Sends aid for every account of the app's type, going on after failures, then records one
     * timestamp: the error key if any call failed, else the success key. With no accounts the
     * success key is written. Runs on the thread registerFCMToken starts.
     */
    public static void updateRegistrationId(String aid)
    {
        AccountManager accounts = AccountManager.get(Belvolix.getAppContext());
        Account[] userAccounts = accounts.getAccountsByType("com.belvolix.belvolix");
        boolean anyFailure = false;
        for (Account a: userAccounts) {
            if ( !BelvolixAPI.addDeviceToken(a.name,aid) )
                anyFailure = true;
        }
        // Do last attempt time stamping
        if (anyFailure)
            Utilities.logPushDetailsDiagnostics(Belvolix.getAppContext(), null, "PUSH_DETAILS_LAST_FCM_TOKEN_UPLOAD_ERROR_TIMESTAMP", Utilities.nowString(), null);
        else
            Utilities.logPushDetailsDiagnostics(Belvolix.getAppContext(), null, "PUSH_DETAILS_LAST_FCM_TOKEN_UPLOAD_SUCCESS_TIMESTAMP", Utilities.nowString(), null);
    }

    /**
     * Default shared preferences of the app context.
     */
    private static SharedPreferences getGCMPreferences() {
            return PreferenceManager.getDefaultSharedPreferences(Belvolix.getAppContext());
    }

    /**
     * Requests the current FCM token; the completion listener runs on the main thread, so the
     * per-account uploads move to a separate thread. Fetch outcomes are timestamped in the
     * "PushDetails" file that logPushDetailsDiagnostics also writes.
     */
    public static void registerFCMToken() {
        // Get the FCM registration ID and send it.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            Belvolix.logNonFatalException(task.getException());
                            // The failure is logged, reported through
                            // Belvolix.logNonFatalException and timestamped with an asynchronous
                            // apply before returning.
                            Belvolix.getAppContext().getSharedPreferences("PushDetails", Context.MODE_PRIVATE).edit()
                                    .putString("PUSH_DETAILS_LAST_FCM_TOKEN_FETCH_ERROR_TIMESTAMP", Utilities.nowString()).apply();
                            return;
                        }
                        Belvolix.getAppContext().getSharedPreferences("PushDetails", Context.MODE_PRIVATE).edit()
                                .putString("PUSH_DETAILS_LAST_FCM_TOKEN_FETCH_TIMESTAMP", Utilities.nowString()).apply();
                        // Get the new FCM registration token
                        final String token = task.getResult();
                        // Upload the token for every account off the main thread
                        runOnThread(new Runnable() {
                            @Override
                            public void run() {
                                updateRegistrationId(token);
                            }
                        });
                    }
                });
    }

    /**
     * Gets a goal's redirect URL off the UI thread and starts a viewer activity for it; the
     * returned error message, or null on success, is shown as a toast by onPostExecute.
     */
    private static class BelvolixWebsiteTask extends AsyncTask <String, Void, String> {

        /**
         * Weak, so a pending task does not keep the caller's context alive; if it has been
         * collected, no activity starts and an error message is returned.
         */
        private WeakReference<Context> contextRef;

        public BelvolixWebsiteTask(Context callerContext) {
            contextRef = new WeakReference<Context>(callerContext);
        }

        @Override
        protected String doInBackground(String... params) {
            String anchor;
            // startBelvolixWebsite always passes three values, with a null anchor when none was
            // given.
            if (params.length == 3)
                anchor = params[2];
            else if (params.length == 2)
                anchor = null;
            else
                return null;  // this should never happen, so fail quietly (just look like network error)
            String username = params[0];
            String goalname = params[1];

            Account account = Utilities.getAccount(username);
            if (account == null)
                return null;  // this should't happen either but if it does fail quietly (just look like network error)

            // The URL comes from NetworkUtilities for this account, goal and optional anchor.
            String url = NetworkUtilities.getRedirectURL(account, goalname, anchor);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Context context = contextRef.get();

            // resolveActivity checks that some app handles ACTION_VIEW for the URL; startActivity
            // would otherwise throw ActivityNotFoundException.
            if (context != null && intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                // With goal "g" and anchor "a" the message reads "Unable to open URL g#a"; without
                // an anchor only the goal name follows.
                return "Unable to open URL " + (anchor != null ? (goalname + "#" + anchor) : goalname);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String message) {
            // Runs on the UI thread; the application context stands in when the caller's context
            // is gone, so the toast still shows.
            Context context = contextRef.get();
            if (context==null)
                context = Belvolix.getAppContext();
            if (message != null)
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    // Starts the website for the given goal.
    // A redirect URL for the goal is requested from the server in the
    // background and then opened in a viewer.
    public static void startBelvolixWebsite(Context uiContext, String username, String goalname) {
        startBelvolixWebsite(uiContext, username, goalname, null);
    }

    /**
     * Always passes three parameters to the task, with anchor possibly null.
     */
    public static void startBelvolixWebsite(Context uiContext, String username, String goalname, String anchor) {

        BelvolixWebsiteTask bwt = new BelvolixWebsiteTask(uiContext);
        bwt.execute(username, goalname, anchor);
    }


    /**
     * True when the active network is connected or still connecting; no active network gives
     * false. The ConnectivityManager is fetched once and cached in mConn.
     */
    public static boolean checkNetwork() {
        if (Utilities.mConn==null) {
            mConn = (ConnectivityManager)Belvolix.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo netInfo = mConn.getActiveNetworkInfo();
        return ((netInfo != null) && (netInfo.isConnectedOrConnecting()));
    }

    private static ConnectivityManager mConn = null;

    /**
     * Appends each array's elements in argument order into a new array; the input arrays are not
     * changed.
     */
    public static JSONArray concatArray(JSONArray... arrs)
            throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }

    /*
        Sets alarm in alarmManager to fire at (scheduledTimestamp)
     */
    public static void setAlarm(AlarmManager alarmManager, int delaytype,
                                long scheduledTimestamp, PendingIntent asyncSyncPendingIntent) {
        // AlarmManager.set is inexact from API 19, so delivery may come later than
        // scheduledTimestamp; delaytype picks the clock and whether the device wakes.
        alarmManager.set(delaytype, scheduledTimestamp, asyncSyncPendingIntent);
    }

    /**
     * True only with two or more accounts of the app's type.
     */
    public static boolean multipleUsersLoggedIn() {
        return AccountManager.get(Belvolix.getAppContext()).getAccountsByType("com.belvolix.belvolix").length > 1;
    }

    /**
     * Asks the launcher to pin a GoalWidget for thisUser and thisGoal. Nothing happens below API
     * 26 or when either name is null; a toast shows when pinning is unsupported or the request is
     * refused. Once placed, GoalWidgetPinnedReceiver gets the user and goal as extras.
     */
    public static void pinWidget(Context context, String thisUser, String thisGoal, String text) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, GoalWidget.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent successCallback;
            if (!appWidgetManager.isRequestPinAppWidgetSupported()) {
                Toast.makeText(context, "Pinning widget not supported by system", Toast.LENGTH_SHORT).show();
            } else {
                // Check if launcher supports pinning widget
                if (appWidgetManager.isRequestPinAppWidgetSupported()) {
                    // Launcher supports pinning widget
                    // This intent will be sent if user successfully pin the widget
                    if(thisUser!=null && thisGoal!=null){
                        final Intent pinnedIntent = new Intent(context, GoalWidgetPinnedReceiver.class);

                        final Bundle bundle = new Bundle();
                        bundle.putString("user", thisUser);
                        bundle.putString("goal", thisGoal);

                        // A random action suffix makes each request's PendingIntent distinct, so
                        // FLAG_UPDATE_CURRENT does not overwrite the extras of another pending pin
                        // request.
                        pinnedIntent.setAction("com.belvolix.beedroid.GOAL_PINNED"+new Random().nextInt(1000000));
                        pinnedIntent.putExtras(bundle);

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                            // API 31 requires an explicit mutability flag; mutable lets the system
                            // add the new widget's ID to the callback intent.
                            successCallback = PendingIntent.getBroadcast(context, 0, pinnedIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        } else {
                            successCallback = PendingIntent.getBroadcast(context, 0, pinnedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        final Bundle extras = new Bundle();
                        // The preview is built for widget ID 0 with the same user and goal.
                        extras.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW,  GoalWidget.getRemoteViews(context, 0, thisUser, thisGoal, null));
                        boolean success = appWidgetManager.requestPinAppWidget(componentName, extras, successCallback);
                        if (!success) {
                            Toast.makeText(context, "Pinning widget not supported by system", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * A null editor opens the "PushDetails" file; a caller's editor is applied here too, so any
     * other edits pending on it are written as well.
     */
    public static void logPushDetailsDiagnostics(Context ct, SharedPreferences.Editor editr, String key, String timeStamp, String goalId) {
        if(editr==null){
            editr= ct.getSharedPreferences("PushDetails", Context.MODE_PRIVATE).edit();
        }
        editr.putString(key, timeStamp);
        editr.apply();
    }
}
