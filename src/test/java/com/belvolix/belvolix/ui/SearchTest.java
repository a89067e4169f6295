/*
 * Checks search without a real SearchView. The first test follows the manifest metadata from the
 * goal list to the results activity and its searchable XML, builds the suggestion URI from the
 * authority found there, and queries the content provider directly. The second test builds
 * SearchResultsView from an ACTION_SEARCH intent for three queries: one match must open the goal,
 * two matches must be listed, and none must show a toast. setUp signs alice in and calls
 * NetworkUtilities.tryFetchGoals for her before each test, so the goals being searched are
 * present.
 */
package com.belvolix.belvolix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belvolix.belvolix.R;
import com.belvolix.belvolix.TestSupport;
import com.belvolix.belvolix.client.NetworkUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

/**
 * Search: suggestions from the provider the searchable XML names, and the results screen started
 * by ACTION_SEARCH as the action-bar SearchView starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Before
    public void setUp() throws Exception {
        Account account = TestSupport.signIn("alice", "alicepw");
        NetworkUtilities.tryFetchGoals(account, null, true, "test");
    }

    @Test
    public void suggestionsMatchEveryWordOfTheQuery() throws Exception {
        // the goal list's SearchView finds the results screen and its searchable XML in the manifest
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // The default_searchable value is joined straight onto the package name below, so it has
        // to be a relative class name that starts with a dot.
        String results = pm.getActivityInfo(new ComponentName(app, GoalListView.class), PackageManager.GET_META_DATA)
                .metaData.getString("android.app.default_searchable");
        ActivityInfo info = pm.getActivityInfo(new ComponentName(app.getPackageName(), app.getPackageName() + results),
                PackageManager.GET_META_DATA);
        assertEquals(SearchResultsView.class.getName(), info.name);
        // The parser starts before the first event, so events are skipped up to the root element,
        // whose attributes hold searchSuggestAuthority.
        XmlResourceParser searchable = app.getResources().getXml(info.metaData.getInt("android.app.searchable"));
        while (searchable.getEventType() != XmlPullParser.START_TAG) searchable.next();
        String authority = searchable.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestAuthority");
        // the URI SearchManager.getSuggestions builds from the searchable XML
        Uri uri = Uri.parse("content://" + authority + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode("Pu ps") + "?limit=50");
        // "Pu ps" has two words. steps contains ps but not pu, so only pushups matches both, which
        // also shows that matching ignores case.
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("pushups", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
        c.close();
    }

    @Test
    public void oneMatchOpensTheGoalSeveralAreListedNoneSaysSo() {
        SearchResultsView screen = search("push");
        // push matches a single goal, so the results screen starts the detail view at once and
        // finishes itself.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(GoalDetailView.class.getName(), started.getComponent().getClassName());
        assertEquals("alice", started.getStringExtra("user"));
        assertEquals("pushups", started.getStringExtra("goal"));
        assertTrue(screen.isFinishing());

        // s matches two goals here, pushups and steps. List items are user/slug strings, and
        // clicking position 1 opens steps.
        screen = search("s");
        ListView list = findList(screen);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("alice/pushups", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(1);
        assertEquals("steps", shadowOf(screen).getNextStartedActivity().getStringExtra("goal"));

        screen = search("zzz");
        assertEquals(screen.getText(R.string.search_notfound).toString(), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    private static SearchResultsView search(String query) {
        // Builds the intent a SearchView would send and runs the activity through create, start
        // and resume. The idle lets any posted work, such as starting the detail screen or showing
        // the toast, happen before the caller checks.
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        SearchResultsView screen = Robolectric.buildActivity(SearchResultsView.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static ListView findList(SearchResultsView screen) {
        // the list made in code and added after the layout
        ViewGroup content = screen.findViewById(android.R.id.content);
        return (ListView) content.getChildAt(content.getChildCount() - 1);
    }
}
