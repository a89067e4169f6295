package com.belvolix.belvolix.client;

import android.accounts.Account;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.GoalWidget;
import com.belvolix.belvolix.SyncWorker;
import com.belvolix.belvolix.UrgentWidget;
import com.belvolix.belvolix.authenticator.AuthenticatorActivity;
import com.belvolix.belvolix.database.PointsDataSource;
import com.belvolix.belvolix.util.DataPoint;
import com.belvolix.belvolix.util.NewGoal;
import com.belvolix.belvolix.util.Utilities;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class BelvolixAPI {
	private static final String TAG = "BelvolixAPI";
	private static final int POINT_REQUESTID_SIZE = 16;
	private static final boolean LOCAL_LOGV = false;

	/**
	 * Only the "belvolix" and "google_oauth2" providers are reported. Any other provider, such as
	 * "google_token", sends no event. The result is 1 for success and 0 for failure.
	 */
	private static void signinGaSendResult(String provider, long result) {
		String label;
		if ("belvolix".equals(provider)) {
			label = "signin_belvolix";
		} else if ("google_oauth2".equals(provider)) {
			label = "signin_google";
		} else {
			return;
		}
		Belvolix.reportEvent("user_action", label, null, result);
	}

	private static void signupGaSendResult(String provider, long result) {
		String label;
		if ("belvolix".equals(provider)) {
			label = "signup_belvolix";
		} else if ("google_oauth2".equals(provider)) {
			label = "signup_google";
		} else {
			return;
		}
		Belvolix.reportEvent("user_action", label, null, result);
	}

	/**
	 * An IOException is rethrown unchecked, so when this runs on a worker thread it ends that
	 * thread without any handler callback. Username and email start null and are taken from the
	 * server response.
	 */
	public static String authenticateGoogleToken(String id_token, Handler handler, Context context) {
		final NetworkUtilities.RequestResponse response;
		try {
			response = NetworkUtilities.userSessionsGoogle(id_token);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return getAccessTokenFromResponse(response, null, null, 0, "google_token", handler, context, false);
	}

	/**
	 * The userid and authtoken arguments are not used.
	 */
	public static String authenticate(final String provider, final String username, final String userid, final String email, final String password, String authtoken, final Handler handler, final Context context, final boolean signup) {
		NetworkUtilities.RequestResponse response = null;
		int errorFlags = 0;
		// Signup is not performed here
		if(signup) {
			return null;
		}
		try {
			// No request is sent for any other provider. The response stays null, the token is
			// null, and null is returned with flags ERR_AUTH|ERR_PROTOCOL.
			if("belvolix".equals(provider)) {
				if (signup) {
					response = NetworkUtilities.signup("belvolix", username, null, email, password, null);
				} else {
					response = NetworkUtilities.signin(username, null, null, password);
				}
				if (response != null) {
					errorFlags = response.error;
				}
			}
		} catch (IOException e) {
			errorFlags |= NetworkUtilities.ERR_NETWORK;
		}
		return getAccessTokenFromResponse(response, username, email, errorFlags, provider, handler, context, signup);
	}

	/**
	 * Error flags are OR-ed together, and the incoming errorFlags are kept. A zero errout means
	 * success. Example: a response with an access_token but no "username" still returns the token,
	 * but carries ERR_AUTH.
	 */
	public static String getAccessTokenFromResponse(NetworkUtilities.RequestResponse response, String username, String email, int errorFlags, final String provider, final Handler handler, final Context context, boolean signup) {
		String signin_username = username;
		String signin_email = email;
		String access_token = null;
		JSONObject signin_response = response != null ? response.json : null;
		if (signin_response != null) {
			try {
				if (signin_response.has("errors")) {
					JSONObject errors = signin_response.getJSONObject("errors");
					if (errors.has("message")) {
						String message = errors.getString("message");
						// Matching is on the exact server message text; any other message becomes
						// ERR_AUTH.
						if (message.equals("No user found connected to that account") || message.equals("No user with that username")) {
							errorFlags |= NetworkUtilities.ERR_NOSUCHUSER;   // unknown account
						} else if (message.equals("Incorrect password")) {
							errorFlags |= NetworkUtilities.ERR_BADPASSWD;    // incorrect password
						} else {
							errorFlags |= NetworkUtilities.ERR_AUTH;   // invalid response
						}
					} else if (errors.has("username")) {
						/* indicates that we're signing up and need a username */
						errorFlags |= NetworkUtilities.ERR_BADUSER;
					}
				} else {
					if (signin_response.has("access_token")) {
						access_token = signin_response.getString("access_token");
					} else {
						errorFlags |= NetworkUtilities.ERR_AUTH;
					}
					if (signin_response.has("username")) {
						signin_username = signin_response.getString("username");
					} else {
						errorFlags |= NetworkUtilities.ERR_AUTH;
					}
					if (signin_response.has("email")) {
						signin_email = signin_response.getString("email");
					}
				}
			} catch (JSONException e) {
				Log.w(TAG, "authenticate: Invalid JSON received while logging in " + username + ":", e);
				errorFlags |= NetworkUtilities.ERR_PROTOCOL;
			}
		}
		// A missing token always adds both ERR_AUTH and ERR_PROTOCOL (below), so errout is zero only
		// when a token was obtained.
		if (access_token == null) {
			errorFlags |= NetworkUtilities.ERR_AUTH;
		}
		// An interrupted worker thread marks the result with ERR_PROTOCOL even if a token was
		// obtained.
		if(Thread.currentThread().isInterrupted()) {
			errorFlags |= NetworkUtilities.ERR_PROTOCOL;
		}
		if (access_token == null) {
			Log.w(TAG, "authenticate: Problem retrieving token for " + username + ". provider=" + provider + " API problem?");
			errorFlags |= NetworkUtilities.ERR_PROTOCOL;
		}
		int errout = errorFlags;
		if (Thread.currentThread().isInterrupted()) {
			errout |= NetworkUtilities.ERR_PROTOCOL;
		}
		if(signup) {
			if(errout == 0) {
				signupGaSendResult(provider, 1);
			} else {
				signupGaSendResult(provider, 0);
			}
		} else {
			if(errout == 0) {
				signinGaSendResult(provider, 1);
			} else {
				signinGaSendResult(provider, 0);
			}
		}
		// The callback runs on the handler's thread. The context must be an AuthenticatorActivity
		// or the cast fails there. The values are copied into finals so the anonymous Runnable can
		// capture them.
		if(handler != null && context != null) {
			final String username_final = signin_username;
			final String email_final = signin_email;
			final String access_token_final = access_token;
			final int errout_final = errout;
			handler.post(new Runnable() {
				public void run() {
					((AuthenticatorActivity)context).onAuthenticationResult(false, username_final, email_final, access_token_final, provider, errout_final);
				}
			});
		}
		return access_token;
	}

	/**
	 * The thread's own return value is discarded. The outcome reaches the UI only through the
	 * handler callback, and interrupting the returned thread sets ERR_PROTOCOL on that result.
	 */
	public static Thread attemptSignin(final String provider, final String username, final String userid, final String email, final String password, final String secret, final Handler handler, final Context context) {
		return Utilities.runOnThread(new Runnable() {
			public void run() {
				authenticate(provider, username, userid, email, password, secret, handler, context, false);
			}
		});
	}

	public static Thread attemptSignup(final String provider, final String username, final String userid, final String email, final String password, final String secret, final Handler handler, final Context context) {
		return Utilities.runOnThread(new Runnable() {
			public void run() {
				authenticate(provider, username, userid, email, password, secret, handler, context, true);
			}
		});
	}

	/**
	 * Synchronized and holding the DataStore lock, so only one flush runs at a time. The finally
	 * block releases the lock on every return path. The result is true if at least one point was
	 * sent to the server.
	 */
	public static synchronized boolean flushPointBuffer(String username, String goalname) {
		JSONArray pointbuf;
		boolean result = false;
		try {
			// Acquire data store lock
			DataStore.lock();
			try {
				pointbuf = DataStore.getBufferedPoints(username, goalname);
			} catch (DataStore.DataException e) {
				pointbuf = null;
			}
			if (pointbuf == null) {
				return false; // Nothing to flush, no need to notify UI
			}
			// Each point is handled on its own. A JSONException skips only that point, but an
			// AuthenticationException aborts the whole loop and returns false, even if earlier
			// points were sent.
			for (int i = 0; i < pointbuf.length(); i++) {
				boolean success = false;
				try {
					JSONObject buffered_point = pointbuf.getJSONObject(i);
					String state = buffered_point.has("state") ?
							buffered_point.getString("state") :
							"add";
					String id = buffered_point.has("id") ?
							buffered_point.getString("id") :
							null;
					// Only a point with no server id is POSTed as new. An "add" point that already
					// has an id falls to the last branch and is kept in the buffer.
					if (id == null && "add".equals(state)) {
						// New point from user interactions
						// Serialize point to POST to server
						JSONObject json_response = NetworkUtilities.sendPoint(username, goalname, buffered_point);
						if (json_response != null) {
							// The point is marked "cnf" and given the server's fields before it is
							// stored locally.
							success = true;   // Saved a point from the user, force an update
							buffered_point.put("state", "cnf");
							if (json_response.has("id")) {
								buffered_point.put("id", json_response.getString("id"));
							}
							if (json_response.has("canonical")) {
								buffered_point.put("canonical", json_response.getString("canonical"));
							}
							if (json_response.has("updated_at")) {
								buffered_point.put("updated_at", json_response.getString("updated_at"));
							}
							if (json_response.has("daystamp")) {
								buffered_point.put("daystamp", json_response.getString("daystamp"));
							}
							// Point from user interactions was saved successfully on server.
							// It still needs to be inserted into Points table.
							PointsDataSource pds = new PointsDataSource();
							try {
								pds.open(username, goalname);
								pds.insertPoint(buffered_point);
								pds.close(true);
								// Remove from buffer
								DataStore.unbufferPoint(username, goalname, buffered_point);
							} catch (DataStore.DataException e) {
								Log.w(TAG, "flushPointBuffer: Could not update datapoint in data store.");
							}
						} else {
							success = false;
						}
					} else if ("del".equals(state)) {
						// Need to delete point from server
						if (id == null) {
							Log.w(TAG, "flushPointBuffer: Point has no valid ID:" + buffered_point.toString());
							// Remove from buffer.  It's useless.
							DataStore.unbufferPoint(username, goalname, buffered_point);
							success = false;
						} else {
							// Send delete request to server.
							NetworkUtilities.RequestResponse response = NetworkUtilities.deletePoint(username, goalname, id);
							// A null response or any other status keeps the point buffered for a
							// later flush.
							if (response == null || (response.status != 200 && response.status != 404)) {
								// 200 OK (was deleted)
								// 404 Not Found (was actually deleted in a previous request)
								success = false;
							} else {
								success = true;   // Deleted a point, force an update
								// Delete from local copy from points DB.
								PointsDataSource pds = new PointsDataSource();
								try {
									pds.open(username, goalname);
									pds.deletePoint(id);
									pds.close(true);
								} catch (DataStore.DataException e) {
									Log.w(TAG, "flushPointBuffer: Could not delete datapoint from data store.");
								}
								// Remove from buffer
								DataStore.unbufferPoint(username, goalname, buffered_point);
							}
						}
					} else if ("upd".equals(state)) {
						if (id == null) {
							Log.w(TAG, "flushPointBuffer: Point has no valid ID:" + buffered_point.toString());
							// Remove from buffer.  It's useless.
							DataStore.unbufferPoint(username, goalname, buffered_point);
							success = false;
						} else {
							// A 404 also takes the success branch below, so the point is stored
							// locally and unbuffered.
							NetworkUtilities.RequestResponse response = NetworkUtilities.updatePoint(new DataPoint(buffered_point, username, goalname));
							if (response == null || (response.status != 200 && response.status != 404)) {
								// 200 OK (was updated)
								// 404 Not Found (was actually deleted in a previous request)
								success = false;
							} else {
								success = true;
								// Make sure local copy is current.
								buffered_point.put("state", "cnf");
								if (response.json != null) {
									JSONObject json_response = response.json;
									if (json_response.has("id")) {
										buffered_point.put("id", json_response.getString("id"));
									}
									if (json_response.has("canonical")) {
										buffered_point.put("canonical", json_response.getString("canonical"));
									}
									if (json_response.has("updated_at")) {
										buffered_point.put("updated_at", json_response.getString("updated_at"));
									}
									if (json_response.has("daystamp")) {
										buffered_point.put("daystamp", json_response.getString("daystamp"));
									}
								}
								PointsDataSource pds = new PointsDataSource();
								try {
									pds.open(username, goalname);
									pds.insertPoint(buffered_point);
									pds.close(true);
								} catch (DataStore.DataException e) {
									Log.w(TAG, "flushPointBuffer: Could not delete datapoint from data store.");
								}
								// Remove from buffer
								DataStore.unbufferPoint(username, goalname, buffered_point);
							}
						}
					} else {
						// Points in an unknown state are never sent. They stay buffered only if
						// they have an id.
						if (id == null) {
							// Why even keep this around?
							DataStore.unbufferPoint(username, goalname, buffered_point);
						}
						success = false;
					}
				} catch (JSONException e) {
					Log.w(TAG, "flushPointBuffer: JSONException:" + e);
				}
				if (success) {
					result = true;
				}
			}
		} catch (AuthenticationException e) {
			Log.w(TAG, "flushPointBuffer: AuthenticationException when submitting buffered points!");
			return false;
		} finally {
			DataStore.unlock();
		}
		return result;
	}

	/**
	 * Returns true if any goal had at least one point sent.
	 */
	public static synchronized boolean flushNewPoints(String username) {
		JSONArray goals;
		DataStore.getInstance();
		Thread syncThread = Thread.currentThread();
		// Fetch goal list
		try {
			goals = DataStore.getGoals(username, false);
		} catch (DataStore.DataException e) {
			Log.w(TAG, "flushNewPoints: Unable to update goal stats from the data store." + e.getMessage());
			return false;
		}
		// Update full points of any goals that have buffered points
		boolean success = false;
		for (int i = 0; i < goals.length(); i++) {
			// TODO: Make this more intelligent.  Only update goals that have buffered points.
			try {
				// A goal name that can't be read is skipped.
				success |= flushPointBuffer(username, goals.getString(i));
			} catch (JSONException e) {
				// Nothing to do here.
			}
			// The interrupt is checked only between goals, so a goal that is already flushing is
			// finished first.
			if (syncThread.isInterrupted()) {
				break;
			}
		}
		return success;
	}
	
	public static int deletePoint(Account account, DataPoint point) throws AuthenticationException {
		// The request id is the value of Utilities.now(), then a letter for the operation ("d"
		// here, "u" for update, "a" for add), then getRandomString(POINT_REQUESTID_SIZE).
		point.setRequestId(Utilities.now() + "d" + Utilities.getRandomString(POINT_REQUESTID_SIZE));
		JSONObject json = point.toJSON();
		if (json == null) {
			return 0;
		}

		// Bit 1 means the buffer flush sent at least one point. Bit 2 means a one-off sync was
		// requested instead. It is 0 when toJSON() gives null or the point lacks a username or
		// goal name.
		int result = 0;
		if (point.mUsername != null && point.mGoalname != null) {
			// Buffer the point first.
			point.setState("del");   // Mark point as deleted
			// The point is buffered and the goal marked stale before any network call, so the
			// change survives a failed flush and the widgets show it at once.
			DataStore.bufferPoint(point);
			// Mark the goal's data stale
			DataStore.makeGoalStale(point.mUsername, point.mGoalname);
			GoalWidget.updateWidget(Belvolix.getAppContext(), point.mUsername, point.mGoalname);
			UrgentWidget.updateWidget(Belvolix.getAppContext(), point.mUsername);
			// Try to flush it to the server.
			if (flushPointBuffer(point.mUsername, point.mGoalname)) {
				result |= 1;   // Point was flushed
			} else {
				SyncWorker.syncOnce(account.name, point.mGoalname, "BelvolixAPI deletePoint syncing after point deleted", false);
				result |= 2;   // We tried to sync, may have worked, may not have.  We don't know.
			}
			Belvolix.reportEvent("user_action", "point_delete", null, 1);
		}
		return result;
	}
	
	public static int updatePoint(Account account, DataPoint point) throws AuthenticationException {
		point.setRequestId(Utilities.now() + "u" + Utilities.getRandomString(POINT_REQUESTID_SIZE));
		JSONObject json = point.toJSON();
		if (json == null) {
			return 0;
		}

		int result = 0;
		if (point.mUsername != null && point.mGoalname != null) {
			// Buffer the point first.
			point.setState("upd");   // Mark point as updated
			DataStore.bufferPoint(point);
			// Mark the goal's data stale
			DataStore.makeGoalStale(point.mUsername, point.mGoalname);
			GoalWidget.updateWidget(Belvolix.getAppContext(), point.mUsername, point.mGoalname);
			UrgentWidget.updateWidget(Belvolix.getAppContext(), point.mUsername);
			// Try to flush it to the server.
			if (flushPointBuffer(point.mUsername, point.mGoalname)) {
				result |= 1;   // Point was flushed
			} else {
				SyncWorker.syncOnce(account.name, point.mGoalname, "BelvolixAPI updatePoint syncing after point updated", false);
				result |= 2;   // We tried to sync, may have worked, may not have.  We don't know.
			}
			Belvolix.reportEvent("user_action", "point_update", null, 1);
		}
		return result;
	}

	public static int addPoint(Account account, DataPoint point) throws AuthenticationException {
		point.setRequestId(Utilities.now() + "a" + Utilities.getRandomString(POINT_REQUESTID_SIZE));
		JSONObject json = point.toJSON();
		if (json == null) {
			return 0;
		}

		int result = 0;
		if (point.mUsername != null && point.mGoalname != null) {
			// Buffer the point first.
			point.setState("add");   // Mark point as added
			DataStore.bufferPoint(point);
			// Mark the goal's data stale
			DataStore.makeGoalStale(point.mUsername, point.mGoalname);
			GoalWidget.updateWidget(Belvolix.getAppContext(), point.mUsername, point.mGoalname);
			UrgentWidget.updateWidget(Belvolix.getAppContext(), point.mUsername);
			// Try to flush it to the server.
			if (flushPointBuffer(point.mUsername, point.mGoalname)) {
				result |= 1;   // Point was flushed
			} else {
				SyncWorker.syncOnce(account.name, point.mGoalname, "BelvolixAPI addPoint syncing after adding a point", false);
				result |= 2;   // We tried to sync, may have worked, may not have.  We don't know.
			}
		}
		// This event is sent even when no point was buffered.
		Belvolix.reportEvent("user_action", "point_add", null, 1);
		return result;
	}

	public static int adjustGoal(Account account, NewGoal goal) throws AuthenticationException {
		// Without a network connection, 0 is returned and the server is not contacted.
		if (Utilities.checkNetwork()) {
			return NetworkUtilities.adjustGoal(goal);
		} else {
			return 0;
		}
	}

	public static int refreshGoal(Account account, String goalname) throws AuthenticationException {
		if (Utilities.checkNetwork()) {
			Belvolix.reportEvent("user_action", "refresh_goal", null, 0);
			return NetworkUtilities.refreshGoal(account, goalname);
		} else {
			return 0;
		}
	}

	public static boolean addDeviceToken(String devicetoken, String devicename) {
		if (Utilities.checkNetwork()) {
			try {
				NetworkUtilities.RequestResponse response = NetworkUtilities
						.deviceTokenPost(devicetoken, devicename);
				// Only 201 Created counts as success. Any other status, a null response, or an
				// IOException gives false.
				if (response != null && response.status == HttpURLConnection.HTTP_CREATED) {
					return true;
				}
			} catch (IOException e) {
				// Do nothing.
			}
		}
		return false;
	}
}
