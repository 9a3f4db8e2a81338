package mc.bluewave.cmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jalneno.global.SearchProvider;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.fragments.FlipViewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A search handed to the main screen lists the matching captions and is kept as a recent query. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void device() {
        AppDriver.prepareDevice();
        AppDriver.allowHostedActivities();
        // the system creates the app's providers as its process starts (Robolectric only on first use)
        Robolectric.setupContentProvider(SearchProvider.class, "com.jalneno.global.SearchProvider");
    }

    @Test
    public void searchListsMatchingCaptionsAtEveryLevelAndRemembersTheQuery() {
        Activity main = AppDriver.firstRun();
        final Activity results = search(main, "brochure");
        assertTrue(AppDriver.visibleTexts(results).contains("Query Results"));
        assertEquals(Arrays.asList("Brochure", "Brochure page 1", "Brochure page 2"),
                AppDriver.texts(AppDriver.first(results.getWindow().getDecorView(), ListView.class)));
        AppDriver.tapContent(results, "Brochure");
        AppDriver.waitUntil("the brochure", () -> AppDriver.fragment(results, FlipViewFragment.class) != null);
        AppDriver.waitUntil("the recent query", () -> recentQueries(main).contains("brochure"));
    }

    @Test
    public void nothingVisibleFoundShowsAMessageAndClosesTheSearch() {
        Activity main = AppDriver.firstRunAs("alice", "alice1234");
        Activity results = search(main, "sales");
        assertEquals("Nothing found", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isFinishing());
        AppDriver.waitUntil("the recent query", () -> recentQueries(main).contains("sales"));
    }

    /** The search dialog hands the query to the main screen as the system does. */
    private static Activity search(Activity main, String query) {
        Activity results = AppDriver.start(new Intent(Intent.ACTION_SEARCH).setClass(main, Main_Entry.class).putExtra(SearchManager.QUERY, query));
        AppDriver.idle(500);
        AppDriver.show(results);
        return results;
    }

    /** The queries the suggestion provider holds. */
    private static List<String> recentQueries(Activity activity) {
        List<String> queries = new ArrayList<>();
        try (Cursor cursor = activity.getContentResolver().query(Uri.parse("content://com.jalneno.global.SearchProvider/suggestions"),
                new String[] {"query"}, null, null, null)) {
            while (cursor.moveToNext()) {
                queries.add(cursor.getString(0));
            }
        }
        return queries;
    }
}
