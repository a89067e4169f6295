package com.belvolix.belvolix.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.belvolix.belvolix.DataStore;
import com.belvolix.belvolix.R;
import com.belvolix.belvolix.util.Utilities;

import java.util.ArrayList;

/**
 * Handles search intents by matching the query against all active goal ids. It either jumps
 * straight to one goal or keeps the matches in mGoals for the list.
 */
public class SearchResultsView extends AppCompatActivity {

	private static final boolean LOCAL_LOGV = false;
	private static final String TAG 		= SearchResultsView.class.getSimpleName();

	private ActionBar mAction               = null;
	private String mQuery                   = null;
	private String mExactMatch              = null;
	private ArrayAdapter<String> mAdapter;

	private ArrayList<String> mGoals;       // goals that show up on the scrollable list
	private ArrayList<String> mAllGoals;    // a big list of all goal ids

	/**
	 * Snapshot taken once in onCreate. Later queries delivered through onNewIntent reuse it, so
	 * goals that appear afterwards are not matched until the activity is recreated.
	 */
	private void updateGoalList() {
		// Create a local list of all goal ids to use only for searching
		// (rather than searching the DS  directly)
		mAllGoals = Utilities.getAllActiveGoalURLs(true);
	}

	/**
	 * Rebuilds mGoals and mExactMatch from mQuery, which must be set first. Matching is
	 * case-sensitive, and an id is listed at most once even if both rules hit it. Leading
	 * whitespace gives an empty first token, which every name contains: " pu" splits into "" and
	 * "pu".
	 */
	private void updateSearchList() {
	    /**  We are searching for two types of matches:
		 	 1. If the query appears anywhere in the goal id string. E.g., query
		 		is "pu" matches "someuser/pushups"
		 	 2. If each token of the query appears anywhere in the goal name string.
		 		E.g., query is "trav much" matches "someuser/traveling too much"
		 		We should prompt the user with a scrollable list of these matches.
	    */
	    String[] tokens = mQuery.split("\\s+");

	    // Prepare the list of goals for printing
	    mExactMatch = null;
		// Reset first so results from a previous query in the same activity do not linger.
		mGoals.clear();
		for (int i = 0, size = mAllGoals.size(); i < size; i++) {
		    String enhancedGoalURL = mAllGoals.get(i);

		    // The substring rule runs over the whole id, so the query can hit the username too:
		    // "some" matches "someuser/pushups".
		    if (enhancedGoalURL != null && enhancedGoalURL.contains(mQuery)) {
		        // Adding to the list to show on the screen...
                mGoals.add(enhancedGoalURL);
            }

		    // Phase two (if we matched one goal exactly, we don't have to show the list)...
            if (mQuery.equals(enhancedGoalURL)) {
                // If the user just entered the exact goal ID, might as well be helpful and
                // switch directly to that goal.
                mExactMatch = enhancedGoalURL;
            }

		    // Leave out the part of the string that is the username
		    String[] splitURL = enhancedGoalURL.split("/");
            // Ids without exactly one slash skip the name rules but can still match by substring
            // above.
            if (enhancedGoalURL == null || splitURL.length != 2)
                continue; // do not try to match the goal name

            // At this time we have the enhancedGoalURL in the form username/goalname
            // So we need to check if each token of the query shows up in there.
            boolean allTokensMatched = true;
            // Tokens may appear in any order: "much trav" also matches "someuser/traveling too
            // much".
            for (String token : tokens) {
            	if (!splitURL[1].contains(token)) { allTokensMatched = false; break; }
            }
            // The contains check stops a goal already added by the substring rule from being
            // listed twice.
            if (allTokensMatched && !mGoals.contains(enhancedGoalURL)) {
                mGoals.add(enhancedGoalURL);
            }

            // If several users have a goal with this name, the last one in mAllGoals becomes the
            // exact match.
            if (mQuery.equals(splitURL[1])) {
                // If the user just entered the exact goal name, might as well be helpful and
                // switch directly to that goal.
                mExactMatch = enhancedGoalURL;
            }
		}

	} // end updateSearchList()

	/** Switches activity to display goal details. Returns true if successful. */
	private boolean displayGoal(String enhancedGoalURL) {
		Intent viewGoalIntent = new Intent(getBaseContext(), GoalDetailView.class);
		String[] splitURL = enhancedGoalURL.split("/");
		// Only a "user/goal" id with exactly one slash can be opened; "a/b/c" or "ab" returns
		// false without starting anything.
		if (splitURL.length == 2) {
			// If all keys are valid, we have everything we need to go to the goal details
			// screen, so go there.
            viewGoalIntent.putExtra("user", splitURL[0]);
            viewGoalIntent.putExtra("goal", splitURL[1]);
            startActivity(viewGoalIntent);
            return true;
		}
		return false; /* something is off, report an error */
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchresults_view);

        mAction = getSupportActionBar();
        mAction.setHomeButtonEnabled(true);
        mAction.setDisplayHomeAsUpEnabled(true);

        final ListView lv = new ListView(this); // create the listview right here, in the code
        lv.setFastScrollEnabled(true); // fast scrolling on search results

	    // Initialize data store and the (global) list of all goals
        DataStore.getInstance();
        mGoals = new ArrayList<String>(0);
        updateGoalList();

		// Read once, so the row display rule stays fixed for the life of this activity.
		final boolean multipleUsersLoggedIn = Utilities.multipleUsersLoggedIn();

	    mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mGoals) {
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				// With one user logged in, rows show only the goal name, and ids that do not split
				// into two parts show blank. Otherwise the full id is shown.
				if (!multipleUsersLoggedIn) {
					if (getItem(position) != null) {
						String[] tokens = getItem(position).split("/");
						tv.setText(tokens.length == 2 ? tokens[1] : "");
					}
				}
				return tv;
			}
		};

		lv.setAdapter(mAdapter);
        addContentView(lv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            	// position indexes mGoals, so mGoals order must match the rows. A goal that cannot
            	// be opened closes this screen after the toast.
            	if (!displayGoal(mGoals.get(position))) {
            		// Something went wrong moving forward into goal details, show an error
            		Toast.makeText(getBaseContext(), getText(R.string.search_goalerror), Toast.LENGTH_SHORT).show();
            		finish();
            	}
            }
        });

        handleIntent(getIntent());
    } // end onCreate()

    @Override
    protected void onNewIntent(Intent intent) {
    	// Replaces the stored intent so later getIntent calls see this search, not the one that
    	// launched the activity.
    	setIntent(intent);
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /** Handles an intent to start search results activity, or switch between queries */
    private void handleIntent(Intent intent) {

        // Intents other than ACTION_SEARCH leave the current results untouched.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			mQuery = intent.getStringExtra(SearchManager.QUERY);
			mAction.setSubtitle("Query: " + mQuery);

			updateSearchList();

			// A single match wins over the exact-match check. If it cannot be opened, mGoals is
			// emptied, which leads to the not-found toast below unless an exact match opens.
			if (mGoals.size() == 1) {
			    // If we only matched one, don't show a list - just directly
			    // switch to that goal.
                if (displayGoal(mGoals.get(0))) {
                	this.finish();
                	return;
				} else {
                	mGoals.clear();  // something went wrong with the goal, stay here
				}
            }

			// The exact match is opened even when several goals matched, e.g. the goal name
			// "pushups" while "pushupsdaily" also matched.
			if (mExactMatch != null) {
                // If the user just entered the exact goal ID (username and goal name, or just
				// goal name), might as well be helpful and switch directly to that goal.
                if (displayGoal(mExactMatch)) {
                    this.finish();
                    return;
                } else {
                    mExactMatch = null;  // something went wrong with the goal, stay here
                }
            }

            // Also reached when a single match failed to open.
            if (mGoals.size() == 0) {
                // Nothing matched the query
                Toast.makeText(getBaseContext(), getText(R.string.search_notfound), Toast.LENGTH_SHORT).show();

                // They may search again, but this intent is aimed for one clean search so
                // this screen should go away anyway.
                this.finish();
                return;
            }

			mAdapter.notifyDataSetChanged();
        }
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
		super.onDestroy();
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

        // Detect navigate up.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        if (itemId == R.id.search) {
            // The search item is handled by the SearchView set up in onCreateOptionsMenu
            return false;
        }

		return super.onOptionsItemSelected(item);
	}

    private SearchView searchView;
    private MenuItem searchMenuItem;

    /**
     * Every exit reports RESULT_OK, including no-match and error exits, so callers cannot tell the
     * outcome from the result code.
     */
    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }

    public MenuItem getSearchMenuItem() {
        return searchMenuItem;
    }

    public SearchView getSearchView() {
        return searchView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.searchview_menu, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getText(R.string.search_hint));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Close both the search text view and the search view.
                MenuItem myActionMenuItem = getSearchMenuItem();
                if (myActionMenuItem != null) {
                    MenuItemCompat.collapseActionView(myActionMenuItem);
                }
                // Clear the query text as well
                SearchView myActionView = getSearchView();
                if (myActionView != null) {
                    myActionView.setQuery("", false);
                }
                // false lets SearchView carry out its default submit action after the field is
                // collapsed and cleared.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                // true marks text changes as handled, so nothing is filtered while typing.
                return true;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionClick(int position) {
                // Close both the search text view and the search view.
                MenuItem myActionMenuItem = getSearchMenuItem();
                if (myActionMenuItem != null) {
                    MenuItemCompat.collapseActionView(myActionMenuItem);
                }
                // false lets the default suggestion-click handling run after collapsing.
                return false;
            }
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }
        });

        // Collapse the searchview and clear the query when the search field loses focus.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    MenuItem myActionMenuItem = getSearchMenuItem();
                    if (myActionMenuItem != null) {
                        MenuItemCompat.collapseActionView(myActionMenuItem);
                    }
                    // Clear the query text as well
                    SearchView myActionView = getSearchView();
                    if (myActionView != null) {
                        myActionView.setQuery("", false);
                    }
                }
            }
        });

        return true;
    }
}
