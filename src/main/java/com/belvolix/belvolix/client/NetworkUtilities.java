/*
 * Wraps the app's HTTP traffic with the server: account sign-up and sign-in, push device-token
 * registration, goal and datapoint download, graph image download, and datapoint and goal-setting
 * uploads. Every request runs on one lazily built DefaultHttpClient while holding httplock, so
 * requests from different threads go out one at a time. Authenticated calls add an access_token
 * fetched through the account manager, while sign-up, session and device-token calls instead sign
 * their alphabetically sorted form fields with HMAC-SHA1 in signParamsAPI. fetchGoals drives a
 * sync by listing changed goals and calling fetchGoal for each; fetchGoal merges server JSON with
 * locally stored points, stores stats and graph images, advances sync timestamps and broadcasts
 * progress intents and widget refreshes. Low-level calls report back through RequestResponse (HTTP
 * status plus ERR_* bit flags), and the upload helpers reduce that to GOALSUBMIT_* or PTSUBMIT_*
 * codes.
 */
package com.belvolix.belvolix.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.GlobalData;
import com.belvolix.belvolix.GoalWidget;
import com.belvolix.belvolix.SyncWorker;
import com.belvolix.belvolix.UrgentWidget;
import com.belvolix.belvolix.database.GoalsDataSource;
import com.belvolix.belvolix.database.PointsDataSource;
import com.belvolix.belvolix.util.DataPoint;
import com.belvolix.belvolix.util.Goal;
import com.belvolix.belvolix.util.NewGoal;
import com.belvolix.belvolix.util.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides utility methods for communicating with the server.
 */
public class NetworkUtilities {
    /** The Belvolix URL */
    public static final String BASE_URL = System.getProperty("belvolix.base_url", "https://www.belvolix.com");

    /**
     * Device-token endpoints: the base form ends in a slash so deviceTokenDelete can append the
     * token name, the list form is fetched by deviceTokenList, and the .json form receives the
     * POST from deviceTokenPost.
     */
    private static final String APIV1_DEVICE_TOKENS_BASE_URL = BASE_URL + "/api/private/device_tokens/";
    private static final String APIV1_DEVICE_TOKENS_LIST_URL = BASE_URL + "/api/private/device_tokens";
    private static final String APIV1_DEVICE_TOKENS_URL = BASE_URL + "/api/private/device_tokens.json";
    private static final String APIV1_SIGNIN_URL = BASE_URL + "/api/private/sign_in.json";
    private static final String APIV1_SIGNUP_URL = BASE_URL + "/api/v1/users.json";
    /**
     * Fetched by getUserInfo to obtain the account's goal list, either in full or as a
     * differential list since a timestamp.
     */
    private static final String APIV1_USERINFO_URL = BASE_URL + "/api/v1/users/me.json";

    /* API authentications codes */
    public static final int ERR_NONE = 0; // No error
    /**
     * Each ERR_* code is a distinct bit, so several can be ORed into RequestResponse.error and
     * tested with a bitwise AND; for example a sign-up rejected for both username and email yields
     * 2 | 8 | 16 = 26.
     */
    public static final int ERR_NETWORK = 1; // Failed due to network problems
    public static final int ERR_BADUSER = 2; // Sign up failure - bad/used user
    public static final int ERR_BADPASSWD = 4;
    public static final int ERR_BADEMAIL = 8; // Sign up failure - bad/used email
    public static final int ERR_AUTH = 16; // Authentication failure
    public static final int ERR_PROTOCOL = 32; // Sign in failure - invalid server response
    public static final int ERR_NOSUCHUSER = 64;
    public static final int ERR_BADSSL = 128; // SSL handshake failure
    public static final int ERR_RATELIMIT = 256; // Got a 429
    /**
     * This value is the int sign bit, so any error word that includes ERR_UNKNOWN is negative;
     * test it with a bitwise AND rather than a greater-than comparison.
     */
    public static final int ERR_UNKNOWN = 0x80000000; // Unknown failure

    /* API call result codes */
    public static final int PTSUBMIT_ERROR = 0;
    /**
     * sendPoints returns PTSUBMIT_DONE on an HTTP 200 and PTSUBMIT_ERROR in every other case.
     */
    public static final int PTSUBMIT_DONE = 1;
    public static final int PTSUBMIT_BUFFERED = 2;
    public static final int PTSUBMIT_DUPLICATE = 3;

    /**
     * adjustGoal and refreshGoal return GOALSUBMIT_DONE when the server accepted the change and
     * GOALSUBMIT_ERROR otherwise.
     */
    public static final int GOALSUBMIT_ERROR = 0;
    public static final int GOALSUBMIT_DONE = 1;
    public static final int GOALSUBMIT_BUFFERED = 2;

    private static final boolean LOCAL_LOGV = false;
    private static final String TAG = "NetworkUtilities";

    /* Beedroid's signing key for API calls */
    private static final String APIV1_BEEDROID_SIGNING_KEY = "YOUR_BEEDROID_SIGNING_KEY";

    /**
     * Form field names for the password sign-in posted by signin, together with the fixed secret
     * in APIV1_BEEDROID_SECRET.
     */
    private static final String PARAM_USERNAME = "user[login]";
    private static final String PARAM_PASSWORD = "user[password]";
    private static final String PARAM_SECRET = "beedroid_secret";

    /**
     * Sign-up form fields for the "belvolix" provider; the username field is also sent for Google
     * sign-ups.
     */
    private static final String APIV1_SIGNUP_USERNAME = "username";
    private static final String APIV1_SIGNUP_PASSWORD = "password";
    private static final String APIV1_SIGNUP_EMAIL = "email";

    /**
     * provider and google_id_token are sent by userSessionsGoogle to open a session; signup reuses
     * google_id_token for Google registrations.
     */
    private static final String APIV1_PARAM_PROVIDER = "provider";
    private static final String APIV1_PARAM_GOOGLE_TOKEN = "google_id_token";
    private static final String APIV1_PARAM_OAUTH_EMAIL = "email";
    private static final String APIV1_PARAM_OAUTH_USERID = "oauth_user_id";

    /**
     * Name of the HMAC field that signParamsAPI appends after computing the digest, so this field
     * is never part of the signed string itself.
     */
    private static final String APIV1_PARAM_BEEDROID_TOKEN = "beedroid_token";
    /**
     * Added last by the authenticated api* helpers; handleResponseStatus strips it from logged
     * parameters, and apiDelete avoids logging the full URL because it carries this value.
     */
    private static final String PARAM_ACCESSTOKEN = "access_token";
    /**
     * Asks the server for only what changed after the given timestamp; used by getUserInfo and by
     * the differential branch of fetchGoal.
     */
    private static final String PARAM_DIFFSINCE = "diff_since";
    private static final String PARAM_SKINNY = "skinny";
    private static final String PARAM_GOALSFILTER = "goals_filter";
    private static final String PARAM_SENDMAIL = "sendmail";

    private static final String APIV1_PARAM_DEVICE_TOKEN = "device_token";
    /**
     * Used both as a query flag ("true"/"false") when fetching a goal and as the key of the points
     * array in responses and in the sendPoints upload.
     */
    private static final String APIV1_PARAM_DATAPOINTS = "datapoints";

    /* Parameters used in datapoint submission through the API */
    private static final String APIV1_PARAM_DP_VALUE = "value";
    private static final String APIV1_PARAM_DP_TIMESTAMP = "timestamp";
    private static final String APIV1_PARAM_DP_COMMENT = "comment";
    /**
     * A caller-supplied request id sent with each point; sendPoint treats a "Duplicate request"
     * error in the reply as a successful submission.
     */
    private static final String APIV1_PARAM_DP_REQUESTID = "requestid";

    // Debugging key-value pair for diagnosis of incomplete downloads
    private static final String APIV1_PARAM_DBGMARKER = "dbg";
    /**
     * The dbg values sent by fetchGoal ("req", "null", "mismatch", "baddb") name which branch
     * issued the request, and datapoints_count caps the points returned at
     * Belvolix.MAX_CACHED_DATAPOINTS.
     */
    private static final String APIV1_PARAM_DATAPOINTS_COUNT = "datapoints_count";

    /** Parameters used in new goal creation through the API */
    private static final String APIV1_PARAM_NG_INITVAL = "initval";
    private static final String APIV1_PARAM_NG_RATE = "rate";
    private static final String APIV1_PARAM_NG_TITLE = "title";
    private static final String APIV1_PARAM_NG_SLUG = "slug";
    private static final String APIV1_PARAM_NG_TYPE = "goal_type";
    private static final String APIV1_PARAM_NG_VALUE = "goalval";
    private static final String APIV1_PARAM_NG_DATE = "goaldate";
    private static final String APIV1_PARAM_NG_EPHEM = "ephem";

    /** Parameters used in setting goal visibility options */
    private static final String APIV1_PARAM_GS_TITLE = "title";
    /**
     * Goal fields sent in the PUT built by adjustGoal; the two booleans are sent as the strings
     * "true" or "false".
     */
    private static final String APIV1_PARAM_GS_SLUG = "slug";
    private static final String APIV1_PARAM_GS_SECRET = "secret";
    private static final String APIV1_PARAM_GS_DATAPUBLIC = "datapublic";

    /** Beedroid's secret sent along with password sign-ins */
    private static final String APIV1_BEEDROID_SECRET = "YOUR_BEEDROID_SECRET";

    // The timeout for connections, in milliseconds.
    private static final int REGISTRATION_TIMEOUT = 90 * 1000;

    private static Intent mGoalIntent;

    /** Serialises access to the shared HTTP client */
    private static final ReentrantLock httplock = new ReentrantLock();

    /**
     * Created on first use by maybeCreateHttpClient; every shown request path creates and executes
     * it only while holding httplock, which is what keeps the shared client single-threaded.
     */
    private static AbstractHttpClient mHttpClient = null;
    /**
     * Orders pairs by name only; Collections.sort is stable, so pairs with the same name keep
     * their insertion order. For example [username, password, email] sorts to [email, password,
     * username].
     */
    private static Comparator<NameValuePair> nvp_comp = new Comparator<NameValuePair>() {
        @Override
        public int compare(NameValuePair lhs, NameValuePair rhs) {
            // String.compareTo compares UTF-16 code units, so the order is case-sensitive and
            // uppercase names sort before lowercase ones.
            return lhs.getName().compareTo(rhs.getName());
        }
    };

    /**
     * Default shared preferences, looked up lazily by fetchGoal; it writes
     * "<user>/<slug>_lastupdate" keys there.
     */
    private static SharedPreferences mSP = null;

    /**
     * Configure a connection to communicate with the services, if one has not already been set up.
     */
    private static void maybeCreateHttpClient() {
        // Only the first call builds and configures the client; later calls return at once. The
        // check itself has no locking, so it relies on callers already holding httplock.
        if (mHttpClient == null) {
            mHttpClient = new DefaultHttpClient();
            HttpParams params = mHttpClient.getParams();
            // The same 90-second limit applies to opening the connection, to each socket read and
            // to waiting for a pooled connection.
            HttpConnectionParams.setConnectionTimeout(params, REGISTRATION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, REGISTRATION_TIMEOUT);
            ConnManagerParams.setTimeout(params, REGISTRATION_TIMEOUT);
            // With redirects off, a 3xx reply comes back as its own status; apiGet then turns it
            // into an IOException and apiPost/apiPut return it for the caller to inspect.
            HttpClientParams.setRedirecting(params, false);

            // Creates the process-wide CookieSyncManager together with the client, so it exists
            // before any web cookie syncing is attempted.
            CookieSyncManager.createInstance(Belvolix.getAppContext());

            /* Set the default format of posted strings */
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            /* Set a user agent amenable to server profiling */
            HttpProtocolParams.setUserAgent(params, "Beedroid/5.2.0 (Version code: 120809; Android "
                    + Build.VERSION.RELEASE + "; " + Build.MODEL + ")");
        }
    }

    /**
     * Builds a URL that opens the user's resource with the current access token and asks the
     * server to continue to finalpage; the time parameter makes each generated URL differ, and
     * destination is appended as a fragment. For user "u1", token T, finalpage "/p" and
     * destination "d" it gives BASE_URL +
     * "/api/v1/users/u1.json?access_token=T&redirect_to_url=/p&time=<ms>#d". Any exception, such
     * as a failed token lookup, is reported and the bare finalpage is returned instead.
     */
    public static String getRedirectURL(Account account, String finalpage, String destination) {
        String rv = null;
        try {
            String authtoken = Utilities.tryGetAuthToken(account);
            String user = account.name;
            rv = BASE_URL + "/api/v1/users/" + user + ".json?" + "access_token=" + authtoken + "&redirect_to_url=" + finalpage + "&time="
                    + new Date().getTime();
            if (destination != null)
                rv += "#" + destination;
        } catch (Exception e) {
            Belvolix.logNonFatalException(e);
        }
        return rv != null ? rv : finalpage;
    }

    /**
     * provider null is treated as "belvolix". An unknown provider sends only the signing token.
     * Returns null if signing fails or the thread is interrupted. Otherwise error holds ERR_*
     * flags, and IO failures are reported there instead of thrown.
     */
    public static RequestResponse signup(String provider, String name, String userid, String email, String credential, String idtoken) {
        // signup starts from ERR_NONE and ORs in flags; fields not reached keep their defaults, so
        // after a network failure status stays 0 and json stays null.
        RequestResponse result = new RequestResponse();
        result.error = ERR_NONE;

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The switch below throws on a null string, so a null provider must be mapped to the
        // default first.
        if (provider == null)
            provider = "belvolix";
        HttpEntity entity = null;

        switch (provider) {
        case "google_oauth2":
            // For Google sign-ups the credential is the Google ID token
            params.add(new BasicNameValuePair(APIV1_SIGNUP_USERNAME, name));
            params.add(new BasicNameValuePair(APIV1_PARAM_OAUTH_EMAIL, email));
            params.add(new BasicNameValuePair(APIV1_PARAM_OAUTH_USERID, userid));
            params.add(new BasicNameValuePair(APIV1_PARAM_GOOGLE_TOKEN, credential));
            break;
        case "belvolix":
            params.add(new BasicNameValuePair(APIV1_SIGNUP_USERNAME, name));
            params.add(new BasicNameValuePair(APIV1_SIGNUP_PASSWORD, credential));
            params.add(new BasicNameValuePair(APIV1_SIGNUP_EMAIL, email));
            break;
        default:
            break;
        }
        // signParamsAPI sorts the list in place and appends the signature, returning a form entity
        // or null when signing or encoding fails; the null case makes signup return null.
        entity = signParamsAPI(params);

        if (entity == null)
            return null;
        try {
            final HttpPost post = new HttpPost(BASE_URL + "/api/v1/users.json");
            post.addHeader(entity.getContentType());
            post.addHeader("Cache-control", "no-cache");
            post.setEntity(entity);
            // Checked before taking the lock, so an interrupted worker neither waits for the lock
            // nor starts a network round trip.
            if (Thread.currentThread().isInterrupted())
                return null;

            // The lock is held through execute and reading the body; consuming the entity releases
            // the connection before the next thread may use the client.
            httplock.lock();
            try {
                maybeCreateHttpClient();
                final HttpResponse resp = mHttpClient.execute(post);

                result.body = EntityUtils.toString(resp.getEntity());
                result.status = resp.getStatusLine().getStatusCode();
                result.json = null;

                try {
                    // Only 200 counts as success. Otherwise the body's "errors" object is
                    // inspected: a username key adds ERR_BADUSER, an email key adds ERR_BADEMAIL,
                    // and ERR_AUTH is always added; {"errors":{"email":[...]}} gives 8 | 16 = 24.
                    // If the body is not JSON or has no "errors", the JSONException path sets only
                    // ERR_UNKNOWN.
                    if (result.status == 200) {
                        result.json = new JSONObject(result.body);
                    } else {
                        Log.w(TAG, "signup: Error creating " + name + ":" + result.body + ":" + result.status);

                        result.json = new JSONObject(result.body);
                        JSONObject errors = result.json.getJSONObject("errors");
                        if (errors.has("username"))
                            result.error |= ERR_BADUSER;
                        if (errors.has("email"))
                            result.error |= ERR_BADEMAIL;
                        result.error |= ERR_AUTH;
                    }
                } catch (JSONException e) {
                    result.error |= ERR_UNKNOWN;
                    Belvolix.logNonFatalException(e);
                }
            } finally {
                httplock.unlock();
            }
        } catch (ConnectTimeoutException e) {
            Log.w(TAG, "signup: Connection timed out" + name + ":", e);
            result.error |= ERR_NETWORK;
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "signup: UnsupportedEncodingException when signing up " + name + ":", e);
            result.error |= ERR_UNKNOWN;
            Belvolix.logNonFatalException(e);
        } catch (SSLHandshakeException e) {
            Log.w(TAG, "signup: SSLHandshakeException when signing up " + name + ":", e);
            result.error |= ERR_BADSSL;
            Belvolix.logNonFatalException(e);
        } catch (IOException e) {
            Log.w(TAG, "signup: IOException " + name + ":", e);
            result.error |= ERR_NETWORK;
            Belvolix.logNonFatalException(e);
        }
        return result;
    }

    /**
     * Posts login, password and the fixed secret as a plain form without an HMAC signature. Unlike
     * signup, IOExceptions other than timeouts, SSL handshake and encoding failures propagate to
     * the caller.
     */
    public static RequestResponse signin(String name, String email, String authtoken, String password) throws IOException {
        RequestResponse result = new RequestResponse();
        result.error = ERR_NONE;

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(PARAM_USERNAME, name));
        params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
        params.add(new BasicNameValuePair(PARAM_SECRET, APIV1_BEEDROID_SECRET));
        HttpEntity entity;
        try {
            entity = new UrlEncodedFormEntity(params, "UTF-8");

            final HttpPost post = new HttpPost(BASE_URL + "/api/private/sign_in.json");
            post.addHeader(entity.getContentType());
            post.addHeader("Cache-control", "no-cache");
            post.setEntity(entity);
            httplock.lock();
            try {
                maybeCreateHttpClient();
                final HttpResponse resp = mHttpClient.execute(post);
                result.body = EntityUtils.toString(resp.getEntity());
                result.status = resp.getStatusLine().getStatusCode();
                result.json = null;
                try {
                    // A 429 adds ERR_RATELIMIT and any other non-200 adds ERR_AUTH; the body is
                    // parsed as JSON in every case so the caller can read the server's error
                    // object, and a parse failure adds ERR_PROTOCOL. A 401 with an HTML body
                    // therefore yields 16 | 32 = 48.
                    if (result.status != 200) {
                        if (result.status == 429) {
                            Log.w(TAG, "signin(): Got 429, we need to hold off for a bit");
                            result.error |= ERR_RATELIMIT;
                        } else {
                            Log.w(TAG, "signin(): Error authenticating " + name + ":" + resp.getStatusLine());
                            result.error |= ERR_AUTH;
                        }
                    }
                    result.json = new JSONObject(result.body);
                } catch (JSONException e) {
                    Log.w(TAG, "signin(): Invalid JSON received while logging in " + name + ":", e);
                    result.error |= ERR_PROTOCOL;
                    Belvolix.logNonFatalException(e);
                }
            } finally {
                httplock.unlock();
            }
        } catch (ConnectTimeoutException e) {
            Log.w(TAG, "signin(): Connection timed out" + name + ":", e);
            result.error |= ERR_NETWORK;
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "signin(): UnsupportedEncodingException " + name + ":", e);
            result.error |= ERR_UNKNOWN;
            Belvolix.logNonFatalException(e);
        } catch (SSLHandshakeException e) {
            Log.w(TAG, "signin: SSLHandshakeException signing in " + name + ":", e);
            result.error |= ERR_BADSSL;
            Belvolix.logNonFatalException(e);
        }
        return result;
    }

    /**
     * Looks the token up for an account of type "com.belvolix.belvolix" with the given name;
     * lookup failures are reported and give null, and the api* helpers still send their request
     * with that result.
     */
    private static String getAuthToken(String name) {
        String authtoken = null;
        Account account = new Account(name, "com.belvolix.belvolix");
        try {
            authtoken = Utilities.tryGetAuthToken(account);
        } catch (IOException e) {
            Log.w(TAG, "getAuthToken: IOException for " + name);
            Belvolix.logNonFatalException(e);
        } catch (AuthenticatorException e) {
            Log.w(TAG, "getAuthToken: Cannot contact authenticator for " + name);
            Belvolix.logNonFatalException(e);
        }

        return authtoken;
    }

    /**
     * Rebuilds the text line by line, ending each line with "\n" even when the source's last line
     * had no terminator, so a body "a\r\nb" becomes "a\nb\n". The reader uses the platform default
     * charset, and on a read error the text gathered so far is returned.
     */
    private static String convertStreamToString(InputStream is) {
        /*
         * Read the stream line by line, terminating every line with a newline, and close the stream
         * afterwards.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Belvolix.logNonFatalException(e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                Belvolix.logNonFatalException(e);
            }
        }
        return sb.toString();
    }

    /**
     * Outcome of one request: body is the raw text, status the HTTP code, error an OR of ERR_*
     * flags, and json the parsed body or null when parsing failed or was not attempted.
     */
    public static class RequestResponse {
        public String body;
        public int status;
        public int error;
        public JSONObject json;
    }

    /**
     * Sends the params plus access_token as a query string. Returns null on interruption, connect
     * timeout or a reply without an entity; a 401 raises AuthenticationException and any other
     * non-200 raises IOException, so a non-null result always carries status 200.
     */
    private static RequestResponse apiGet(String username, String urlpath, ArrayList<NameValuePair> params, boolean expectJSON) throws IOException,
            AuthenticationException {
        boolean compress = true;
        String loglabel = "apiGet";

        RequestResponse result = new RequestResponse();
        result.error = ERR_NONE;

        String authToken = getAuthToken(username);
        if (params == null)
            params = new ArrayList<NameValuePair>();
        // The token is appended to the caller's own list, so a reused list would carry it twice;
        // fetchGoal clears its list before every reuse for this reason.
        params.add(new BasicNameValuePair(PARAM_ACCESSTOKEN, authToken));

        // URLEncodedUtils percent-encodes each name and value and joins the pairs with "&", for
        // example "skinny=true&access_token=T".
        String url = urlpath + "?" + URLEncodedUtils.format(params, "utf-8");
        final HttpGet get = new HttpGet(url);

        get.addHeader("Cache-control", "no-cache");
        if (expectJSON) {
            get.setHeader("Accept", "application/json");
            get.setHeader("Content-type", "application/json");
            // compress is fixed to true, so gzip is requested for every JSON fetch and never for
            // plain ones such as refreshGoal.
            if (compress)
                get.setHeader("Accept-Encoding", "gzip");
        }

        if (Thread.currentThread().isInterrupted())
            return null;

        httplock.lock();
        try {
            maybeCreateHttpClient();
            HttpResponse response = null;
            try {
                response = mHttpClient.execute(get);
            } catch (ConnectTimeoutException e) {
                Log.w(TAG, loglabel + ": Connection timed out:", e);
                return null;
            }
            if (response == null)
                return null;

            HttpEntity entity = response.getEntity();
            if (entity == null)
                return null;

            InputStream in = entity.getContent();
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            Header contentType = response.getFirstHeader("Content-type");
            // Decompression depends on the reply's Content-Encoding header rather than on what was
            // requested, so a gzip reply is handled either way.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
                in = new GZIPInputStream(in);
            result.body = convertStreamToString(in);
            in.close();

            result.status = response.getStatusLine().getStatusCode();
            result.json = null;
            // A JSON parse failure is only reported; json stays null and getJSON hands that null
            // back to its caller.
            if (expectJSON) {
                try {
                    result.json = new JSONObject(result.body);
                } catch (JSONException e) {
                    Log.w(TAG, loglabel + ": Cannot parse expected JSON response");
                    Belvolix.logNonFatalException(e);
                }
            }
            // Status handling runs after the body is read and parsed, so the logged message can
            // include the server's response text.
            handleResponseStatus(result.status, "GET", result.body, urlpath, params, username);
            if (result.status != 200) {
                if (result.status == 401) {
                    Log.w(TAG, loglabel + ": Authentication exception. URL: " + urlpath + ", Response: " + result.body);
                    throw new AuthenticationException();
                } else {
                    Log.w(TAG, loglabel + ": Error fetching file at " + urlpath + " for " + username);
                    throw new IOException();
                }
            }
        } finally {
            httplock.unlock();
        }

        return result;
    }

    public static RequestResponse userSessionsGoogle(String google_id_token) throws IOException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(APIV1_PARAM_PROVIDER, "google_token"));
        params.add(new BasicNameValuePair(APIV1_PARAM_GOOGLE_TOKEN, google_id_token));

        return userSessionsPost(params);
    }

    /**
     * Signs the form fields: sorts them by name, URL-encodes them, turns "%3A" back into ":",
     * computes HMAC-SHA1 with APIV1_BEEDROID_SIGNING_KEY, and appends the Base64 digest as
     * beedroid_token. The list is modified in place, so callers see the sorted order plus the
     * token afterwards. A value "a:b" is signed as "a:b" although it is sent encoded as "a%3Ab".
     */
    private static HttpEntity signParamsAPI(ArrayList<NameValuePair> params) {
        // We need to send parameters in alphabetical order
        Collections.sort(params, nvp_comp);
        String paramstring = URLEncodedUtils.format(params, "utf-8").replace("%3A", ":");
        Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec secret = new SecretKeySpec(APIV1_BEEDROID_SIGNING_KEY.getBytes(), mac.getAlgorithm());
            mac.init(secret);
            byte[] digest = mac.doFinal(paramstring.getBytes());
            String token = Base64.encodeToString(digest, Base64.DEFAULT);
            // Base64.DEFAULT breaks lines every 76 characters and ends with a newline; a 20-byte
            // SHA-1 digest encodes to 28 characters, so removing newlines strips just the trailing
            // one.
            token = token.replaceAll("\\n", "");
            params.add(new BasicNameValuePair(APIV1_PARAM_BEEDROID_TOKEN, token));

            try {
                HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
                return entity;
            } catch (UnsupportedEncodingException e) {
                Log.w(TAG, "signParamsAPI: UnsupportedEncodingException while posting through the API: " + e);
                Belvolix.logNonFatalException(e);
                return null;
            }

        } catch (NoSuchAlgorithmException e) {
            Log.w(TAG, "signParamsAPI: Cannot find HmacSHA1 algorithm: " + e);
            Belvolix.logNonFatalException(e);
        } catch (InvalidKeyException e) {
            Log.w(TAG, "signParamsAPI: Invalid signing key:" + e);
            Belvolix.logNonFatalException(e);
        }
        return null;
    }

    /**
     * Signs access_token and device_token, then sends the signed, sorted list including
     * beedroid_token as the query string of a DELETE to the base URL plus the token name; the form
     * entity is only a signal that signing succeeded. Returns null on signing failure,
     * interruption or timeout; a non-200 status is logged and still returned.
     */
    static RequestResponse deviceTokenDelete(String username, String deviceTokenName) throws IOException {
        String urlpath = APIV1_DEVICE_TOKENS_BASE_URL + deviceTokenName;

        RequestResponse result = new RequestResponse();
        result.error = ERR_NONE;

        String authToken = getAuthToken(username);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(PARAM_ACCESSTOKEN, authToken));
        params.add(new BasicNameValuePair(APIV1_PARAM_DEVICE_TOKEN, deviceTokenName));

        HttpEntity entity = signParamsAPI(params);
        if (entity == null)
            return null;

        // params now holds the sorted pairs plus beedroid_token because signParamsAPI changed the
        // list in place.
        String url = "?" + URLEncodedUtils.format(params, "utf-8");
        url = urlpath + url;
        final HttpDelete del = new HttpDelete(url);
        del.addHeader("Cache-control", "no-cache");

        if (Thread.currentThread().isInterrupted())
            return null;

        httplock.lock();
        try {
            maybeCreateHttpClient();
            HttpResponse response = null;
            try {
                response = mHttpClient.execute(del);
            } catch (ConnectTimeoutException e) {
                Log.w(TAG, "deviceTokenDelete: Connection timed out:", e);
                return null;
            }

            result.body = EntityUtils.toString(response.getEntity());
            result.status = response.getStatusLine().getStatusCode();
            result.json = null;

            if (result.status != 200) {
                Log.w(TAG, "deviceTokenDelete: Error deleting token :" + result.status);
                Log.w(TAG, "page = " + result.body);
            }
        } finally {
            httplock.unlock();
        }
        return result;
    }

    /**
     * Signing an empty list appends only beedroid_token; apiGet then adds access_token and fetches
     * the token list, whose body is only written to the verbose log.
     */
    public static void deviceTokenList(String username) throws IOException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        HttpEntity entity = signParamsAPI(params);
        if (entity == null)
            return;
        try {
            RequestResponse result = apiGet(username, APIV1_DEVICE_TOKENS_LIST_URL, params, true);
            Log.v(TAG, "deviceTokenList: resp=" + (result != null ? result.body : null));
        } catch (AuthenticationException e) {
            Log.w(TAG, "deviceTokenList: Failed to authenticate:" + e);
            Belvolix.logNonFatalException(e);
        }
    }

    /**
     * Registers a push device token with a signed POST carrying access_token and device_token.
     * Returns null on signing failure, interruption or timeout; other IOExceptions propagate.
     */
    static RequestResponse deviceTokenPost(String username, String deviceToken) throws IOException {
        String urlpath = APIV1_DEVICE_TOKENS_URL;

        RequestResponse result = new RequestResponse();
        result.error = ERR_NONE;

        String authToken = getAuthToken(username);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(PARAM_ACCESSTOKEN, authToken));
        params.add(new BasicNameValuePair(APIV1_PARAM_DEVICE_TOKEN, deviceToken));

        HttpEntity entity = signParamsAPI(params);
        if (entity == null)
            return null;
        final HttpPost post = new HttpPost(urlpath);
        post.addHeader(entity.getContentType());
        post.addHeader("Cache-control", "no-cache");
        post.setEntity(entity);
        if (Thread.currentThread().isInterrupted())
            return null;

        httplock.lock();
        try {
            maybeCreateHttpClient();
            HttpResponse response = null;
            try {
                response = mHttpClient.execute(post);
            } catch (ConnectTimeoutException e) {
                Log.w(TAG, "deviceTokensPost: Connection timed out:", e);
                return null;
            }

            result.body = EntityUtils.toString(response.getEntity());
            result.status = response.getStatusLine().getStatusCode();
            result.json = null;

            // Creation is answered with 201, so any other status, including 200, is logged as an
            // error; the response is returned either way.
            if (result.status != 201) {
                Log.w(TAG, "deviceTokensPost: Error adding token :" + result.status);
                Log.w(TAG, "page = " + result.body);
            }
        } finally {
            httplock.unlock();
        }
        return result;
    }

    /**
     * Opens a session from the provider fields in params, signed through signParamsAPI, against
     * the sign-in endpoint. Returns null only when signing fails or the thread is interrupted; all
     * other outcomes come back as flags in error.
     */
    static RequestResponse userSessionsPost(ArrayList<NameValuePair> params) throws IOException {

        RequestResponse result = new RequestResponse();
        result.error = ERR_NONE;

        HttpEntity entity = signParamsAPI(params);
        if (entity == null)
            return null;
        final HttpPost post = new HttpPost(BASE_URL + "/api/private/sign_in.json");
        post.addHeader(entity.getContentType());
        post.addHeader("Cache-control", "no-cache");
        post.setEntity(entity);
        if (Thread.currentThread().isInterrupted())
            return null;

        httplock.lock();
        try {
            try {
                maybeCreateHttpClient();
                HttpResponse response = mHttpClient.execute(post);
                result.body = EntityUtils.toString(response.getEntity());
                result.status = response.getStatusLine().getStatusCode();
                result.json = null;
                try {
                    // JSON is parsed before the status is checked, so a non-JSON body sets only
                    // ERR_PROTOCOL even on a failed status, while a JSON error reply adds
                    // ERR_AUTH.
                    result.json = new JSONObject(result.body);
                    if (result.status != 200) {
                        Log.w(TAG, "userSessionsPost: Error authenticating :" + response.getStatusLine());
                        result.error |= ERR_AUTH;
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "userSessionsPost: Invalid JSON received while logging in:", e);
                    Belvolix.logNonFatalException(e);
                    result.error |= ERR_PROTOCOL;
                }
            } catch (ConnectTimeoutException e) {
                Log.w(TAG, "userSessionsPost: Connection timed out:", e);
                result.error |= ERR_NETWORK;
            } catch (Exception e) {
                Log.w(TAG, "userSessionsPost: Exception:", e);
                Belvolix.logNonFatalException(e);
                result.error |= ERR_NETWORK;
            }
        } finally {
            httplock.unlock();
        }

        return result;
    }

    /**
     * Sends params plus access_token as a form body. Returns null on encoding failure,
     * interruption or timeout; a 401 raises AuthenticationException from handleResponseStatus, and
     * any other status is returned for the caller to judge, so callers must check status
     * themselves.
     */
    private static RequestResponse apiPost(String username, String urlpath, ArrayList<NameValuePair> params) throws IOException,
            AuthenticationException {
        String loglabel = "apiPost";
        String authToken = getAuthToken(username);
        RequestResponse result = new RequestResponse();
        result.error = ERR_NONE;

        if (params == null)
            params = new ArrayList<NameValuePair>();
        HttpEntity entity = null;
        params.add(new BasicNameValuePair(PARAM_ACCESSTOKEN, authToken));
        try {
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, loglabel + ": UnsupportedEncodingException while posting through the API: " + e);
            Belvolix.logNonFatalException(e);
            return null;
        }
        final HttpPost post = new HttpPost(urlpath);
        post.addHeader(entity.getContentType());
        post.addHeader("Cache-control", "no-cache");
        post.setEntity(entity);
        if (Thread.currentThread().isInterrupted())
            return null;

        httplock.lock();
        try {
            maybeCreateHttpClient();
            HttpResponse response = null;
            try {
                response = mHttpClient.execute(post);
            } catch (ConnectTimeoutException e) {
                Log.w(TAG, loglabel + ": Connection timed out:", e);
                return null;
            }
            if (response == null)
                return null;
            result.body = EntityUtils.toString(response.getEntity());
            result.status = response.getStatusLine().getStatusCode();
            result.json = null;
            try {
                result.json = new JSONObject(result.body);
            } catch (JSONException e) {
                Belvolix.logNonFatalException(e);
            }
            handleResponseStatus(result.status, "POST", result.body, urlpath, params, username);
        } catch (ConnectTimeoutException e) {
            Log.w(TAG, loglabel + ": Connection timed out:", e);
            return null;
        } finally {
            httplock.unlock();
        }
        return result;
    }

    /**
     * Only 200 counts as success: a 401 throws AuthenticationException and everything else,
     * including 201 or 204, is just logged with the method, path, body and parameters.
     */
    private static void handleResponseStatus(int status, String method, String body, String urlpath, ArrayList<NameValuePair> params, String username)
            throws AuthenticationException {
        if (status == 200) {
            /* Success */
        } else if (status == 401) {
            Log.w(TAG, "Authentication exception. Method: " + method + " URL: " + urlpath + ", Response: " + body);
            throw new AuthenticationException();
        } else {
            // Keep the access token out of the log
            ArrayList<NameValuePair> loggedParams = new ArrayList<NameValuePair>();
            for (NameValuePair param : params) {
                if (!PARAM_ACCESSTOKEN.equals(param.getName()))
                    loggedParams.add(param);
            }
            Log.w(TAG, "Got non-success http response Status: " + status + "Method: " + method + " URL: " + urlpath + ", Response: " + body
                    + ", Params: " + loggedParams.toString());
        }
    }

    /**
     * Does the actual REST DELETE operation.
     *
     * @return the response, or null if the request could not be completed.
     * @throws IOException
     * @throws AuthenticationException
     */
    private static RequestResponse apiDelete(String username, String urlpath, ArrayList<NameValuePair> params) throws IOException,
            AuthenticationException {
        String loglabel = "apiDelete";
        String authToken = getAuthToken(username);
        RequestResponse result = new RequestResponse();
        result.error = ERR_NONE;

        if (params == null)
            params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair(PARAM_ACCESSTOKEN, authToken));

        // The DELETE request carries no entity, so the parameters, including the access token,
        // travel in the query string.
        String url = "?" + URLEncodedUtils.format(params, "utf-8");
        url = urlpath + url;
        final HttpDelete del = new HttpDelete(url);
        del.addHeader("Cache-control", "no-cache");

        if (Thread.currentThread().isInterrupted())
            return null;

        httplock.lock();
        try {
            maybeCreateHttpClient();
            HttpResponse response = null;
            try {
                response = mHttpClient.execute(del);
            } catch (ConnectTimeoutException e) {
                Log.w(TAG, loglabel + ": Connection timed out:", e);
                return null;
            }
            if (response == null)
                return null;

            result.body = EntityUtils.toString(response.getEntity());
            result.status = response.getStatusLine().getStatusCode();
            try {
                result.json = new JSONObject(result.body);
            } catch (JSONException e) {
                Belvolix.logNonFatalException(e);
                result.json = null;
            }
            // The full URL carries the access token, so only the path is logged
            if (result.status != 200) {
                // A 404 is only logged and returned, so deletePoint can report a point that is
                // already gone; only 401 throws.
                if (result.status == 404) {
                    Log.w(TAG, loglabel + ": Not found. URL: " + urlpath + ", Response: " + result.body);
                } else if (result.status == 401) {
                    Log.w(TAG, loglabel + ": Authentication exception. URL: " + urlpath + ", Response: " + result.body);
                    throw new AuthenticationException();
                } else {
                    Log.w(TAG, loglabel + ": Error posting to " + urlpath + " for " + username + ", status:" + result.status);
                }
            }
        } finally {
            httplock.unlock();
        }
        return result;
    }

    /**
     * Sends params plus access_token as a form body in a PUT. Returns null on encoding failure,
     * interruption or timeout, throws AuthenticationException on 401 through handleResponseStatus,
     * and returns every other status to the caller.
     */
    private static RequestResponse apiPut(String username, String urlpath, ArrayList<NameValuePair> params) throws IOException,
            AuthenticationException {
        String loglabel = "apiPut";

        RequestResponse result = new RequestResponse();
        result.error = ERR_NONE;

        String authToken = getAuthToken(username);
        if (params == null)
            params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(PARAM_ACCESSTOKEN, authToken));

        HttpEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, loglabel + ": UnsupportedEncodingException while putting through the API: " + e);
            Belvolix.logNonFatalException(e);
            return null;
        }
        final HttpPut put = new HttpPut(urlpath);
        put.addHeader(entity.getContentType());
        put.addHeader("Cache-control", "no-cache");
        put.setEntity(entity);
        if (Thread.currentThread().isInterrupted())
            return null;

        httplock.lock();
        try {
            maybeCreateHttpClient();
            HttpResponse response = null;
            try {
                response = mHttpClient.execute(put);
            } catch (ConnectTimeoutException e) {
                Log.w(TAG, loglabel + ": Connection timed out:", e);
                return null;
            }
            if (response == null)
                return null;

            result.body = EntityUtils.toString(response.getEntity());
            result.status = response.getStatusLine().getStatusCode();
            try {
                result.json = new JSONObject(result.body);
            } catch (JSONException e) {
                Belvolix.logNonFatalException(e);
                result.json = null;
            }
            handleResponseStatus(result.status, "GET", result.body, urlpath, params, username);
        } finally {
            httplock.unlock();
        }
        return result;
    }

    /**
     * Gets a JSON resource
     *
     * @param username
     *            an account known to this API user
     * @param urlpath
     *            a path to the resource
     * @param params
     *            parameters to be passed to the resource. Should not include an access_token entry.
     * @return requested JSON resource. Can be null.
     * @throws AuthenticationException
     * @throws IOException
     */
    private static JSONObject getJSON(String username, String urlpath, ArrayList<NameValuePair> params) throws AuthenticationException, IOException {
        RequestResponse result = apiGet(username, urlpath, params, true);
        if (result == null)
            return null;
        return result.json;
    }

    /**
     * Get the JSON-encoded user information, including the list of goals, for a particular user.
     *
     * @param username
     * @return parsed JSON of the user information, or null for error.
     */
    private static JSONObject getUserInfo(String username, long diffsince, boolean skinny) throws AuthenticationException, IOException {
        // diffsince above 0 adds diff_since; exactly 0 asks for all goals through goals_filter; a
        // negative value adds neither. fetchGoals passes 0 for the full listing used when pruning
        // and lastsync + 1, at least 2, for the differential list.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        if (diffsince > 0)
            params.add(new BasicNameValuePair(PARAM_DIFFSINCE, String.valueOf(diffsince)));
        params.add(new BasicNameValuePair(PARAM_SKINNY, skinny ? "true" : "false"));
        if (diffsince == 0)
            params.add(new BasicNameValuePair(PARAM_GOALSFILTER, "all"));
        return getJSON(username, APIV1_USERINFO_URL, params);
    }

    /**
     * Downloads raw image bytes without an access token while holding httplock for the whole call.
     * The body is read even for a failed status so the connection is released; only a 200 returns
     * the bytes, otherwise null.
     */
    private static byte[] fetchImage(String url) throws IOException {
        byte[] rv = null;
        httplock.lock();
        try {
            HttpGet get = new HttpGet(url);
            get.addHeader("Cache-control", "no-cache");
            maybeCreateHttpClient();
            HttpResponse response = null;
            try {
                response = mHttpClient.execute(get);
            } catch (ConnectTimeoutException e) {
                Log.w(TAG, "fetchImage: Connection timed out:", e);
                return null;
            }
            if (response == null)
                return null;
            rv = EntityUtils.toByteArray(response.getEntity());
            if (response.getStatusLine().getStatusCode() == 200)
                return rv;

            Log.w(TAG, "fetchImage: File not found: " + url);
            return null;
        } finally {
            httplock.unlock();
        }
    }

    /**
     * Announces sync progress for one goal, or for the whole account when slug is null; setPackage
     * keeps the broadcast inside this app. prog is the percent done and arch the completion flag.
     */
    public static void broadcastGoalUpdate(String username, String slug, boolean complete, int fraction_completed) {
        Bundle extras = new Bundle();
        extras.putString("user", username);
        extras.putString("goal", slug);
        extras.putInt("prog", fraction_completed);
        extras.putBoolean("arch", complete);
        Intent result_intent = new Intent("com.belvolix.belvolix.goal_update");
        result_intent.putExtras(extras);
        result_intent.setPackage(Belvolix.getAppContext().getPackageName());
        Belvolix.getAppContext().sendBroadcast(result_intent);
    }

    /**
     * Tells in-app receivers that one goal finished a full refresh; fetchGoal sends it only after
     * stats and graphs were stored.
     */
    public static void broadcastGoalSynced(String username, String slug) {
        Bundle extras = new Bundle();
        extras.putString("user", username);
        extras.putString("goal", slug);
        Intent result_intent = new Intent("com.belvolix.belvolix.goal_synced");
        result_intent.putExtras(extras);
        result_intent.setPackage(Belvolix.getAppContext().getPackageName());
        Belvolix.getAppContext().sendBroadcast(result_intent);
    }

    /**
     * Broadcasts the end of a sync inside this app, carrying the user, goal and the origin label
     * supplied by the caller.
     */
    public static void broadcastSyncCompletion(String username, String goal, String origin) {
        Bundle extras = new Bundle();
        extras.putString("user", username);
        extras.putString("goal", goal);
        extras.putString("origin", origin);
        Intent result_intent = new Intent("com.belvolix.belvolix.SYNC_COMPLETED_EVENT");
        result_intent.putExtras(extras);
        result_intent.setPackage(Belvolix.getAppContext().getPackageName());
        Belvolix.getAppContext().sendBroadcast(result_intent);
    }

    /**
     * Refreshes one goal: obtains its JSON through one of several request paths, stores its
     * points, evaluates win/lose state and, when the goal is stale or its stats changed, downloads
     * the thumbnail and full graph before saving stats. Any failure marks the goal stale, sets its
     * lastupdate key to "wait", broadcasts and usually throws IOException. Returns null when the
     * thread is interrupted or the server marks the goal queued on a device with Google Play.
     */
    private static JSONObject fetchGoal(Account account, String slug, int completion, JSONObject info, boolean force, String origin)
            throws JSONException, AuthenticationException, DataStore.DataException, IOException {
        String slugurl = BASE_URL + "/api/v1/users/" + account.name + "/goals/" + slug;
        String url = slugurl + ".json";
        // Called only for its side effect; the returned instance is not used.
        DataStore.getInstance();
        Thread currentThread = Thread.currentThread(); // Avoid repeated system calls to this check
        if (mSP == null)
            mSP = PreferenceManager.getDefaultSharedPreferences(Belvolix.getAppContext());
        String timeKey = account.name + "/" + slug + "_lastupdate";

        // numpts_diff counts the server's points not held locally; it is read from the previous
        // stats and defaults to 0 when there are none or they cannot be read.
        int numptsDiff = 0;
        JSONObject oldstats = null;

        try {
            oldstats = DataStore.getGoalStats(account.name, slug);
            if (oldstats != null)
                numptsDiff = oldstats.getInt("numpts_diff");
        } catch (DataStore.DataException e) {
            Belvolix.logNonFatalException(e);
            numptsDiff = 0;
        } catch (JSONException e) {
            Belvolix.logNonFatalException(e);
            numptsDiff = 0;
        }

        JSONObject rawjson;
        {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            // A forced fetch asks for at most MAX_CACHED_DATAPOINTS points and records the rest as
            // missing, floored at zero: with a cap of 1000, numpts 1200 gives 200 and numpts 50
            // gives 0. The info passed in is ignored on this path.
            if (force) {
                params.clear();
                params.add(new BasicNameValuePair(APIV1_PARAM_DATAPOINTS, "true"));
                params.add(new BasicNameValuePair(APIV1_PARAM_DBGMARKER, "req"));
                params.add(new BasicNameValuePair(APIV1_PARAM_DATAPOINTS_COUNT, Integer.toString(Belvolix.MAX_CACHED_DATAPOINTS)));
                Belvolix.reportEvent("system_action", "sync_force_req", null, 1L);
                try {
                    rawjson = getJSON(account.name, url, params);
                    if (rawjson != null)
                        rawjson.put("numpts_diff", Math.max(0, rawjson.getInt("numpts") - Belvolix.MAX_CACHED_DATAPOINTS));
                } catch (OutOfMemoryError e) {
                    Log.w(TAG, "fetchGoal: Out of memory while force-fetching goal from: " + url);
                    Log.w(TAG, "fetchGoal: Trying separately fetching goal and datapoints.");
                    params.clear();
                    params.add(new BasicNameValuePair(APIV1_PARAM_DATAPOINTS, "false"));
                    rawjson = getJSON(account.name, url, params);
                    if (rawjson != null)
                        rawjson.put("numpts_diff", rawjson.getInt("numpts"));
                }
            } else {
                // Without info a differential request since this goal's last update timestamp is
                // made; with info, the goal entry already supplied by fetchGoals is used as is.
                if (info == null) {
                    long lastsync = SyncWorker.getLastUpdateTimestamp(account.name, slug);
                    params.clear();
                    params.add(new BasicNameValuePair(APIV1_PARAM_DATAPOINTS, "true"));
                    params.add(new BasicNameValuePair(PARAM_DIFFSINCE, String.valueOf(lastsync)));
                    rawjson = getJSON(account.name, url, params);
                } else {
                    rawjson = info;
                }
                // A null result falls back to fetching the latest capped set of points without
                // diff_since.
                if (rawjson == null) {
                    // Fall back to fetching the latest points without diff_since
                    params.clear();
                    params.add(new BasicNameValuePair(APIV1_PARAM_DATAPOINTS, "true"));
                    params.add(new BasicNameValuePair(APIV1_PARAM_DBGMARKER, "null"));
                    params.add(new BasicNameValuePair(APIV1_PARAM_DATAPOINTS_COUNT, Integer.toString(Belvolix.MAX_CACHED_DATAPOINTS)));

                    rawjson = getJSON(account.name, url, params);
                    if (rawjson != null)
                        rawjson.put("numpts_diff", Math.max(0, rawjson.getInt("numpts") - Belvolix.MAX_CACHED_DATAPOINTS));
                    Belvolix.reportEvent("system_action", "sync_force_null", null, 1L);
                } else {
                    // Merges the new points into the local store, each marked "cnf", then reads
                    // all local points back and checks that the server's numpts equals numptsDiff
                    // plus the local count. With numpts 105, numptsDiff 5 and 100 local points the
                    // check passes and the full local list replaces the diff; with 99 local points
                    // the latest capped set is refetched.
                    PointsDataSource dps = null;
                    try {
                        dps = new PointsDataSource();
                        dps.open(account.name, slug);
                        JSONArray datapointsJSON = rawjson.getJSONArray("datapoints");
                        for (int i = 0, len = datapointsJSON.length(); i < len; ++i) {
                            JSONObject point = datapointsJSON.getJSONObject(i);
                            point.put("state", "cnf");
                            dps.insertPoint(point);
                        }
                        dps.close(false);
                        JSONArray datapoints = DataStore.getDataPoints(account.name, slug);
                        int modNumpts = rawjson.getInt("numpts");
                        int dslen = datapoints.length();
                        if (modNumpts != numptsDiff + dslen) {
                            // Local points do not add up to the server's count; refetch the latest points
                            params.clear();
                            params.add(new BasicNameValuePair(APIV1_PARAM_DATAPOINTS, "true"));
                            params.add(new BasicNameValuePair(APIV1_PARAM_DBGMARKER, "mismatch"));
                            params.add(new BasicNameValuePair(APIV1_PARAM_DATAPOINTS_COUNT, Integer.toString(Belvolix.MAX_CACHED_DATAPOINTS)));
                            rawjson = getJSON(account.name, url, params);
                            if (rawjson != null)
                                rawjson.put("numpts_diff", Math.max(0, rawjson.getInt("numpts") - Belvolix.MAX_CACHED_DATAPOINTS));
                            Belvolix.reportEvent("system_action", "sync_force_mismatch", null, 1L);
                        } else {
                            rawjson.put("datapoints", datapoints);
                            rawjson.put("numpts_diff", numptsDiff);
                        }
                    } catch (DataStore.DataException e) {
                        Belvolix.logNonFatalException(e);
                        params.clear();
                        params.add(new BasicNameValuePair(APIV1_PARAM_DATAPOINTS, "true"));
                        params.add(new BasicNameValuePair(APIV1_PARAM_DBGMARKER, "baddb"));
                        params.add(new BasicNameValuePair(APIV1_PARAM_DATAPOINTS_COUNT, Integer.toString(Belvolix.MAX_CACHED_DATAPOINTS)));

                        rawjson = getJSON(account.name, url, params);
                        if (rawjson != null)
                            rawjson.put("numpts_diff", Math.max(0, rawjson.getInt("numpts") - Belvolix.MAX_CACHED_DATAPOINTS));
                        Belvolix.reportEvent("system_action", "sync_force_baddb", null, 1L);
                    }
                }
            }
        }

        // Jump out if the thread was interrupted while we were blocked on the query
        if (currentThread.isInterrupted())
            return null;

        if (rawjson != null) {
            // Make sure we add the goal regardless if datapoints are fetchable
            DataStore.addGoal(account.name, slug);
            // Extract data points for goal and store
            JSONArray allPointsTmp = rawjson.optJSONArray(APIV1_PARAM_DATAPOINTS);
            // Points are removed from the goal JSON so the stats saved below exclude them; they
            // are stored separately through setDataPoints.
            rawjson.remove(APIV1_PARAM_DATAPOINTS);

            if (allPointsTmp != null)
                Utilities.sortDataPoints(allPointsTmp);
            {
                // Add recently fetched points to json
                if (allPointsTmp != null) {
                    try {
                        String[] keys = { "id", "value", "comment", "timestamp", "daystamp", "state" };
                        int bufsize = Belvolix.MAX_LASTDATA_LINES;
                        JSONArray bufferJson = new JSONArray();
                        // Copies only the newest bufsize points into lastdata_buffer: bstart = len
                        // - min(len, bufsize). With 30 points and bufsize 10 indices 20 to 29 are
                        // kept; with 4 points bstart is 0 and all are kept. Each copy keeps only
                        // the listed keys that exist.
                        for (int i = 0, len = allPointsTmp.length(), bstart = len - Math.min(len, bufsize); i < len; ++i)
                            if (i >= bstart) {
                                bufferJson.put(new JSONObject(allPointsTmp.getJSONObject(i), keys));
                            }
                        rawjson.put("lastdata_buffer", bufferJson);
                    } catch (JSONException e) {
                        Log.w(TAG, "== fetchGoal: Cannot parse datapoint JSON for " + account.name + "/" + slug);
                        Belvolix.logNonFatalException(e);
                    }
                } else {
                    Log.w(TAG, "== fetchGoal: No points found for " + account.name + "/" + slug);
                }
            }
            if (allPointsTmp != null)
                DataStore.setDataPoints(account.name, slug, allPointsTmp.toString());
            // Puts the local missing-point count back into the old stats, which the failure paths
            // below restore as the goal's stats.
            if (oldstats != null)
                oldstats.put("numpts_diff", numptsDiff);

            String jslug = rawjson.getString("slug");
            if (!jslug.equals(slug))
                Log.w(TAG, "== fetchGoal: Goal name does not match slug:" + slug + "!=" + jslug);

            // losedate and the first element of mathishard are turned into day-end times in the
            // user's time zone, using the goal's deadline offset or 0 when it is missing;
            // Goal.isWinner combines them with lane, lost and the current time.
            Double losedate = Double.parseDouble(rawjson.getString("losedate"));
            TimeZone timezone = Utilities.getTimeZone(account.name);
            int strategy = 0;
            try {
                strategy = rawjson.getInt("deadline");
            } catch (JSONException e) {
                Log.w(TAG, "== fetchGoal: Goal lacks deadline parameter:" + slug);
                Belvolix.logNonFatalException(e);
            }
            long comparedate = Utilities.dayend(losedate.longValue(), timezone, strategy);
            long ritdate = Utilities.dayend(Double.valueOf(rawjson.getJSONArray("mathishard").getDouble(0)).longValue(), timezone, strategy);
            long curdate = Utilities.now();
            boolean lost = rawjson.getBoolean("lost");
            int lane = rawjson.getInt("lane");
            boolean winner = Goal.isWinner(lane, lost, comparedate, ritdate, curdate);

            // A queued goal is marked stale, its old stats restored and its lastupdate key set to
            // "wait"; with Google Play it returns null, otherwise IOException makes the caller
            // count it as failed.
            if (rawjson.getBoolean("queued")) {
                DataStore.makeGoalStale(account.name, slug);
                {
                    if (oldstats != null)
                        DataStore.setGoalStats(account.name, slug, oldstats);
                    SharedPreferences.Editor spe = mSP.edit();
                    spe.putString(timeKey, "wait");
                    spe.commit();
                    broadcastGoalUpdate(account.name, slug, false, completion);
                }
                if (GlobalData.hasGooglePlay)
                    return null;
                else
                    throw new IOException();
            }

            // Graphs are downloaded only when the goal is already stale or compareGoalStats
            // reports that the stats differ; otherwise only a progress broadcast is sent. The
            // thumbnail URL swaps ".png" for "-thumb.png", so "g.png" becomes "g-thumb.png".
            if (DataStore.isGoalStale(account.name, slug) || DataStore.compareGoalStats(account.name, slug, rawjson)) {
                // ==== Get graph thumb and full
                String graphurl = rawjson.getString("graph_url");
                byte[] thumb_img = fetchImage(graphurl.replaceAll(".png", "-thumb.png"));
                if (currentThread.isInterrupted())
                    return null;

                // A missing image marks the goal stale and restores its old stats; it throws only
                // for a goal that is neither lost nor a winner, otherwise processing continues and
                // the null image is stored.
                if (thumb_img == null) {
                    DataStore.makeGoalStale(account.name, slug);
                    {
                        if (oldstats != null)
                            DataStore.setGoalStats(account.name, slug, oldstats);
                        SharedPreferences.Editor spe = mSP.edit();
                        spe.putString(timeKey, "wait");
                        spe.commit();
                        broadcastGoalUpdate(account.name, slug, false, completion);
                    }
                    if (!lost && !winner)
                        throw new IOException();
                }
                DataStore.setThumb(account.name, slug, thumb_img);
                byte[] graph_img = fetchImage(graphurl);
                if (currentThread.isInterrupted())
                    return null;

                if (graph_img == null) {
                    DataStore.makeGoalStale(account.name, slug);
                    {
                        if (oldstats != null)
                            DataStore.setGoalStats(account.name, slug, oldstats);
                        SharedPreferences.Editor spe = mSP.edit();
                        spe.putString(timeKey, "wait");
                        spe.commit();
                        broadcastGoalUpdate(account.name, slug, false, completion);
                    }
                    if (!lost && !winner)
                        throw new IOException();
                }
                DataStore.setGraph(account.name, slug, graph_img);

                if (currentThread.isInterrupted())
                    return null;
                // The goal's timestamp comes from the server's updated_at when present, else the
                // current time; it is what the next differential request sends as diff_since.
                SyncWorker.setLastUpdateString(account.name, slug);
                if (rawjson.has("updated_at"))
                    SyncWorker.setLastUpdateTimestamp(account.name, slug, rawjson.getLong("updated_at"));
                else
                    SyncWorker.setLastUpdateTimestamp(account.name, slug, Utilities.now());
                // Stats are saved and the goal marked fresh only after both images are stored, so
                // a goal left stale above will be refreshed again on the next sync.
                DataStore.setGoalStats(account.name, slug, rawjson);
                DataStore.makeGoalFresh(account.name, slug);
                broadcastGoalUpdate(account.name, slug, false, completion);
                broadcastGoalSynced(account.name, slug);
            } else {
                broadcastGoalUpdate(account.name, slug, false, completion);
            }

            // Both widgets are refreshed whenever the goal JSON is returned, whether or not graphs
            // were downloaded.
            GoalWidget.updateWidget(Belvolix.getAppContext(), account.name, slug);
            UrgentWidget.updateWidget(Belvolix.getAppContext(), account.name);
            return rawjson;
        } else {
            // When every fetch attempt gave no JSON, the goal is marked stale, flagged "wait",
            // broadcast with the completion flag set, and an IOException is thrown.
            DataStore.makeGoalStale(account.name, slug);
            {
                SharedPreferences.Editor spe = mSP.edit();
                spe.putString(timeKey, "wait");
                spe.commit();
                broadcastGoalUpdate(account.name, slug, true, completion);
            }
            throw new IOException();
        }
    }

    /**
     * Runs one account sync: optionally prunes goals the server no longer lists, fetches the list
     * of goals changed since the last sync, removes deleted goals, stores user info, then calls
     * fetchGoal for each changed goal. Being static synchronized, at most one sync runs at a time
     * across all threads. Throws IOException when any goal failed so callers can retry.
     */
    private synchronized static void fetchGoals(Account account, boolean force, String origin) throws JSONException, IOException,
            AuthenticationException {
        DataStore.getInstance();
        Thread currentThread = Thread.currentThread(); // Avoid repeated system calls to this function
        // A null goal with progress 0 announces the start of an account-wide sync.
        broadcastGoalUpdate(account.name, null, false, 0);
        boolean addedGoalsButFailuresInFull = false;

        long lastsync = SyncWorker.getLastUpdateTimestamp(account.name);

        // A timestamp below 10 is taken as no usable previous sync, so everything is fetched in
        // full.
        if (lastsync < 10)
            // No usable previous sync: fetch everything
            force = true;

        JSONArray userfull = null;
        // The goal list is the concatenation of names from DataStore and from the goals database,
        // so it can hold duplicates; if DataStore fails the list starts empty and the sync is
        // forced.
        try {
            // Get the old goal list from datastore AND from the database (in case they're different!).
            JSONArray storedGoals = DataStore.getGoals(account.name, false);
            GoalsDataSource.openForRead();
            ArrayList<String> userfullArray = GoalsDataSource.getGoalNames(account.name);
            GoalsDataSource.closeForRead();

            userfull = Utilities.concatArray(storedGoals, new JSONArray(userfullArray));
        } catch (DataStore.DataException e) {
            userfull = new JSONArray();
            force = true;
        }
        JSONArray userfulltmp = new JSONArray();

        // Each stored name absent from the server's full skinny listing is removed from both
        // DataStore and the goals database; the listing is scanned once per stored goal. A JSON
        // error skips pruning without failing the sync.
        if (!force) {
            // Prune the stored goals that the server no longer lists
            try {
                JSONObject basicinfo = getUserInfo(account.name, 0, true);
                if (basicinfo == null)
                    throw new JSONException("basicinfo is null");
                JSONArray userbasic = basicinfo.getJSONArray("goals");

                for (int i = 0; i < userfull.length(); i++) {
                    String fullgoal = userfull.getString(i);
                    boolean found = false;
                    for (int j = 0; j < userbasic.length(); j++) {
                        if (userbasic.getString(j).equals(fullgoal)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        userfulltmp.put(fullgoal);
                    }
                }

                for (int i = 0; i < userfulltmp.length(); i++) {
                    // Remove from the database, all goals that no longer exist
                    String todel = userfulltmp.getString(i);
                    DataStore.removeGoal(account.name, todel);

                    GoalsDataSource.openForWrite();
                    GoalsDataSource.deleteGoal(account.name, todel);
                    GoalsDataSource.closeForWrite();
                }
            } catch (JSONException e) {
                Log.w(TAG, "=== fetchGoals: JSON exception reading list of all goals for " + account.name);
                Belvolix.logNonFatalException(e);
            }

        }
        // A timestamp of 0 or below is raised to 1 so diff_since is at least 2 and getUserInfo
        // always sends it.
        if (lastsync <= 0)
            lastsync = 1;

        JSONObject basicinfo = null;

        // A forced sync asks for the skinny list and lets a socket timeout propagate; a normal
        // sync asks for full entries and treats a socket timeout as no list, which becomes an
        // IOException below.
        if (force) {
            basicinfo = getUserInfo(account.name, lastsync + 1, true);
        } else {
            try {
                basicinfo = getUserInfo(account.name, lastsync + 1, false);
            } catch (SocketTimeoutException soe) {
                // Handled below as a missing goal list
                basicinfo = null;
            }
        }
        JSONArray userbasic = null;
        int size = 0;
        if (basicinfo != null) {
            userbasic = basicinfo.getJSONArray("goals");
            Log.v(TAG, "=== fetchGoals: Retrieved differential list has " + userbasic.length() + " goals.");
            Utilities.sortGoalsJSON(userbasic);

            // Each deleted goal with a slug is removed from DataStore and the database and its
            // widget refreshed; the key is then dropped so it is not stored with the user info. A
            // missing deleted_goals key is only reported.
            try {
                JSONArray deletedgoals = basicinfo.getJSONArray("deleted_goals");
                if (deletedgoals.length() != 0)
                    // Update the widget so that the color of goals
                    // displayed is updated.
                    UrgentWidget.updateWidget(Belvolix.getAppContext(), account.name);
                for (int i = 0; i < deletedgoals.length(); i++) {
                    JSONObject deletedgoal = deletedgoals.getJSONObject(i);
                    if (deletedgoal.has("slug")) {
                        String todel = deletedgoal.getString("slug");
                        DataStore.removeGoal(account.name, todel);

                        GoalsDataSource.openForWrite();
                        GoalsDataSource.deleteGoal(account.name, todel);
                        GoalsDataSource.closeForWrite();
                        GoalWidget.updateWidget(Belvolix.getAppContext(), account.name, todel);
                    }
                }
                // Delete from json list so that it doesn't show
                basicinfo.remove("deleted_goals");
            } catch (JSONException e) {
                Log.w(TAG, "=== fetchGoals: Cannot find deleted_goals in user info!");
                Belvolix.logNonFatalException(e);
            }
            size = userbasic.length();
        }

        // On interruption a forced sync throws so the caller treats it as incomplete, while a
        // normal sync just returns.
        if (currentThread.isInterrupted()) {
            if (force) {
                throw new IOException();
            }
            return;
        }

        if (basicinfo == null) {
            Log.w(TAG, "===< fetchGoals: Server error in fetching goal lists for " + account.name);
            throw new IOException();
        }

        String slug = "";
        // The goals array is removed before saving so the stored user info holds only account
        // fields.
        basicinfo.remove("goals");
        try {
            DataStore.setUserInfo(account.name, basicinfo);
        } catch (DataStore.DataException e1) {
            Log.w(TAG, "=== fetchGoals: DataException while storing user info " + e1);
            Belvolix.logNonFatalException(e1);
        }
        // Set once a goal fetch fails or is interrupted; later goals are then skipped
        boolean stopFetching = false;
        // Entries without slug or updated_at are skipped. Once stopFetching is set the loop still
        // parses entries but fetches nothing. Progress is (i + 1) * 100 / size, so 4 goals report
        // 25, 50, 75 and 100.
        for (int i = 0; i < size; i++) {
            long goal_updated = -1;
            if (userbasic == null) {
                Log.w(TAG, "=== fetchGoals: List of goals is null!");
                addedGoalsButFailuresInFull = true;
                break;
            }
            try {
                JSONObject job = userbasic.getJSONObject(i);
                if (!job.has("slug") || !job.has("updated_at")) {
                    Log.w(TAG, "=== fetchGoals: diff_since goal list does not have slug or updated_at components:" + job.toString());
                    continue;
                }
                slug = job.getString("slug");
                goal_updated = Long.parseLong(job.getString("updated_at"));
                if (stopFetching)
                    continue;

                int completion = (i + 1) * 100 / size;
                JSONObject goaljo = fetchGoal(account, slug, completion, job, force, origin);
                if (goaljo != null && !currentThread.isInterrupted()) {
                    long t2;
                    try {
                        t2 = Long.parseLong(goaljo.getString("updated_at"));
                    } catch (NumberFormatException je) {
                        Log.w(TAG, "=== fetchGoals: Cannot parse updated_at for " + slug);
                        Belvolix.logNonFatalException(je);
                        t2 = 0;
                    }
                    // The account timestamp moves forward only while no goal has failed, so after
                    // a failure later goals stay within the next diff_since window and are fetched
                    // again.
                    if (!addedGoalsButFailuresInFull && t2 > lastsync) {
                        SyncWorker.setLastUpdateTimestamp(account.name, t2);
                        lastsync = t2;
                    }
                } else {
                    // A null result (interruption or a queued goal) stops the remaining fetches;
                    // it counts as a failure only when the thread was interrupted during a forced
                    // sync.
                    stopFetching = true;
                    if (currentThread.isInterrupted() && force)
                        addedGoalsButFailuresInFull = true;
                }
            } catch (JSONException e) {
                Log.w(TAG, "=== fetchGoals: JSON exception reading active goals for " + account.name);
                Belvolix.logNonFatalException(e);
            } catch (IOException e) {
                Belvolix.logNonFatalException(e);
                Log.v(TAG, "retry(" + slug + "): lastsync:" + lastsync + "->goal_updated:" + goal_updated);
                addedGoalsButFailuresInFull = true;
            } catch (DataStore.DataException e) {
                Log.w(TAG, "=== fetchGoals: DataException while fetching goals" + e);
                Belvolix.logNonFatalException(e);
            }
        }

        if (addedGoalsButFailuresInFull)
            throw new IOException();

    }

    /**
     * Refreshes one goal with progress 100 and no preloaded info. On a 401 it invalidates the
     * cached token auth, obtains a new one and retries once; it returns null if no new token is
     * available, and an AuthenticationException from the retry propagates.
     */
    public static JSONObject tryFetchGoal(Account acct, String slug, String auth, boolean force, String origin) throws JSONException,
            AuthenticationException, IOException, AuthenticatorException, OperationCanceledException, DataStore.DataException {
        try {
            return fetchGoal(acct, slug, 100, null, force, origin);
        } catch (AuthenticationException e) {
            Belvolix.logNonFatalException(e);
            AccountManager acctMgr = AccountManager.get(Belvolix.getAppContext());
            acctMgr.invalidateAuthToken("com.belvolix.belvolix", auth);
            String token = Utilities.tryGetAuthToken(acct);
            if (token == null)
                return null;

            return fetchGoal(acct, slug, 100, null, force, origin);
        }
    }

    /**
     * Same retry-once scheme for a whole account sync. An OutOfMemoryError in the first attempt
     * becomes an IOException; one raised during the retry is not caught here.
     */
    public static void tryFetchGoals(Account acct, String auth, boolean force, String origin) throws JSONException, IOException, AuthenticationException,
            OperationCanceledException, AuthenticatorException {
        try {
            fetchGoals(acct, force, origin);
        } catch (AuthenticationException e) {
            Belvolix.logNonFatalException(e);
            AccountManager acctMgr = AccountManager.get(Belvolix.getAppContext());
            acctMgr.invalidateAuthToken("com.belvolix.belvolix", auth);
            String token = Utilities.tryGetAuthToken(acct);
            if (token == null)
                return;

            fetchGoals(acct, force, origin);
        } catch (java.lang.OutOfMemoryError e) {
            Log.w(TAG, "tryFetchGoals: Out of memory while fetching goals.");
            throw new IOException();
        }
    }

    /**
     * PUTs the goal's slug, title and visibility flags; a 200 marks the local goal stale so the
     * next sync refetches it. A null response, other statuses and IOExceptions all give
     * GOALSUBMIT_ERROR, while a 401 propagates as AuthenticationException.
     */
    public static int adjustGoal(NewGoal ng) throws AuthenticationException {
        int result;
        String path = BASE_URL + "/api/v1/users/" + ng.mUserID + "/goals/" + ng.mGoalID + ".json";
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair(APIV1_PARAM_GS_SLUG, ng.mGoalID));
        params.add(new BasicNameValuePair(APIV1_PARAM_GS_TITLE, ng.mTitle));
        params.add(new BasicNameValuePair(APIV1_PARAM_GS_SECRET, ng.mSecret ? "true" : "false"));
        params.add(new BasicNameValuePair(APIV1_PARAM_GS_DATAPUBLIC, ng.mDataPublic ? "true" : "false"));

        try {
            RequestResponse resp = apiPut(ng.mUserID, path, params);
            if (resp == null) {
                return GOALSUBMIT_ERROR;
            }
            if (resp.status == 200) { // user's fullgoal is stale
                DataStore.makeGoalStale(ng.mUserID, ng.mGoalID);
                result = GOALSUBMIT_DONE;
            } else if (resp.status == 401) {
                throw new AuthenticationException();
            } else {
                result = GOALSUBMIT_ERROR;
                Log.w(TAG, "adjustGoal: Error in posting new goal settings: " + resp.status);
            }
        } catch (IOException e) {
            Log.w(TAG, "adjustGoal: IOException when changing goal settings.", e);
            Belvolix.logNonFatalException(e);
            result = GOALSUBMIT_ERROR;
        }
        return result;
    }

    /**
     * Asks the server to redraw a goal's graph; only a trimmed body of exactly "true" marks the
     * goal stale and returns GOALSUBMIT_DONE. "false", any other body, a null response or a
     * non-200 status, which apiGet raises as IOException, all give GOALSUBMIT_ERROR.
     */
    public static int refreshGoal(Account account, String slug) throws AuthenticationException {
        String path = BASE_URL + "/api/v1/users/" + account.name + "/goals/" + slug + "/refresh_graph.json";
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        int result;
        try {
            RequestResponse resp = apiGet(account.name, path, params, false);
            if (resp != null && resp.status == 200) {
                if (resp.body.trim().equals("false"))
                    result = GOALSUBMIT_ERROR;
                else if (resp.body.trim().equals("true")) {
                    DataStore.makeGoalStale(account.name, slug);
                    result = GOALSUBMIT_DONE;
                } else {
                    result = GOALSUBMIT_ERROR;
                }
            } else {
                result = GOALSUBMIT_ERROR;
            }
        } catch (IOException e) {
            Log.w(TAG, "refreshGoal: IOException when posting goal refresh request:", e);
            Belvolix.logNonFatalException(e);
            result = GOALSUBMIT_ERROR;
        }
        return result;
    }

    /**
     * Deletes a datapoint from the server. If successful, also makes the local copy of that goal stale.
     *
     * @return the response object if request posted; null if error occurred while posting. Can be null
     * @throws AuthenticationException
     */
    public static RequestResponse deletePoint(String uid, String slug, String pid) throws AuthenticationException {
        String path = BASE_URL + "/api/v1/users/" + uid + "/goals/" + slug + "/datapoints/" + pid;

        try {
            RequestResponse resp = apiDelete(uid, path, null);
            if (resp == null)
                return null;

            // Only a 200 marks the goal stale; other statuses such as 404 are returned unchanged
            // for the caller to handle.
            if (resp.status == 200) { // user's full goal is stale
                DataStore.makeGoalStale(uid, slug);
            }

            return resp;
        } catch (IOException e) {
            Log.w(TAG, "deletePoint: IOException when deleting datapoint.", e);
            Belvolix.logNonFatalException(e);
            return null;
        }
    }

    /**
     * PUTs a point's timestamp, value and comment; a 200 marks the goal stale, other statuses are
     * logged and returned, and null means the request could not be sent.
     */
    public static RequestResponse updatePoint(DataPoint dp) throws AuthenticationException {
        String path = BASE_URL + "/api/v1/users/" + dp.mUsername + "/goals/" + dp.mGoalname
                + "/datapoints/" + dp.mId + ".json";
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(APIV1_PARAM_DP_TIMESTAMP, String.valueOf(dp.mTimestamp)));
        params.add(new BasicNameValuePair(APIV1_PARAM_DP_VALUE, String.valueOf(dp.mValue)));
        params.add(new BasicNameValuePair(APIV1_PARAM_DP_COMMENT, dp.mComment));

        try {
            RequestResponse resp = apiPut(dp.mUsername, path, params);
            if (resp == null)
                return null;
            if (resp.status == 200) { // user's fullgoal is stale
                DataStore.makeGoalStale(dp.mUsername, dp.mGoalname);
            } else {
                Log.w(TAG, "updatePoint: Error in updating datapoint: " + resp.status);
            }

            return resp;
        } catch (IOException e) {
            Log.w(TAG, "updatePoint: IOException when updating datapoint.", e);
            Belvolix.logNonFatalException(e);
            return null;
        }
    }

    /**
     * Call the server API to post a single datapoint.
     *
     * @return the returned JSON on success; null on server error, but the JSONObject returned may also
     *         contain an errors field.
     * @throws AuthenticationException
     */
    public static JSONObject sendPoint(String uid, String gid, JSONObject dp) throws AuthenticationException {
        String path = BASE_URL + "/api/v1/users/" + uid + "/goals/" + gid + "/datapoints.json";

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        try {
            // A missing timestamp, value, comment or requestid key raises JSONException and the
            // point is not sent; an empty comment is left out of the form.
            params.add(new BasicNameValuePair(APIV1_PARAM_DP_TIMESTAMP, String.valueOf(dp.getLong("timestamp"))));
            params.add(new BasicNameValuePair(APIV1_PARAM_DP_VALUE, String.valueOf(dp.getDouble("value"))));
            String comment = dp.getString("comment");
            if (!TextUtils.isEmpty(comment))
                params.add(new BasicNameValuePair(APIV1_PARAM_DP_COMMENT, comment));
            params.add(new BasicNameValuePair(APIV1_PARAM_DP_REQUESTID, dp.getString("requestid")));
        } catch (JSONException e) {
            Log.w(TAG, "sendPoint: Invalid point JSON during submission!");
            Belvolix.logNonFatalException(e);
            return null;
        }

        try {
            RequestResponse resp = apiPost(uid, path, params);
            // A 200 whose JSON has errors counts as success only when errors is exactly "Duplicate
            // request", meaning the requestid was already stored; any other error or non-200
            // status gives null. Unlike sendPoints, this does not mark the goal stale.
            if (resp != null && resp.status == 200) {
                if (resp.json != null && resp.json.has("errors")) {
                    try {
                        if (resp.json.getString("errors").equals("Duplicate request")) {
                            return resp.json;
                        } else {
                            Log.w(TAG, "sendPoint: Error submitting datapoint: " + resp.json);
                            return null;
                        }
                    } catch (JSONException e) {
                        Belvolix.logNonFatalException(e);
                        return null;
                    }
                }
                return resp.json;
            }

            return null;
        } catch (IOException e) {
            Log.w(TAG, "sendPoint: IOException when posting datapoint.", e);
            Belvolix.logNonFatalException(e);
            return null;
        }
    }

    /**
     * Sends the whole points array as one JSON string field with sendmail=false; a 200 marks the
     * goal stale and returns PTSUBMIT_DONE, and a null response, other statuses or an IOException
     * return PTSUBMIT_ERROR.
     */
    public static int sendPoints(String uid, String gid, JSONArray datapoints) throws AuthenticationException {
        String path = BASE_URL + "/api/v1/users/" + uid + "/goals/" + gid + "/datapoints/create_all.json";

        int status;
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(APIV1_PARAM_DATAPOINTS, datapoints.toString()));
        params.add(new BasicNameValuePair(PARAM_SENDMAIL, "false"));
        try {
            RequestResponse ptr = apiPost(uid, path, params);
            if (ptr != null)
                if (ptr.status == 200) {
                    DataStore.makeGoalStale(uid, gid);
                    status = PTSUBMIT_DONE;
                } else {
                    status = PTSUBMIT_ERROR;
                }
            else {
                status = PTSUBMIT_ERROR;
            }
        } catch (IOException e) {
            Log.w(TAG, "sendPoints: IOException when posting datapoint.", e);
            Belvolix.logNonFatalException(e);
            status = PTSUBMIT_ERROR;
        }
        return status;
    }

}
