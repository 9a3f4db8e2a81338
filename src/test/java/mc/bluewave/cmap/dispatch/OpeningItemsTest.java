package mc.bluewave.cmap.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.R;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.activities.HTML_Activity;
import mc.bluewave.cmap.activities.UserAccount_Activity;
import mc.bluewave.cmap.activities.location.GoogleMapActivity;
import mc.bluewave.cmap.fragments.AlbumFragment;
import mc.bluewave.cmap.fragments.FlipViewFragment;
import mc.bluewave.cmap.fragments.HtmlFragment;
import mc.bluewave.cmap.fragments.ItemListFragment;
import mc.bluewave.cmap.fragments.SqlViewFragment;
import mc.bluewave.cmap.fragments.VideoFragment;
import mc.bluewave.cmap.fragments.details.GoogleMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Catalog items opened by type from the launcher and the lists; an item that asks for a sign-in. */
@RunWith(RobolectricTestRunner.class)
public class OpeningItemsTest {

    private Activity main;

    @Before
    public void device() {
        AppDriver.prepareDevice();
        AppDriver.allowHostedActivities();
    }

    @Test
    public void eachTypeOpensInItsViewer() {
        main = AppDriver.firstRun();
        open("Documents", ItemListFragment.class);
        assertTrue(AppDriver.texts(main.findViewById(R.id.content_frame)).containsAll(Arrays.asList("Welcome", "Sales report", "Manual", "Brochure")));
        open("Welcome", HtmlFragment.class);
        assertEquals(CmapApplication.baseUrl + "dcview.asp?documentid=docs_mobility/welcome", loadedUrl());
        AppDriver.pressBack(main);
        open("Sales report", SqlViewFragment.class);
        AppDriver.waitUntil("the report's first step", () -> AppDriver.visibleTexts(main).contains("Region   [Step : 1/2 ]"));
        AppDriver.pressBack(main);
        open("Brochure", FlipViewFragment.class);
        AppDriver.pressBack(main);
        AppDriver.pressBack(main);
        open("Gallery", AlbumFragment.class);
    }

    @Test
    public void mapItemShowsThePlacesOfTheLastSearch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppDriver.deviceAt(43.7380, 7.4240);
        main = AppDriver.firstRun();
        // a fresh user: the map opens on no place
        open("Stores", GoogleMapFragment.class);
        assertTrue(markers().isEmpty());
        // offices chosen on a page's map, then the Stores tile again
        AppDriver.tapText(main.getWindow().getDecorView(), "Launcher");
        AppDriver.openPage(main, "Welcome");
        AppDriver.followLink(AppDriver.page(main), "cmd:geolocation{%22destination%22:%22map%22,%22id%22:[%223%22],%22distance%22:%225%22}");
        AppDriver.waitUntil("the page's map", () -> !markers().isEmpty());
        AppDriver.tapText(main.getWindow().getDecorView(), "Launcher");
        AppDriver.waitUntil("the launcher", () -> AppDriver.visibleTexts(main).contains("Stores"));
        open("Stores", GoogleMapFragment.class);
        AppDriver.waitUntil("the places", () -> markers().equals(Arrays.asList("Head office")));
    }

    private java.util.List<String> markers() {
        GoogleMapActivity screen = AppDriver.hosted(main, GoogleMapFragment.class);
        SupportMapFragment map = (SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map);
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (Marker marker : map.getMap() == null ? java.util.Collections.<Marker>emptyList() : map.getMap().getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    @Test
    public void videoAndPdfOpenFromTheirDownloadedFiles() throws Exception {
        AppDriver.installViewer("application/pdf");
        main = AppDriver.firstRun();
        open("Documents", ItemListFragment.class);
        open("Introduction video", VideoFragment.class);
        VideoView video = AppDriver.first(main.getWindow().getDecorView(), VideoView.class);
        String played = shadowOf(video).getVideoPath();
        assertTrue(played, played.contains("docs_mobility_intro") && new File(played).length() > 0);
        AppDriver.pressBack(main);
        AppDriver.tapContent(main, "Manual");
        Intent viewer = AppDriver.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // the viewer is handed the downloaded file, shared through the app's file provider
        assertEquals("com.jalneno.global.provider", viewer.getData().getAuthority());
        File pdf = new File(main.getFilesDir(), "Public_Directory/" + viewer.getData().getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    public void itemAskingForSignInOpensOnceSignedIn() {
        main = AppDriver.firstRun();
        open("Documents", ItemListFragment.class);
        View row = AppDriver.withText(main.getWindow().getDecorView(), "Contract");
        while (row.findViewById(R.id.lock) == null) {
            row = (View) row.getParent();
        }
        assertTrue("the row shows a lock", row.findViewById(R.id.lock).isShown());
        AppDriver.tapContent(main, "Contract");
        Intent login = AppDriver.nextStarted(main);
        assertEquals(UserAccount_Activity.class.getName(), login.getComponent().getClassName());
        Activity account = AppDriver.start(login);
        AppDriver.waitUntil("the login dialog", () -> AppDriver.latestDialog() != null);
        AppDriver.signIn(AppDriver.DEMO_LOGIN, AppDriver.DEMO_PASSWORD);
        main = AppDriver.start(AppDriver.nextStarted(account));
        AppDriver.waitUntil("the contract", () -> AppDriver.fragment(main, HtmlFragment.class) != null);
        assertEquals(CmapApplication.baseUrl + "dcview.asp?documentid=docs_mobility/contract", loadedUrl());
    }

    /** Taps the item that shows the text and waits for the fragment that shows it. */
    private void open(String text, final Class<?> shown) {
        AppDriver.tapContent(main, text);
        AppDriver.waitUntil(shown.getSimpleName(), () -> AppDriver.fragment(main, shown) != null && AppDriver.fragment(main, shown) == current());
        AppDriver.show(main);
    }

    private Object current() {
        java.util.List<android.support.v4.app.Fragment> all = ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().getFragments();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The address the shown page's web view was asked to load. */
    private String loadedUrl() {
        final HTML_Activity page = AppDriver.hosted(main, HtmlFragment.class);
        AppDriver.waitUntil("the page address", () -> page.webView != null && shadowOf(page.webView).getLastLoadedUrl() != null);
        return shadowOf(page.webView).getLastLoadedUrl();
    }
}
