/*
 * Shows a goal's data points newest first, and tapping a confirmed point opens DataEditView for
 * it. reloadPoints pulls the points and goal stats from DataStore into mSelfData, which the inner
 * DataListAdapter shares by reference, and then notifies the list. Reloads happen on creation,
 * after an edit or delete returns, and when a goal_update broadcast names the same user and goal.
 * mDataChanged tracks edits made here and is returned to the caller under KEY_DATACHANGED on
 * finish. A nonzero numpts_diff adds one extra row that opens a web page.
 */
package com.belvolix.belvolix.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncStatusObserver;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.belvolix.belvolix.Belvolix;
import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.util.DataPoint;
import com.belvolix.belvolix.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Activity that allows user to edit data points in the selected goal.
 */

public class DataListView extends AppCompatActivity implements SyncStatusObserver {

	private static final String TAG = "DataListView";

	private static final boolean LOCAL_LOGV = false;

	/**
	 * Result extra key that carries mDataChanged back to the activity that started this one.
	 */
	public static final String KEY_DATACHANGED = "dchg";
 
	/**
	 * Request codes that onActivityResult uses to tell the editor's result from the browser's.
	 */
	private static final int ACTIVITY_DATA_EDIT = 1;
	private static final int ACTIVITY_BROWSER = 2;

	private String mUsername;
	private String mGoalname;
	private Account mAccount;

	private ActionBar mAction = null;

	private ArrayList<DataPoint> mSelfData;
	private DataListAdapter mAdapter;
        /**
         * While this is non-null, tapping a point shows a no-edit notice instead of opening the
         * editor.
         */
        private String mAutoData; // only set to non-null string if user uses autodata somehow
	
	/**
	 * Set true when an edit or delete comes back from DataEditView; a matching goal_update
	 * broadcast sets it back to false before reloading.
	 */
	private boolean mDataChanged = false;
	
	/**
	 * Each fetch fails softly: an unreadable point list becomes empty, and unreadable stats leave
	 * numpts_diff at 0 and autodata at null, so the list still renders.
	 */
	public void reloadPoints() {
		JSONArray ja;
		try {
			ja = DataStore.getDataPoints(mUsername, mGoalname);
		} catch (DataStore.DataException e) {
			Log.w(TAG, "Error fetching points for " + mUsername + "/" + mGoalname);
			ja = new JSONArray();
		}

		int numptsdiff = 0;
		try {
			JSONObject js = DataStore.getGoalStats(mUsername, mGoalname);
			// numpts_diff offsets the row numbers and, when nonzero, makes the adapter add one
			// extra last row.
			numptsdiff = js.getInt("numpts_diff");
		} catch (DataStore.DataException e) {
			Log.w(TAG, "Error fetching goal information for " + mUsername + "/" + mGoalname);
		} catch (JSONException e) {
			Log.w(TAG, "Cannot find numpts_diff in goal for " + mUsername + "/" + mGoalname);
		}
		mAdapter.updateNumPtsDiff(numptsdiff);

                try {
			JSONObject js = DataStore.getGoalStats(mUsername, mGoalname);
			mAutoData = js.getString("autodata");
                        // The string forms "null" and "false" mean there is no autodata; any other
                        // value blocks editing.
                        if(mAutoData.equals("null") || mAutoData.equals("false"))
                            mAutoData = null;
		} catch (DataStore.DataException e) {
                        mAutoData = null;
			Log.w(TAG, "DataException while retrieving goal stats");
		} catch (JSONException e) {
                        mAutoData = null;
			Log.w(TAG, "JSONException while retrieving goal stats");
		}

		// Cleared in place rather than replaced, because the adapter holds this same ArrayList
		// object.
		mSelfData.clear();
		int sz = ja.length();
		// With no points, the list is still notified so that old rows disappear.
		if(sz == 0) {
			mAdapter.notifyDataSetChanged();
			return;
		}

		// Reads the array backwards, so the last element becomes row 0; with 3 points, indices 2,
		// 1, 0 fill rows 0, 1, 2. An element that can't be read is skipped with a warning, so the
		// list can hold fewer than sz points.
		for(int i = 0; i < sz; i++) {
			JSONObject jo;
			try {
				jo = ja.getJSONObject(sz-1-i);
				DataPoint dp = new DataPoint(jo, mUsername, mGoalname);
				mSelfData.add(dp);
			} catch (JSONException e) {
				Log.w(TAG,  "Cannot access JSONArray element.");				
			}
		}
		
		mAdapter.notifyDataSetChanged();
	    
	}
	
	/**
	 * Opens the editor only for an editable point. Autodata goals, points with id "0" (as
	 * DataEntryTimer.parsePoint creates them) and points whose state is not "cnf" each get a toast
	 * instead.
	 */
	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                        if(mAutoData != null) {
                            Toast.makeText(getBaseContext(), 
                                           getText(R.string.dlv_autodata_noedit), 
                                           Toast.LENGTH_SHORT).show();
                            return;
                        }

			if(position < mSelfData.size()) {
				DataPoint point = mSelfData.get(position);

				if("0".equals(point.mId)) {
					Toast t = Toast.makeText(getBaseContext(), 
							getText(R.string.dev_no_id),
							Toast.LENGTH_LONG);
					t.show();
					return;					
				}
				
				if( !"cnf".equals(point.mState) ) {
					Toast t = Toast.makeText(getBaseContext(), 
										 getText(R.string.dlv_unconfirmed_noedit),
										 Toast.LENGTH_SHORT);
					t.show();
					return;					
				}
				
				Intent i = new Intent(getBaseContext(), DataEditView.class);
				i.putExtra("user", mUsername);
				i.putExtra("goal", mGoalname);
				i.putExtra("val", point.mValue);
				i.putExtra("comment", point.mComment);
				i.putExtra("timestamp", point.mTimestamp);
				i.putExtra("daystamp", point.mDaystamp);
				i.putExtra("id", point.mId);
				// Turns the newest-first row back into a 1-based position in the stored order;
				// with 5 points, row 0 gives order 5 and row 4 gives order 1.
				i.putExtra("order", mSelfData.size() - position);
				i.putExtra("numpts", mSelfData.size());
				startActivityForResult(i, ACTIVITY_DATA_EDIT);
			} else {
				Uri u = Uri.parse("https://www.belvolix.com");
				
				Intent intent = new Intent(Intent.ACTION_VIEW, u);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		    	
				startActivityForResult(intent, ACTIVITY_BROWSER);
				finish();

			}
		}
		
	};

	/**
	 * Handles only goal_update broadcasts whose user and goal extras match this screen. Broadcasts
	 * missing either name are ignored.
	 */
	private BroadcastReceiver goalUpdateReceiver = new BroadcastReceiver() {
		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.belvolix.belvolix.goal_update")) {
                Bundle xtra = intent.getExtras();
                String updUsername = xtra.getString("user");
                String updGoalname = xtra.getString("goal");
                if(updUsername == null || updGoalname == null)
                    return;
                
                if(updUsername.equals(mUsername) && updGoalname.equals(mGoalname)) {
                    mDataChanged = false;
                    reloadPoints();               
                }
            }
		}
	};	
	
	
	/**
	 * Without intent extras this returns early, before the adapter is set or the receiver is
	 * registered; onDestroy's catch covers that case.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.datalist_view);

        mAction = getSupportActionBar();
        mAction.setHomeButtonEnabled(true);
        mAction.setDisplayHomeAsUpEnabled(true);
        
        ListView lv = (ListView)this.findViewById(R.id.dlv_list);
        lv.setFastScrollEnabled(true);
        lv.setOnItemClickListener(mOnClickListener);        
        
        DataStore.getInstance();
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	mUsername = extras.getString("user");
        	mGoalname = extras.getString("goal");   
        	
        	mAccount = null;
        	// Looks up the app account whose name equals the user name; if none matches, the error
        	// is only logged and loading goes on.
        	Account[] accountsByType = AccountManager.get(getApplicationContext()).getAccountsByType("com.belvolix.belvolix");
        	
        	for (int i = 0; i < accountsByType.length; i++){
        		if (mUsername.equals(accountsByType[i].name)) {
        			mAccount = accountsByType[i];
        			break;
        		}
        	}
        	
        	if (mAccount == null) {
        		Log.e(TAG, "Could not find account with name " + mUsername );
        	}
        	
        } else {
        	// no extras
        	return;
        }        
        
 
        mAction.setTitle(mUsername + "/" + mGoalname); 
        
        // The list starts empty and is handed to the adapter before the first reload fills it.
        mSelfData = new ArrayList<DataPoint>(0);
        mAdapter = new DataListAdapter(mSelfData);        
        lv.setAdapter(mAdapter);
        
        reloadPoints();
        
        IntentFilter filter = new IntentFilter("com.belvolix.belvolix.goal_update");
        // Registered as not exported, so only broadcasts sent from within the app reach
        // goalUpdateReceiver.
        ContextCompat.registerReceiver(this, goalUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
          
    
    @Override
	public void onStatusChanged(int which) {
	}

	@Override
    public void onStart() {
    	super.onStart();
    }

	@Override
    public void onStop() {
    	super.onStop();
    }
    
	@Override
    public void onDestroy() {
    	// Unregistering throws IllegalArgumentException when onCreate returned before it
    	// registered the receiver; that case is logged and ignored.
    	try {
    		unregisterReceiver(goalUpdateReceiver);
    	} catch (IllegalArgumentException e) {
    		Log.w(TAG, "Receiver not registered.");
    	}
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
        if (intent != null) {
            Bundle extras = intent.getExtras();

            switch (requestCode) {
            case ACTIVITY_DATA_EDIT:
            	// Updates and deletions are handled alike; any other value changes nothing.
            	switch(extras.getInt("action")) {
            	case DataEditView.ACTION_UPDATED:
            		// update data changes
            		reloadPoints();
            		mDataChanged = true;
            		break;
            	case DataEditView.ACTION_DELETED:
            		reloadPoints();
            		mDataChanged = true;
            	}
            	break;
            
            case ACTIVITY_BROWSER:
            	mAdapter.notifyDataSetChanged();
            	break;
            }
        }    	
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        return true;
	    }

	    return super.onOptionsItemSelected(item);
	}

    @Override
    public void finish() {
		Intent intent = new Intent();
		intent.putExtra(KEY_DATACHANGED, mDataChanged);
		setResult(RESULT_OK, intent);
		super.finish();
    }


    
    /**
     * Adapter over the same list as mSelfData, so reloadPoints changes it directly; mNumPtsDiff
     * adds one trailing row and offsets the row numbers.
     */
    private class DataListAdapter extends BaseAdapter {
    	ArrayList<DataPoint> mPoints;
    	int mNumPtsDiff = 0;
  
    	public DataListAdapter(ArrayList<DataPoint> points) {
    		updateAdapterPoints(points);
    	}
    	
    	public void updateAdapterPoints(ArrayList<DataPoint> points) {
    		mPoints = points;
    	}
    	
    	public void updateNumPtsDiff(int numptsdiff) {
    		mNumPtsDiff = numptsdiff;
    	}
    	
		@Override
		public int getCount() {
			if (mNumPtsDiff == 0) {
				return mPoints.size();		
			} else {
				return mPoints.size()+1;
			}
		}

		@Override
		public Object getItem(int position) {
			return mPoints.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView numView;
            TextView dateView;
            TextView valueView;
            TextView commentView;
            TextView lastItemView;

            if (null == convertView) {
                LayoutInflater layoutInflater = (LayoutInflater) Belvolix.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.datalist_item, parent, false);
            }

            numView = (TextView) convertView.findViewById(R.id.dli_num);
            dateView = (TextView) convertView.findViewById(R.id.dli_date);
            valueView = (TextView) convertView.findViewById(R.id.dli_value);
            commentView = (TextView) convertView.findViewById(R.id.dli_comment);
            lastItemView = (TextView) convertView.findViewById(R.id.dli_lastitem);
            
            // Point rows are numbered size - position + numpts_diff; with 3 points and numpts_diff
            // 2, row 0 shows 5 and row 2 shows 3.
            if(position < mPoints.size()) {
				numView.setVisibility(View.VISIBLE);
				dateView.setVisibility(View.VISIBLE);
				valueView.setVisibility(View.VISIBLE);
				commentView.setVisibility(View.VISIBLE);
				lastItemView.setVisibility(View.GONE);
								
				DataPoint point = mPoints.get(position);
				
				// Points whose state is not "cnf" are drawn in light red, and confirmed ones in
				// light gray.
				if( !"cnf".equals(point.mState) ) {
					numView.setTextColor(Utilities.lightred_color);
					dateView.setTextColor(Utilities.lightred_color);
					valueView.setTextColor(Utilities.lightred_color);
					commentView.setTextColor(Utilities.lightred_color);					
				} else {
					numView.setTextColor(Utilities.lightgray_color);
					dateView.setTextColor(Utilities.lightgray_color);
					valueView.setTextColor(Utilities.lightgray_color);
					commentView.setTextColor(Utilities.lightgray_color);
				}
				
				// remember that positions are from [0, n)
				numView.setText(Integer.toString(mPoints.size() - position + mNumPtsDiff));
				
				Calendar cal;
				
				// Points with id "0" take their date from the device's time zone, and all others
				// from Utilities.NYTZ.
				if(point.mId.equals("0")) {
					cal = Calendar.getInstance();
				} else {
					cal = Calendar.getInstance(Utilities.NYTZ);
				}
				cal.setTimeInMillis(point.mTimestamp*1000L);
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH) + 1;
				int day = cal.get(Calendar.DAY_OF_MONTH);
				
				// A daystamp overrides the timestamp date: characters 0–3 give the year, 4–5 the
				// month and 6–7 the day.
				if(point.mDaystamp != null) {
					year = Integer.parseInt(point.mDaystamp.substring(0,4));
					month = Integer.parseInt(point.mDaystamp.substring(4,6));
					day = Integer.parseInt(point.mDaystamp.substring(6,8));
				}
				
				dateView.setText( String.format("%04d.%02d.%02d", year, month, day) );
				valueView.setText( Double.toString(point.mValue) );
				commentView.setText(point.mComment);
            } else {
				// The extra row hides the point fields and shows only the last-item text.
				numView.setVisibility(View.GONE);
				dateView.setVisibility(View.GONE);
				valueView.setVisibility(View.GONE);
				commentView.setVisibility(View.GONE);
				lastItemView.setVisibility(View.VISIBLE);
            	
            	lastItemView.setText(Belvolix.getAppContext().getResources().getString(R.string.dli_lastitem));
            }
			return convertView;
		}

    }
}
