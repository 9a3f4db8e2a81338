package mc.bluewave.cmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.fragments.DashboardFragment;
import mc.bluewave.cmap.fragments.HtmlFragment;
import mc.bluewave.cmap.fragments.ItemListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The catalog downloaded at sign-in, its offline files, and the start screen it leads to. */
@RunWith(RobolectricTestRunner.class)
public class CatalogStartTest {

    @Before
    public void device() {
        AppDriver.prepareDevice();
        AppDriver.allowHostedActivities();
    }

    @Test
    public void launcherAndListsShowOnlyWhatTheUserMaySee() {
        Activity main = AppDriver.firstRunAs("alice", "alice1234");
        assertTrue(AppDriver.fragment(main, DashboardFragment.class) != null);
        List<String> launcher = content(main);
        assertTrue(launcher.toString(), launcher.containsAll(Arrays.asList("Welcome", "Documents", "Gallery", "Stores")));
        assertFalse("alice lacks the SALES tag", launcher.contains("Sales"));
        AppDriver.tapContent(main, "Documents");
        AppDriver.waitUntil("the documents", () -> content(main).contains("Manual"));
        assertFalse(content(main).contains("Sales report"));
    }

    @Test
    public void startModeHomeOpensTheHomePage() {
        String[] previous = AppDriver.serverRequest("admin/config", null, "StartMode=home");
        try {
            Activity main = AppDriver.firstRunAs("alice", "alice1234");
            final HTML_Activity home = AppDriver.hosted(main, HtmlFragment.class);
            AppDriver.waitUntil("the home page", () -> home.webView != null && shadowOf(home.webView).getLastLoadedUrl() != null);
            assertEquals(CmapApplication.baseUrl + "dashboard.asp?dashboardid=home", shadowOf(home.webView).getLastLoadedUrl());
        } finally {
            AppDriver.serverRequest("admin/config", null, previous[0]);
        }
    }

    @Test
    public void usersStartModeOverridesTheConfiguration() {
        setStartMode("index");
        try {
            Activity main = AppDriver.firstRunAs("alice", "alice1234");
            assertTrue(AppDriver.fragment(main, ItemListFragment.class) != null);
            assertTrue(content(main).containsAll(Arrays.asList("Welcome", "Manual", "Brochure")));
        } finally {
            setStartMode("");
        }
    }

    @Test
    public void offlineItemsAreFetchedAtSignInAndOpenWithoutNetwork() {
        AppDriver.installViewer("application/pdf");
        Activity main = AppDriver.firstRun();
        File[] files = new File(main.getFilesDir(), "Public_Directory").listFiles();
        assertEquals("only the manual is kept offline", 1, files.length);
        assertTrue(files[0].getName(), files[0].getName().contains("docs_mobility_manual"));

        AppDriver.setOnline(false);
        AppDriver.tapContent(main, "Documents");
        AppDriver.waitUntil("the documents", () -> content(main).contains("Manual"));
        AppDriver.tapContent(main, "Manual");
        Intent viewer = AppDriver.nextStarted(main);
        assertEquals("application/pdf", viewer.getType());
        assertEquals(files[0].getName(), viewer.getData().getLastPathSegment());
    }

    /** The texts of the main screen's content (not its header, fast bar or side menu). */
    private static List<String> content(Activity main) {
        AppDriver.idle(100);
        return AppDriver.texts(main.findViewById(mc.bluewave.cmap.R.id.content_frame));
    }

    /** Alice's own start mode on the server, as the portal keeps it ("" for the configuration's). */
    private static void setStartMode(String mode) {
        String session = AppDriver.serverRequest("MobilityAuthentication.asp", null, "userName=alice&passWord=alice1234&FormToken=f0rmt0k3n")[1];
        assertEquals("OK", AppDriver.serverRequest("MobilitySetting.asp", session, "MobilityStartMode=" + mode)[0]);
    }
}
