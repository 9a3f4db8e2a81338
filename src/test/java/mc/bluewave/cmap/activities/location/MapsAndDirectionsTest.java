package mc.bluewave.cmap.activities.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.R;
import mc.bluewave.cmap.fragments.details.DirectionListFragment;
import mc.bluewave.cmap.fragments.details.GoogleMapFragment;
import mc.bluewave.cmap.fragments.details.LocationDetailFragment;
import mc.bluewave.cmap.fragments.details.MapDataListFragment;
import mc.bluewave.cmap.fragments.details.MapDataTabFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * A page's cmd:geolocation link opens the map of the server's places around the device,
 * with category pickers, place details and directions (the stand-in server answers the
 * directions requests).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MapsAndDirectionsTest.DeviceTabHost.class, MapsAndDirectionsTest.DeviceTabSpec.class})
public class MapsAndDirectionsTest {

    private static final LatLng HARBOUR = new LatLng(43.7380, 7.4240);
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /** Shops and their food subcategory within 5 km; the Nice shop is farther, the office another category. */
    private static final List<String> SHOPS = Arrays.asList("Main store", "Bakery");

    private Activity main;

    /** TabHost as on a device: Robolectric's own shadows announce a change to a tab that doesn't exist and keep tab indicators from it. */
    @Implements(android.widget.TabHost.class)
    public static class DeviceTabHost extends ShadowViewGroup {
    }

    /** See DeviceTabHost. */
    @Implements(android.widget.TabHost.TabSpec.class)
    public static class DeviceTabSpec {
    }

    @Before
    public void device() {
        AppDriver.prepareDevice();
        AppDriver.allowHostedActivities();
        AppDriver.deviceAt(HARBOUR.latitude, HARBOUR.longitude);
    }

    @Test
    public void pageLinkShowsThePlacesAroundAndTheRouteToTheChosenOne() {
        GoogleMap map = openMap("cmd:geolocation{%22destination%22:%22map%22,%22id%22:[%221%22],%22distance%22:%2210%22,%22pointoroad%22:%22p1%22}");

        AppDriver.waitUntil("the route", () -> !map.getPolylines().isEmpty());
        assertEquals(HARBOUR.latitude, map.getCircles().get(0).getCenter().latitude, 1e-6);
        // the distance is the search area's diameter
        assertEquals(5000, map.getCircles().get(0).getRadius(), 1);
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(HARBOUR.latitude, route.get(0).latitude, 1e-5);
        assertEquals(marker(map, "Main store").getPosition().latitude, route.get(route.size() - 1).latitude, 1e-5);
    }

    @Test
    public void markerRoutesByTheChosenModeAndListsTheSteps() {
        GoogleMap map = openMap("cmd:geolocation{%22destination%22:%22map%22,%22id%22:[%221%22],%22distance%22:%2210%22}");
        GoogleMapActivity screen = AppDriver.hosted(main, GoogleMapFragment.class);
        tapMarker(map, "Bakery");
        screen.findViewById(R.id.walking).performClick();
        AppDriver.waitUntil("the route", () -> screen.findViewById(R.id.directions).isEnabled());
        Polyline route = map.getPolylines().get(0);
        assertEquals(marker(map, "Bakery").getPosition().longitude, route.getPoints().get(route.getPoints().size() - 1).longitude, 1e-5);

        screen.findViewById(R.id.directions).performClick();
        AppDriver.waitUntil("the steps", () -> AppDriver.fragment(main, DirectionListFragment.class) != null);
        // 0.8 km on foot
        assertTrue(AppDriver.visibleTexts(main).containsAll(Arrays.asList("0.8 km", "10 mins", "1/1. Head to the destination")));
    }

    @Test
    public void markerShowsThePlaceDetails() {
        GoogleMap map = openMap("cmd:geolocation{%22destination%22:%22map%22,%22id%22:[%221%22],%22distance%22:%2210%22}");
        GoogleMapActivity screen = AppDriver.hosted(main, GoogleMapFragment.class);
        tapMarker(map, "Bakery");
        ((android.view.ViewGroup) screen.findViewById(R.id.placeinfos_menu)).getChildAt(1).performClick();

        AppDriver.waitUntil("the details", () -> AppDriver.fragment(main, LocationDetailFragment.class) != null);
        assertTrue(AppDriver.visibleTexts(main).containsAll(Arrays.asList("Bakery", "5 Market Square", "+377 9000 0002", "Monaco")));
    }

    @Test
    public void categoryTabsChooseThePlaces() {
        openPage("cmd:geolocation{%22destination%22:%22tabs%22}");
        MapDataTab_Activity tabs = AppDriver.hosted(main, MapDataTabFragment.class);
        AppDriver.waitUntil("the categories", () -> tabs.findViewById(R.id.Next).isShown());
        assertEquals(Arrays.asList("Shops", "Offices"), rows((ListView) tabs.findViewById(R.id.catlist)));
        tapRow((ListView) tabs.findViewById(R.id.catlist), 1);
        tabs.findViewById(R.id.Next).performClick();

        GoogleMap map = map();
        AppDriver.waitUntil("the places", () -> !map.getMarkers().isEmpty());
        assertEquals(Arrays.asList("Head office"), titles(map));
    }

    @Test
    public void categoryListLeadsToSubcategoriesAndTheirPlaces() {
        openPage("cmd:geolocation{%22destination%22:%22categories%22}");
        MapDataList_Activity list = AppDriver.hosted(main, MapDataListFragment.class);
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        AppDriver.waitUntil("the categories", () -> rows.getAdapter() != null && rows.getCount() == 2);
        assertEquals(Arrays.asList("Shops", "Offices"), rows(rows));
        tapRow(rows, 0);
        AppDriver.waitUntil("the subcategories", () -> rows(rows).equals(Arrays.asList("Food")));
        tapRow(rows, 0);

        GoogleMap map = map();
        AppDriver.waitUntil("the places", () -> !map.getMarkers().isEmpty());
        assertEquals(Arrays.asList("Bakery"), titles(map));
    }

    @Test
    public void locationPermissionIsAskedBeforeTheMap() {
        openPage("cmd:geolocation{%22destination%22:%22map%22,%22id%22:[%223%22],%22distance%22:%225%22}", false);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(LOCATION), Arrays.asList(asked.requestedPermissions));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        main.onRequestPermissionsResult(asked.requestCode, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // the location check starts at once, before the screen resumes
        GoogleMap map = map();
        AppDriver.waitUntil("the places", () -> !map.getMarkers().isEmpty());
        assertEquals(Arrays.asList("Head office"), titles(map));
    }

    @Test
    public void locationDeniedAfterTheRationaleIsSaid() {
        for (String permission : LOCATION) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        openPage("cmd:geolocation{%22destination%22:%22map%22,%22id%22:[%223%22],%22distance%22:%225%22}", false);
        AppDriver.tapText(AppDriver.latestDialog().getWindow().getDecorView(), "Allow");
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(asked.requestCode, LOCATION, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        AppDriver.waitUntil("the message", () -> AppDriver.visibleTexts(main).contains("Location permission denied"));
    }

    @Test
    public void noPlaceInTheRadiusIsSaid() {
        AppDriver.deviceAt(43.6960, 7.2710);
        openPage("cmd:geolocation{%22destination%22:%22map%22,%22id%22:[%223%22],%22distance%22:%225%22}");
        GoogleMap map = map();
        AppDriver.waitUntil("the message", () -> "No place nearby: [5 Km]".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(map.getMarkers().isEmpty());
    }

    // ── helpers ──────────────────────────────────────────────────

    private void openPage(String link) {
        openPage(link, true);
    }

    /** Signs in, opens the Welcome page and has it hand the link to the app. */
    private void openPage(String link, boolean locationAllowed) {
        if (locationAllowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        }
        main = AppDriver.firstRun();
        AppDriver.tapText(main.getWindow().getDecorView(), "Welcome");
        AppDriver.followLink(AppDriver.page(main), link);
        AppDriver.idle(500);
    }

    private GoogleMap openMap(String link) {
        openPage(link);
        GoogleMap map = map();
        // each place reaches the map on its own, as the parser reads it
        AppDriver.waitUntil("the shops", () -> titles(map).equals(SHOPS));
        return map;
    }

    /** The map of the map screen, once it is ready. */
    private GoogleMap map() {
        GoogleMapActivity screen = AppDriver.hosted(main, GoogleMapFragment.class);
        SupportMapFragment fragment = (SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map);
        AppDriver.waitUntil("the map", () -> fragment.getMap() != null);
        return fragment.getMap();
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            titles.add(m.getTitle());
        }
        return titles;
    }

    private static Marker marker(GoogleMap map, String title) {
        return map.getMarkers().get(titles(map).indexOf(title));
    }

    /** The user taps the marker: the map tells its marker listener. */
    private static void tapMarker(GoogleMap map, String title) {
        GoogleMap.OnMarkerClickListener listener = ReflectionHelpers.getField(map, "markerClickListener");
        listener.onMarkerClick(marker(map, title));
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    private static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }
}
