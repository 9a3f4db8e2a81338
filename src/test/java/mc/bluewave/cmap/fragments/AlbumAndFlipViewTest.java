package mc.bluewave.cmap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.activities.FlipView_Activity;
import mc.bluewave.cmap.activities.HTML_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album grid and its image viewer, and the flip view's pages. */
@RunWith(RobolectricTestRunner.class)
public class AlbumAndFlipViewTest {

    private Activity main;

    @Before
    public void device() {
        AppDriver.prepareDevice();
        AppDriver.allowHostedActivities();
    }

    @Test
    public void albumTileOpensTheViewerOnThatImage() {
        main = AppDriver.firstRun();
        AppDriver.tapContent(main, "Gallery");
        AppDriver.waitUntil("the album", () -> AppDriver.fragment(main, AlbumFragment.class) != null);
        AppDriver.idle(300);
        GridView grid = AppDriver.first(main.getWindow().getDecorView(), GridView.class);
        assertEquals(2, grid.getChildCount());
        grid.getChildAt(1).performClick();
        AppDriver.waitUntil("the viewer", () -> AppDriver.fragment(main, AlbumViewerFragment.class) != null);
        AppDriver.idle(300);
        ViewPager pager = AppDriver.first(main.getWindow().getDecorView(), ViewPager.class);
        assertEquals("a page per image of the album", 2, pager.getAdapter().getCount());
        assertEquals("the tapped (second) image shows", 1, pager.getCurrentItem());
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView photo = (ImageView) pager.getChildAt(i);
            assertNotNull("the image downloaded with the catalog", ((BitmapDrawable) photo.getDrawable()).getBitmap());
        }
        assertTrue(AppDriver.visibleTexts(main).contains("Gallery"));
    }

    @Test
    public void flipViewPagesThroughTheBrochure() {
        main = AppDriver.firstRun();
        AppDriver.tapContent(main, "Documents");
        AppDriver.waitUntil("the documents", () -> AppDriver.visibleTexts(main).contains("Brochure"));
        AppDriver.tapContent(main, "Brochure");
        FlipView_Activity flip = AppDriver.hosted(main, FlipViewFragment.class);
        ViewPager pager = AppDriver.first(flip.getWindow().getDecorView(), ViewPager.class);
        AppDriver.waitUntil("the pages", () -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(CmapApplication.baseUrl + "dcview.asp?documentid=docs_mobility/brochure/page1", shownPage(flip));
        pager.setCurrentItem(1);
        AppDriver.idle(300);
        assertEquals(CmapApplication.baseUrl + "dcview.asp?documentid=docs_mobility/brochure/page2", shownPage(flip));
    }

    /** The address the web view of the flip view's current page was asked to load. */
    private static String shownPage(FlipView_Activity flip) {
        ViewPager pager = AppDriver.first(flip.getWindow().getDecorView(), ViewPager.class);
        HtmlFragment page = (HtmlFragment) flip.getSupportFragmentManager().getFragments().get(pager.getCurrentItem());
        AppDriver.waitUntil("the page", () -> page.getHostedActivity() != null && ((HTML_Activity) page.getHostedActivity()).webView != null
                && shadowOf(((HTML_Activity) page.getHostedActivity()).webView).getLastLoadedUrl() != null);
        return shadowOf(((HTML_Activity) page.getHostedActivity()).webView).getLastLoadedUrl();
    }
}
