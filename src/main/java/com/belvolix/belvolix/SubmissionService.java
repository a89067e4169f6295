/*
 * Runs a bound service that other apps reach through a Messenger to create or delete datapoints on
 * a goal. onCreate starts a worker thread with its own Looper and waits on a semaphore until the
 * thread has built the handler and messenger, so onBind can return the messenger's binder. Each
 * request is checked by checkSubmission (protocol version, required fields, stored token). A
 * create fills in a default timestamp and comment, submits the point and returns its request id. A
 * delete first searches the buffered points and then the stored datapoints for that request id.
 * Every reply carries the caller's own extras bundle, with any error text written into it by
 * setResponseError.
 */
package com.belvolix.belvolix;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.belvolix.belvolix.client.BelvolixAPI;
import com.belvolix.belvolix.database.AuthorizationsDataSource;
import com.belvolix.belvolix.database.PointsDataSource;
import com.belvolix.belvolix.util.Authorization;
import com.belvolix.belvolix.util.DataPoint;
import com.belvolix.belvolix.util.Utilities;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that handles requests from other applications to add and delete datapoints.
 * Updating datapoints is not implemented yet.
 */

public class SubmissionService extends Service {
    private static final String TAG = "SubmissionService";
    private static final boolean LOCAL_LOGV = false;

    /**
     * Holds the worker thread that runs the Looper; onDestroy quits that Looper only when this
     * field is set.
     */
    private Thread mThread = null;
    private Messenger mMessenger = null;
    /**
     * Starts with zero permits, so acquire in onCreate blocks until the worker thread calls
     * release.
     */
    private Semaphore mThreadWait = null;
    private IncomingHandler mHandler;

    /**
     * Handles messages on the worker thread's Looper. The reply's bundle is the request's extras
     * object itself, so values written here, such as timestamp, comment, req_id and error, are
     * returned to the caller along with its own fields.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message inMsg) {
            Bundle extras = null;
            if (null == (extras = inMsg.getData())) {
                super.handleMessage(inMsg);
                return;
            }

            String pkgName = extras.getString("pkgname");
            String username = extras.getString("username");
            String slug = extras.getString("slug");

            Message replyMsg = null;
            // A null or empty username gives a null account, which is passed as is to the API
            // calls.
            Account account = TextUtils.isEmpty(username) ? null : new Account (username, "com.belvolix.belvolix");
            switch (inMsg.what) {
                case Belvolix.MSG_API_CREATEPOINT:
                    // EnqueueDatapoint
                    double value = extras.getDouble("value");
                    long timestamp = extras.getLong("timestamp");
                    String comment = extras.getString("comment");

                    // A missing timestamp reads as 0 and means "now". The value from
                    // Utilities.now() is treated as seconds, since it is multiplied by 1000 below.
                    // It is written back into extras so the reply shows the timestamp actually
                    // used.
                    if (timestamp == 0) {
                        timestamp = Utilities.now();
                        extras.putLong("timestamp", timestamp);
                    }
                    // Only a missing comment is replaced; an empty one from the caller is kept.
                    // With autoCommentPref on (the default), the comment reads like "from
                    // com.example.app at 09:05:07 GMT"; with it off, the comment is an empty
                    // string.
                    if (comment == null) {
                        Calendar now = Calendar.getInstance();
                        now.setTimeInMillis(Utilities.now() * 1000L);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Belvolix.getAppContext());
                        comment = prefs.getBoolean("autoCommentPref", true)
                                ? String.format("from %s at %02d:%02d:%02d %s",
                                                pkgName,
                                                now.get(Calendar.HOUR_OF_DAY),
                                                now.get(Calendar.MINUTE),
                                                now.get(Calendar.SECOND),
                                                TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.getDefault()))
                                : "";
                        extras.putString("comment", comment);
                    }

                    // The reply starts as OK; any later error changes its what code and adds
                    // "error" to the same bundle.
                    replyMsg = Message.obtain (null, Belvolix.MSG_API_RESPONSE_OK, 0, 0);
                    replyMsg.setData(extras);
                    // A failed check has already written its error into replyMsg, so breaking here
                    // still sends that reply.
                    if (!checkSubmission(extras, replyMsg)) break;

                    // The id "0" is used because the point has no server id yet. The request id
                    // read from dp after addPoint goes back to the caller as "req_id", and the
                    // caller uses it later for deletes.
                    DataPoint dp = new DataPoint("0", username, slug);
                    dp.mValue = value; dp.mTimestamp = timestamp; dp.mComment = comment;

                    try {
                        BelvolixAPI.addPoint(account, dp);
                        extras.putString("req_id", dp.mRequestId);
                    } catch (AuthenticationException ex) {
                        setResponseError (replyMsg, "Authentication error while submitting datapoint",
                                Belvolix.MSG_API_RESPONSE_UNAUTHORIZED);
                        Belvolix.logNonFatalException(ex);
                    }
                    break;

                case Belvolix.MSG_API_DELETEPOINT:
                    // DeleteDatapoint
                    String requestId = extras.getString("req_id");

                    replyMsg = Message.obtain (null, Belvolix.MSG_API_RESPONSE_OK, 0, 0);
                    replyMsg.setData (extras);
                    if (!checkSubmission (extras, replyMsg)) break;

                    boolean bDeleted = false;
                    DataStore.getInstance();
                    try {
                        // The lock covers the scan and the unbuffering, and finally releases it on
                        // every path, including a DataException.
                        DataStore.lock();
                        JSONArray bp = DataStore.getBufferedPoints(username, slug);
                        if (bp != null) {
                            for (int i = 0, len = bp.length(); i < len; i++) {
                                try {
                                    JSONObject obj = bp.getJSONObject(i);
                                    // Entries with a different requestid are skipped. A
                                    // JSONException on one entry is logged and the scan moves on
                                    // to the next.
                                    if (!obj.getString("requestid").equals(requestId)) {
                                        continue;
                                    }
                                    // The point leaves the buffer first. A server delete is
                                    // attempted only if the entry already has a server "id", and a
                                    // return value of 0 from deletePoint is reported as an error.
                                    DataStore.unbufferPoint(username, slug, obj);
                                    if (obj.has("id")) {
                                        DataPoint dp2 = new DataPoint(obj.getString("id"), username, slug);
                                        try {
                                            if (BelvolixAPI.deletePoint(account, dp2) == 0) {
                                                setResponseError (replyMsg, "Could not delete datapoint. No network?",
                                                        Belvolix.MSG_API_RESPONSE_ERROR);
                                            }
                                        } catch (AuthenticationException ex) {
                                            setResponseError(replyMsg, "Authentication exception on DELETE.",
                                                    Belvolix.MSG_API_RESPONSE_ERROR);
                                            Belvolix.logNonFatalException(ex);
                                        }
                                    }
                                    // Also delete it from the points database
                                    PointsDataSource pds = new PointsDataSource();
                                    pds.open(username, slug);
                                    pds.deletePoint(requestId);
                                    pds.close(true);
                                    // The point counts as deleted here even if the server delete
                                    // failed, so the search of stored datapoints below is skipped.
                                    bDeleted = true;
                                    break;
                                } catch (JSONException e) {
                                    Belvolix.logNonFatalException(e);
                                }
                            }
                        }
                    } catch (DataStore.DataException ex) {
                        Belvolix.logNonFatalException(ex);
                    } finally {
                        DataStore.unlock();
                    }
                    // This path runs when the point was not found in the buffer or the buffer
                    // could not be read. It searches the stored datapoints for the first entry
                    // with the same requestid.
                    if (!bDeleted) {
                        // Datapoint is not in bufferedpoints. Search JSONArray of datapoints for it.
                        JSONArray data;
                        String datapointId = null;
                        JSONObject dat = new JSONObject();
                        try {
                            DataStore.lock();
                            data = DataStore.getDataPoints(username, slug);
                            for (int i = 0, len = data.length(); i < len; i++) {
                                try {
                                    dat = data.getJSONObject(i);
                                    if (dat.has("requestid") && dat.getString("requestid").equals(requestId)) {
                                        datapointId = dat.getString("id");
                                        break;
                                    }
                                } catch (JSONException e) {
                                    Log.w(TAG, "handleMessage (DELETE): JSON exception iterating through points. JSON=" + dat.toString());
                                    Belvolix.logNonFatalException(e);
                                }
                            }
                        } catch (DataStore.DataException ex) {
                            Log.w(TAG, "handleMessage (DELETE): Could not load datapoints.");
                            Belvolix.logNonFatalException(ex);
                        } finally {
                            DataStore.unlock();
                        }

                        // This path only deletes on the server; if no entry matched, the reply
                        // becomes NOTFOUND.
                        if (datapointId != null) {
                            DataPoint dp2 = new DataPoint(datapointId, username, slug);
                            try {
                                if (BelvolixAPI.deletePoint(account, dp2) == 0) {
                                    setResponseError (replyMsg, "Could not delete datapoint. No network?",
                                            Belvolix.MSG_API_RESPONSE_ERROR);
                                }
                            } catch (AuthenticationException ex) {
                                setResponseError (replyMsg, "Authentication exception on DELETE.",
                                        Belvolix.MSG_API_RESPONSE_ERROR);
                                Belvolix.logNonFatalException(ex);
                            }
                        } else {
                            setResponseError (replyMsg, "Could not find datapoint",
                                    Belvolix.MSG_API_RESPONSE_NOTFOUND);
                        }
                    }
                    break;

                // Updates are never carried out; the reply always returns the caller's extras with
                // an error code.
                case Belvolix.MSG_API_UPDATEPOINT:
                    // SaveDatapoint
                    Log.w (TAG, "handleMessage (UPDATE): Not implemented!");

                    extras = inMsg.getData();
                    replyMsg = Message.obtain (null, Belvolix.MSG_API_RESPONSE_OK, 0, 0);
                    replyMsg.setData(extras);
                    setResponseError (replyMsg, "Updating points is not implemented yet!",
                            Belvolix.MSG_API_RESPONSE_ERROR);
                    break;

                // Unknown message codes leave replyMsg null, so no reply is sent.
                default:
                    super.handleMessage(inMsg);
                    break;
            }

            // A reply goes out only if one was built and the caller gave a replyTo Messenger; if
            // the caller's process is gone, the RemoteException is logged.
            try {
                if (replyMsg != null) {
                    if (inMsg.replyTo != null) {
                        inMsg.replyTo.send(replyMsg);
                    }
                }
            } catch (RemoteException ex) {
                Log.w (TAG, "handleMessage: Could not send response to request!");
                Belvolix.logNonFatalException(ex);
            }
        }
    }

    /**
     * Reuses the message's existing bundle, which is the request's extras, so the error sits
     * alongside the caller's fields. Only what is overwritten, and arg1 and arg2 stay 0.
     */
    private void setResponseError (Message msg, String error, int returnCode) {
        Bundle bundle;
        if (msg.getData() == null) {
            bundle = new Bundle();
            msg.setData(bundle);
        } else {
            bundle = msg.getData();
        }
        bundle.putString ("error", error);
        msg.what = returnCode;
    }

    /**
     * Checks in a fixed order: protocol version, then the four required fields, then
     * authorization. The first failure writes its error into replyMsg and returns false.
     */
    private boolean checkSubmission (Bundle extras, Message replyMsg) {
        // Check protocol and other mundanities
        String pkgName = extras.getString("pkgname");
        String proto = extras.getString("protover");
        String username = extras.getString("username");
        String slug = extras.getString("slug");
        String token = extras.getString("token");

        // The version must match this exact string; a missing one gives the message "got null".
        if (!"20131030".equals(proto)) {
            setResponseError (replyMsg, "Protocol mismatch. Required: 20131030, got " + proto, Belvolix.MSG_API_RESPONSE_BADVERSION);
            return false;
        }

        if (pkgName == null || username == null || slug == null || token == null) {
            setResponseError (replyMsg, "Missing package name, username, slug or token",
                    Belvolix.MSG_API_RESPONSE_ERROR);
            return false;
        }

        // Check authorization
        AuthorizationsDataSource ads = new AuthorizationsDataSource(Belvolix.getAppContext());
        ads.open();
        Authorization auth = ads.findAuthorization (pkgName, username, slug);
        // The token must exactly equal the one stored for this package, user and goal; with no
        // stored authorization the request counts as unauthorized.
        boolean bResult = auth != null && auth.mToken.equals(token);
        if (!bResult) {
            setResponseError (replyMsg, "Application unauthorized for selected goal",
                    Belvolix.MSG_API_RESPONSE_UNAUTHORIZED);
        }
        ads.close();

        return bResult;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Looper.prepare must run on the new thread before any Handler is built there. release
        // comes only after mMessenger is set, so when acquire returns, onBind has a messenger to
        // use. If the wait is interrupted, the handler and messenger are built on the calling
        // thread instead.
        mThreadWait = new Semaphore(0);
        mThread = new Thread (new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                mHandler = new IncomingHandler();
                mMessenger = new Messenger (new IncomingHandler());

                mThreadWait.release();
                
                // loop blocks until onDestroy quits this Looper; only then are the fields cleared.
                Looper.loop();

                mMessenger = null;
                mHandler = null;
            }
        });
        mThread.start();
        try { mThreadWait.acquire(); } catch (InterruptedException ex) {
            Log.w(TAG, "onCreate: Thread initialization interrupted. Creating handler and messenger in the main thread.");
            Belvolix.logNonFatalException(ex);
            mHandler = new IncomingHandler();
            mMessenger = new Messenger(mHandler);
        }
    }

    @Override
    public void onDestroy() {
        if (mThread != null) {
            // Quitting the Looper makes Looper.loop return, which ends the worker thread's run.
            mHandler.getLooper().quit();
        }
        mThread = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients send their request Messages through this binder.
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
}
