/*
 * Runs a map screen that searches for nearby points of interest, draws them as markers and loads
 * routes to a chosen one. onCreate checks the configuration, may relaunch itself, then binds views
 * and requests the map. onMapReady configures the map and checks location permission, and each
 * location change goes to onLocationReady, which on the first pass draws the search circle, zooms
 * and calls _SearchPlaces. Points arrive as LocationPointEvent bus events in onLocationAdded,
 * which stores each marker with its place id in poiMarkers. A marker click sets selectedPlaceId
 * and opens the place and travel menus, whose buttons lead through startItinerary to drawRoute.
 * The flags firstSearch and sessionExpired, the pair itinerary/routePolyline and the bus
 * registration made in onResume and dropped in onPause tie these steps together.
 */
package mc.bluewave.cmap.activities.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.squareup.otto.Subscribe;

import java.util.Hashtable;

import mc.bluewave.cmap.AppResources.LayoutIds;
import mc.bluewave.cmap.AppResources.StringIds;
import mc.bluewave.cmap.AppResources.ViewIds;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.e.FragmentCallbacks;
import mc.bluewave.cmap.models.location.Itinerary;
import mc.bluewave.cmap.models.location.Location;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.BackgroundLooperThread;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.eventbus.BusProvider;
import mc.bluewave.cmap.tools.eventbus.LocationPointEvent;
import mc.bluewave.cmap.tools.location.LocationUtils;
import mc.bluewave.cmap.tools.location.MapOverlays;
import mc.bluewave.cmap.tools.location.PlacesRequester;
import mc.bluewave.cmap.tools.location.RouteLoader;
import mc.bluewave.cmap.tools.permission.GpsPermission;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 * Acts as its own map callback in initMap, and onMapReady registers it as the map's marker,
 * info-window and map-click listener.
 */
public class GoogleMapActivity extends FragmentActivity implements GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Null until onMapReady or getMap in initMap supplies it; onResume uses null to decide whether
     * to request the map again, and both options-menu handlers return early while it is null.
     */
    private GoogleMap map;

    /**
     * Set true in onCreate and cleared at the end of the first onResume, so onResume calls initMap
     * only on later resumes; onCreate passes it to initMap as isActivityRefresh.
     */
    private boolean freshLaunch;
    /**
     * True when the launching intent carries Restart=true; onCreate then skips setupLayout because
     * restartActivity has already finished this instance.
     */
    private boolean restarting = false;
    private AppPrefs translations;
    /**
     * Set when a search response is "SESSION"; onResume and onLocationReady run the search again
     * while it is set, and _SearchPlaces clears it after starting a search.
     */
    private boolean sessionExpired = false;
    /**
     * True until the first search response arrives, or until _SearchPlaces skips the first search
     * for lack of place types; while true, location changes zoom and search, and received places
     * trigger routeToPoi.
     */
    private boolean firstSearch = true;
    /**
     * Place id of the last clicked marker; resetMap sets it back to null, and hasRouteSelected
     * compares it with the itinerary's id.
     */
    private String selectedPlaceId = null;
    private UiSettings uiSettings;

    /**
     * Set false by initPlaceType when no place types are selected; _SearchPlaces and
     * onLocationReady then skip the search and the radius circle.
     */
    private boolean locationAvailable = true;
    /**
     * Query built from the selected place types, later passed to buildInterestPlacesUrl; an empty
     * value turns searching off through initPlaceType.
     */
    private String placeType = "";
    private Itinerary itinerary;
    /**
     * Handle returned by the last sendRequest, passed to stopHandlerThread in onDestroy.
     */
    private BackgroundLooperThread geoLocationTask = null;
    /**
     * Radius circle added by addLocationMarker and removed by removeLocationMarker; it is a Circle
     * even though the name says marker.
     */
    private com.google.android.gms.maps.model.Circle locationMarker;
    private CatalogStore appConfig;

    private RelativeLayout topLayout;
    private LinearLayout placeInfoMenu;
    private LinearLayout travelMenu;
    private ImageButton refreshButton;
    private ImageButton directionsButton;
    private ProgressBar progressBar;
    /**
     * Always set and cleared together with itinerary, in setItinerary and clearItinerary.
     */
    private com.google.android.gms.maps.model.Polyline routePolyline;
    /**
     * setPanelsVisible shows or hides these three panels together with the travel menu.
     */
    private View firstControlPanel;
    private View secondControlPanel;
    private View thirdControlPanel;
    private View separator;

    /**
     * Order of the four travel mode buttons; showTravelMenu shows all of them and selectTravelMode
     * leaves just one visible.
     */
    private int[] travelModeIds = new int[]{ViewIds.driving, ViewIds.bicycling, ViewIds.walking, ViewIds.transit};
    /**
     * Maps each drawn point marker to its place id; it stays null while there are no markers and
     * onLocationAdded creates it on demand.
     */
    private Hashtable<Marker, String> poiMarkers;

    /**
     * True only when a visible route exists for the place now selected. For example, after a route
     * is drawn to place A and marker B is clicked, the ids differ and showPlaceInfo leaves the
     * directions button disabled.
     */
    private boolean hasRouteSelected() {
        return itinerary != null && routePolyline != null && routePolyline.isVisible()
                && itinerary.getmId().equals(selectedPlaceId);
    }

    private void hideMenus() {
        placeInfoMenu.setVisibility(View.GONE);
        separator.setVisibility(View.GONE);
        travelMenu.setVisibility(View.GONE);
        setPanelsVisible(false);
    }

    /**
     * Set by showTravelMenu and cleared by selectTravelMode, so _SetTravelMode alternates between
     * opening and closing the travel menu.
     */
    private boolean travelMenuShown = false;

    /**
     * Shows all four travel mode buttons and sets a slide layout animation on the travel menu; any
     * exception is swallowed, so a missing button view ends the loop early without an error.
     */
    private void showTravelMenu() {
        try {
            for (int i = 0; i < travelModeIds.length; i++)
                findViewById(travelModeIds[i]).setVisibility(View.VISIBLE);

            travelMenuShown = true;

            Animation animation = AppUtils.createSlideAnimation(200L, false);
            LayoutAnimationController controller = AppUtils.createLayoutAnimation(animation, 0);
            travelMenu.setLayoutAnimation(controller);
            setPanelsVisible(true);
        } catch (Exception ex) {
        }
    }

    /**
     * Treats the map as empty when there is no marker table or no marker has its info window open;
     * onMapClick uses this so a tap on the map keeps the menus while an info window is shown.
     */
    private boolean hasNoMarkers() {
        if (poiMarkers == null || poiMarkers.isEmpty())
            return true;

        for (Marker marker : poiMarkers.keySet()) {
            if (marker.isInfoWindowShown())
                return false;
        }
        return true;
    }

    /**
     * Used by initPlaceType when there is nothing to search, so it also hides the refresh button;
     * refreshButton must already be bound.
     */
    private void hideSeparator() {
        findViewById(ViewIds.separotor).setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);
    }

    /**
     * map.clear removes every drawn object, and clearOverlays then drops the references held in
     * the fields and hides the menus.
     */
    private void resetMap() {
        if (map != null) {
            map.clear();
            clearOverlays();
            selectedPlaceId = null;
        }
    }

    /**
     * Relaunches this activity with its own intent and the given extras, with Restart forced to
     * false so the new instance runs normally instead of restarting again. finish comes before the
     * start so the old instance leaves the stack.
     */
    private void restartActivity(Bundle savedInstance) {
        Intent intent = getIntent();
        savedInstance.putBoolean("Restart", false);
        intent.putExtras(savedInstance);
        finish();
        AppUtils.startActivityIfResolvable((Context) this, intent);
    }

    /**
     * With Play services available (status 0), the map fragment is retained on a first create,
     * while on recreation getMap may return the map at once. If the map is still null, getMapAsync
     * follows and onMapReady finishes the setup. Any other status shows an error through
     * showMessage.
     */
    private void initMap(Bundle savedInstance, boolean isActivityRefresh) {

        int supported = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        switch (supported) {
            // 0: Google Play services available
            case 0:
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
                        ViewIds.map);
                if (savedInstance == null)
                    mapFragment.setRetainInstance(true);
                else
                    this.map = mapFragment.getMap();
                if (this.map == null)
                    mapFragment.getMapAsync(this);
                break;

            default:
                // Stays empty when isActivityRefresh is false, which makes showMessage fall back
                // to the generic error text.
                String errorMsg = "";
                if (isActivityRefresh) {
                    int errId;

                    // A recoverable status also opens the Play services error dialog, and the
                    // shown message asks for installation; otherwise the device is reported as
                    // unsupported.
                    if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(supported)) {
                        com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(supported, this,
                                1001).show();

                        errId = StringIds._gps_install_error;
                    } else {
                        errId = StringIds._device_not_supported;
                    }

                    errorMsg = getString(errId);
                }
                showMessage(errorMsg);
        }
    }

    /**
     * Does nothing without a selected place. Otherwise it stores the mode in the shared
     * geoCommand, collapses the travel menu onto the tapped button, and routes to the selected
     * place, so drawRoute reads this mode back.
     */
    private void startItinerary(View view, String mode) {
        if (!AppUtils.isNullOrEmpty(selectedPlaceId)) {
            CmapApplication.geoCommand.setRoadMode(mode);
            selectTravelMode(view.getId());
            drawRoute(LocationUtils.findLocationById(translations, selectedPlaceId));
        }
    }

    /**
     * Shown only when the activity runs inside a parent activity; an empty message turns into the
     * generic error HTML.
     */
    private void showMessage(String errorMsg) {

        if (getParent() != null) {
            String titleText = AppUtils.isNullOrEmpty(errorMsg) ? AppUtils.getErrorHtml(this, translations) : AppUtils.wrapMessageHtml(this, errorMsg);
            AppUtils.showHtmlMessage(this, translations, topLayout, titleText);
        }
    }

    /**
     * Enables the directions button only while the place info menu is on screen; showPlaceInfo
     * enables it later otherwise.
     */
    private void setItinerary(Itinerary itinerary, com.google.android.gms.maps.model.Polyline polyline) {

        this.itinerary = itinerary;
        this.routePolyline = polyline;
        if (placeInfoMenu.isShown())
            directionsButton.setEnabled(true);
    }

    /**
     * A null location shows the no-road toast and no connection shows the no-connection toast.
     * Otherwise the travel buttons are disabled, the old route is removed and RouteLoader is
     * started with the current road mode; onLoadFinished enables the buttons again.
     */
    private void drawRoute(Location location) {
        if (location != null) {
            if (HttpRequestManager.isNetworkAvailable(this)) {
                setTravelButtonsEnabled(false);

                // FALSE removes only the old route and keeps the place and travel menus open
                // during loading.
                clearItinerary(Boolean.FALSE);

                RouteLoader loadRoute = new RouteLoader(this, translations) {
                    @Override
                    protected void onLoadStarted() {
                        showProgress();
                    }

                    @Override
                    protected void onRouteLoaded(Itinerary itinerary) {
                        setItinerary(itinerary, MapOverlays.addItineraryPolyline(map, itinerary));
                    }

                    @Override
                    protected void onLoadFinished() {
                        hideProgress();
                        setTravelButtonsEnabled(true);
                    }

                    @Override
                    protected void onLoadFailed() {
                        // Checks the network again when the load fails: with a connection the
                        // failure is reported as no road, without one as no connection.
                        AppUtils.showMessageToast(GoogleMapActivity.this, AppUtils.getLocalizedString(GoogleMapActivity.this, translations, HttpRequestManager.isNetworkAvailable(GoogleMapActivity.this) ? "L_NoRoad_Text" : "L_No_Conn_Text"));
                    }
                };

                // The return keeps the no-connection toast below from showing once a load has
                // started.
                loadRoute.loadRoute(location, CmapApplication.geoCommand.getRoadMode());
                return;
            }

            AppUtils.showMessageToast(this, AppUtils.getLocalizedString(this, translations, "L_No_Conn_Text"));
        } else {
            AppUtils.showMessageToast(this, AppUtils.getLocalizedString(this, translations, "L_NoRoad_Text"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        translations = AppPrefs.create(this);

        // Check if translations content and keys are loaded.
        if (AppUtils.isConfigured(translations)) {
            appConfig = new CatalogStore(this);
            // Runs before freshLaunch is set and before layout, because a restart request finishes
            // this instance inside readRestartExtra.
            readRestartExtra();
            freshLaunch = true;
            if (!restarting) {
                translations.getGeoCommand();
                setupLayout(savedInstance);
            }

        } else {
            AppUtils.redirectToSetup(this);
        }
    }

    /**
     * bindViews must run before initPlaceType, since hideSeparator and hideProgress use
     * refreshButton; initMap runs last so the map callbacks find every view bound.
     */
    private void setupLayout(Bundle savedInstance) {
        setContentView(LayoutIds.google_map_fragment);

        topLayout = (RelativeLayout) findViewById(ViewIds.top);
        TitleBarStyler.styleBackgroundColor(translations, topLayout);

        bindViews();
        initPlaceType();
        initMap(savedInstance, freshLaunch);
    }

    private void moveCameraTo(LatLng position) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 50.0F));
    }

    /**
     * Finds the progress bar lazily and disables refresh while a request runs; hideProgress undoes
     * both steps.
     */
    protected void showProgress() {
        if (progressBar == null)
            progressBar = (ProgressBar) findViewById(ViewIds.progress);

        progressBar.setVisibility(View.VISIBLE);
        refreshButton.setEnabled(false);
    }

    /**
     * Re-enables refresh only if the button is shown, so a refresh button hidden by hideSeparator
     * stays unusable.
     */
    protected void hideProgress() {
        if (progressBar != null && progressBar.isShown())
            progressBar.setVisibility(View.GONE);
        if (refreshButton.isShown())
            refreshButton.setEnabled(true);
    }

    private void setPanelsVisible(boolean visible) {
        try {
            firstControlPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
            secondControlPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
            thirdControlPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
        }
    }

    /**
     * Leaves only the chosen mode button visible, marks the menu closed, sets the reverse slide
     * animation and hides the panels. For example, with walking chosen, the driving, bicycling and
     * transit buttons become GONE.
     */
    private void selectTravelMode(int selectedModeId) {
        try {
            for (int i = 0; i < travelModeIds.length; i++) {
                int modeId = travelModeIds[i];
                if (selectedModeId == modeId) {
                    findViewById(selectedModeId).setVisibility(View.VISIBLE);
                } else {
                    findViewById(modeId).setVisibility(View.GONE);
                }
            }
            travelMenuShown = false;
            Animation animation = AppUtils.createSlideAnimation(200L, true);
            LayoutAnimationController controller = AppUtils.createLayoutAnimation(animation, 0);
            travelMenu.setLayoutAnimation(controller);
            setPanelsVisible(false);
        } catch (Exception ex) {
        }
    }

    /**
     * Removes the polyline and disables directions only when both route fields are set; the
     * hideMenus flag decides separately whether the menus close.
     */
    private void clearItinerary(boolean hideMenus) {
        if (itinerary != null && routePolyline != null) {
            routePolyline.remove();
            itinerary = null;
            routePolyline = null;
            directionsButton.setEnabled(false);
        }
        if (hideMenus) {
            hideMenus();
        }
    }

    /**
     * Toggles only the button of the current road mode and the travel_more button, not all four
     * mode buttons.
     */
    private void setTravelButtonsEnabled(boolean enabled) {
        try {
            findViewById(getRoadModeId()).setEnabled(enabled);
            findViewById(ViewIds.travel_more).setEnabled(enabled);
        } catch (Exception ex) {
        }
    }

    /**
     * An empty place type query hides refresh and progress and turns location searching off for
     * the rest of the activity.
     */
    private void initPlaceType() {
        placeType = LocationUtils.getSelectedIdsQuery(translations);
        if (AppUtils.isNullOrEmpty(placeType)) {
            hideSeparator();
            hideProgress();
            locationAvailable = false;
        }
    }

    /**
     * An intent without extras, or without the Restart key, leaves restarting false.
     */
    private void readRestartExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            restarting = extras.getBoolean("Restart", false);
            if (restarting) {
                restartActivity(extras);
            }
        }
    }

    private void bindViews() {
        refreshButton = (ImageButton) findViewById(ViewIds.refresh);
        directionsButton = (ImageButton) findViewById(ViewIds.directions);
        placeInfoMenu = (LinearLayout) findViewById(ViewIds.placeinfos_menu);
        travelMenu = (LinearLayout) findViewById(ViewIds.travel_menu);
        separator = findViewById(ViewIds.separotor);
        firstControlPanel = findViewById(ViewIds.s1);
        secondControlPanel = findViewById(ViewIds.s2);
        thirdControlPanel = findViewById(ViewIds.s3);
    }

    private void checkLocationPermission() {
        // Either fine or coarse location is enough. Without both, the denied message is shown and
        // the activity finishes.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            map.setMyLocationEnabled(true);
            uiSettings.setMyLocationButtonEnabled(true);
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

                @Override
                public void onMyLocationChange(android.location.Location location) {
                    // The reported position is stored before onLocationReady runs, on every
                    // location change.
                    LocationUtils.storeUserLocation(location.getLatitude(), location.getLongitude());

                    onLocationReady();
                }
            });

        } else {
            GpsPermission.showGpsDeniedMessage(this, translations);
            finish();
        }
    }

    /**
     * On the first pass it draws the circle (when place types exist), zooms and searches. On later
     * passes it searches again only if the session expired and otherwise returns, so ordinary
     * location updates never start a search. The null view makes _SearchPlaces keep the current
     * distance.
     */
    private void onLocationReady() {
        if (firstSearch) {
            if (locationAvailable)
                addLocationMarker();
            zoomToLocation();
        } else if (!sessionExpired)
            return;
        _SearchPlaces(null);
    }

    /**
     * Rotate gestures are enabled twice; the map type comes from the configured view mode.
     */
    private void configureMap() {
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setRotateGesturesEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setTiltGesturesEnabled(true);
        uiSettings.setRotateGesturesEnabled(true);
        applyMapType();
    }

    // Map types: 1 normal, 2 satellite, 3 terrain, 4 hybrid
    private void applyMapType() {
        // Normal type is the default. "street", "satellite" and "hybrid" (any case) pick types 3,
        // 2 and 4, "traffic" keeps type 1 and turns on the traffic layer, and any other value
        // stays normal.
        map.setMapType(1);
        if (!AppUtils.isNullOrEmpty(CmapApplication.geoCommand.getViewMode())) {
            if (CmapApplication.geoCommand.getViewMode().equalsIgnoreCase("street"))
                map.setMapType(3);
            else if (CmapApplication.geoCommand.getViewMode().equalsIgnoreCase("satellite"))
                map.setMapType(2);
            else if (CmapApplication.geoCommand.getViewMode().equalsIgnoreCase("hybrid"))
                map.setMapType(4);
            else if (CmapApplication.geoCommand.getViewMode().equalsIgnoreCase("traffic")) {
                map.setTrafficEnabled(true);
            }
        }
    }

    private void addLocationMarker() {
        locationMarker = MapOverlays.addRadiusCircle(map);
    }

    /**
     * Exceptions are swallowed, so a failed zoom still lets onLocationReady go on to the search.
     */
    private void zoomToLocation() {
        try {
            // A zoom of 0 or more is applied directly around searchCenter. A negative zoom fits
            // the search radius instead, after making sure a distance exists.
            if (CmapApplication.geoCommand.getZoom() >= 0) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(CmapApplication.searchCenter,
                        CmapApplication.geoCommand.getZoom()));
            } else {
                // A negative zoom with a distance of zero or less first gets a distance from
                // ensureDistance before the area is fitted.
                if (CmapApplication.geoCommand.getDistance() <= 0)
                    LocationUtils.ensureDistance(this.translations);

                drawSearchArea();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Passes half of the configured distance as the radius; for example, a distance of 10 fits a
     * radius of 5 around searchCenter.
     */
    private void drawSearchArea() {
        LocationUtils.fitMapToRadius(this.getSupportFragmentManager().findFragmentById(ViewIds.map).getView(), map,
                CmapApplication.searchCenter, CmapApplication.geoCommand.getDistance() / 2);
    }

    /**
     * Routes to the point id configured in geoCommand, if any; searchPlaces calls it only for
     * places received while firstSearch is still true.
     */
    private void routeToPoi() {
        String routeTo = CmapApplication.geoCommand.getPoiToRoad();
        if (!AppUtils.isNullOrEmpty(routeTo)) {
            Location location = LocationUtils.findLocationById(translations, routeTo);
            if (location != null)
                drawRoute(location);
        }
    }

    /**
     * Builds the search URL from the place type query, starts the request and keeps its thread
     * handle. The anonymous requester drives the progress bar and the session flag.
     */
    private void searchPlaces() {
        String placesUrl = LocationUtils
                .buildInterestPlacesUrl(translations, placeType);

        AppUtils.logDebug("[GeoLocation]", " " + placesUrl);

        PlacesRequester searchPlaces = new PlacesRequester(this, translations) {

            @Override
            protected void onRequestStarted() {
                showProgress();
            }

            @Override
            protected void onResponse(String result) {
                // A result equal to "SESSION" in any case resets the request context and marks the
                // session expired, so onResume searches again. Any other result, empty included,
                // shows the search error toast.
                if (!AppUtils.isNullOrEmpty(result)
                        && result.equalsIgnoreCase("SESSION")) {
                    HttpRequestManager.setAppContext(GoogleMapActivity.this);
                    sessionExpired = true;
                } else {
                    showSearchError();
                }
            }

            @Override
            protected void onResponseReceived() {
                // Hides progress and ends the first-search phase, so later location changes and
                // place results no longer zoom or route.
                hideProgress();
                if (firstSearch) {
                    firstSearch = false;
                }
            }

            @Override
            protected void onInterestPlacesReceived() {
                if (firstSearch)
                    routeToPoi();
            }
        };

        geoLocationTask = searchPlaces.sendRequest(placesUrl);
    }

    private void showSearchError() {
        // With a network, the message adds the current distance in brackets, for example "<no
        // places text>: [5 Km]" for a distance of 5; without a network only the no-connection text
        // is shown.
        String requestError = HttpRequestManager.isNetworkAvailable(this)
                ? AppUtils.getLocalizedString(this, translations, "L_NoPlaces_Text")
                + ": [" + CmapApplication.geoCommand.getDistance() + " Km]"
                : AppUtils.getLocalizedString(this, translations, "L_No_Conn_Text");
        AppUtils.showMessageToast(this, requestError);
    }

    private void removeLocationMarker() {
        // The circle is removed only while visible; the field keeps its reference either way.
        if (locationMarker != null && locationMarker.isVisible())
            locationMarker.remove();
    }

    /**
     * The table is set to null and not just emptied. hasNoMarkers and onMarkerClick treat null as "no
     * markers", and onLocationAdded creates a new table.
     */
    private void clearPoiMarkers() {
        if (poiMarkers != null && !poiMarkers.isEmpty()) {
            for (Marker markerKey : poiMarkers.keySet())
                markerKey.remove();
            poiMarkers.clear();
            poiMarkers = null;
        }
    }

    /**
     * Removes the circle, the route (closing the menus) and the point markers; selectedPlaceId is
     * left as it was.
     */
    private void clearOverlays() {
        removeLocationMarker();
        clearItinerary(Boolean.TRUE);
        clearPoiMarkers();
    }

    private void updateDistance() {
        // Takes the new search center from the camera target and the distance from the visible
        // radius, so a refresh searches the area now on screen.
        CmapApplication.searchCenter = map.getCameraPosition().target;
        int dist = LocationUtils.getVisibleRadius(map);
        AppUtils.logInfo("[Distance]", CmapApplication.geoCommand.getDistance() + " : " + dist);
        CmapApplication.geoCommand.setDistance(dist);

        CmapApplication.isConnected = true;
    }

    /**
     * Opens the place and travel menus, collapses the travel menu onto the current mode and
     * enables directions only for a route that belongs to this place.
     */
    private void showPlaceInfo() {
        placeInfoMenu.setVisibility(View.VISIBLE);
        separator.setVisibility(View.VISIBLE);
        travelMenu.setVisibility(View.VISIBLE);
        selectTravelMode(getRoadModeId());
        directionsButton.setEnabled(hasRouteSelected());
    }

    private int getRoadModeId() {
        // An empty road mode is written back as "driving". Any other unknown value maps to the
        // driving button without being rewritten: "transit" gives the transit id, while "boat"
        // gives the driving id and stays "boat".
        if (AppUtils.isNullOrEmpty(CmapApplication.geoCommand.getRoadMode())) {
            CmapApplication.geoCommand.setRoadMode("driving");
            return ViewIds.driving;
        } else {
            if (CmapApplication.geoCommand.getRoadMode().equals("bicycling")) {
                return ViewIds.bicycling;
            } else if (CmapApplication.geoCommand.getRoadMode().equals("walking")) {
                return ViewIds.walking;
            } else
                return CmapApplication.geoCommand.getRoadMode().equals("transit")
                        ? ViewIds.transit : ViewIds.driving;
        }
    }

    /*
     * Menu Event Handlers
     */
    public void _GetDirections(View view) {
        // Needs both a selected place and a loaded itinerary; otherwise the tap does nothing.
        if (!AppUtils.isNullOrEmpty(selectedPlaceId) && itinerary != null)
            MapOverlays.showItineraryDirections(this, itinerary);
    }

    public void _GetPointDescription(View view) {
        // Without a selected place the tap does nothing; the lookup result goes to
        // showLocationDescription even when it is null.
        if (!AppUtils.isNullOrEmpty(selectedPlaceId)) {
            Location selectedLocation = LocationUtils.findLocationById(
                    translations, selectedPlaceId);
            MapOverlays.showLocationDescription(this, selectedLocation);
        }
    }

    public void _ItineraryBicycling(View view) {
        startItinerary(view, "bicycling");
    }

    public void _ItineraryDriving(View view) {
        startItinerary(view, "driving");
    }

    public void _ItineraryTransit(View view) {
        startItinerary(view, "transit");
    }

    public void _ItineraryWalking(View view) {
        startItinerary(view, "walking");
    }

    /**
     * A non-null view means the refresh button was tapped, so the distance is first taken from the
     * visible map; calls from code keep the stored distance. Overlays are cleared and the circle
     * is redrawn before the new request starts.
     */
    public void _SearchPlaces(View view) {
        try {
            if (locationAvailable) {
                if (HttpRequestManager.isNetworkAvailable(this)) {
                    showProgress();

                    if (view != null)
                        updateDistance();

                    clearOverlays();

                    addLocationMarker();

                    searchPlaces();
                } else {
                    AppUtils.showErrorOrNoConn(this, translations);
                    hideProgress();
                    return;
                }
            } else {
                hideProgress();
                if (!firstSearch) {
                    return;
                }
                firstSearch = false;
            }
            // Reached after a search starts or on the first pass without place types; clearing the
            // flag stops onResume and onLocationReady from repeating the search.
            sessionExpired = false;
        } catch (Exception ex) {
            // Any exception during setup shows the search error toast and hides progress.
            showSearchError();
            hideProgress();
        }
    }

    public void _SetTravelMode(View view) {
        // Collapses the open travel menu onto the current mode, or opens it when closed.
        if (travelMenuShown) {
            this.selectTravelMode(getRoadModeId());
        } else
            showTravelMenu();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        if (this.map != null) {
            uiSettings = this.map.getUiSettings();

            this.map.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) this);
            this.map.setOnInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) this);
            this.map.setOnMapClickListener((GoogleMap.OnMapClickListener) this);

            showProgress();
            configureMap();
            checkLocationPermission();

        } else
            showMessage("");
    }

    @Override
    public void onMapClick(LatLng position) {
        // Menus close only when no point's info window is open.
        if (hasNoMarkers())
            hideMenus();

    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        moveCameraTo(marker.getPosition());
    }

    /**
     * A marker missing from the table gives a null id, since Hashtable.get returns null for an
     * absent key. Returning false keeps the map's default marker behaviour, such as opening the
     * info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (poiMarkers != null && !poiMarkers.isEmpty()) {
            selectedPlaceId = poiMarkers.get(marker);
            showPlaceInfo();
        }
        return false;
    }

    /*
     * Activity life cycle & system events handlers
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item ids 100 to 105 must match those handled in onOptionsItemSelected and
        // onPrepareOptionsMenu.
        menu.add(0, 100, 0,
                AppUtils.getLocalizedString(this, translations, "L_MapNormalView_Text"));
        menu.add(0, 101, 0,
                AppUtils.getLocalizedString(this, translations, "L_Satellite_Text"));
        menu.add(0, 102, 0,
                AppUtils.getLocalizedString(this, translations, "L_MapHybridView_Text"));
        menu.add(0, 103, 0,
                AppUtils.getLocalizedString(this, translations, "L_Street_Text"));
        menu.add(0, 104, 0,
                AppUtils.getLocalizedString(this, translations, "L_Trafic_Text"));
        menu.add(0, 105, 0,
                AppUtils.getLocalizedString(this, translations, "L_MapBuildings_Text"));
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops the request thread before clearing the map, so no callback runs after the overlays
        // are gone.
        super.onDestroy();
        AppUtils.stopHandlerThread(geoLocationTask);
        resetMap();
        AppUtils.logDebug("[GeoLocation Map]", "Destroyed");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while progress is shown returns false and skips the default handling. Back when
        // idle goes to a parent that implements FragmentCallbacks; every other key goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            finish();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (progressBar == null || (!progressBar.isShown())) {
                if (getParent() != null
                        && getParent() instanceof FragmentCallbacks) {
                    return getParent().onKeyDown(keyCode, event);
                }
            } else {
                return false;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe
    public void onLocationAdded(LocationPointEvent eventPoint) {
        try {

            final String locationId = eventPoint.point.getmId();

            if (TextUtils.isEmpty(locationId)) {
                AppUtils.showMessageToast(GoogleMapActivity.this, "point Id can't be null or empty !");
                return;
            }

            // This local marker hides the locationMarker circle field, which stays unchanged here.
            final Marker locationMarker = MapOverlays.addLocationMarker(this, map,
                    eventPoint.point);

            if (locationMarker != null) {
                // The table is created lazily here because clearPoiMarkers sets it to null.
                if (poiMarkers == null)
                    poiMarkers = new Hashtable<>();

                poiMarkers.put(locationMarker, locationId);
            }
        } catch (Throwable ex) {
            AppUtils.logDebug("[POI MARKER]", "Error: " + ex.getMessage());
            AppUtils.showMessageToast(GoogleMapActivity.this, "Error while drawing point of interest");

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true without action while there is no map.
        if (map == null)
            return true;

        switch (item.getItemId()) {
            case 100: {
                if (map.getMapType() != 1)
                    map.setMapType(1);
                break;
            }
            case 101: {
                // Satellite, hybrid and street each switch between their own type and normal. For
                // example, choosing satellite while the type is 2 sets 1, and from any other type
                // sets 2.
                map.setMapType(map.getMapType() == 2 ? 1
                        : 2);
                break;
            }

            case 102: {
                map.setMapType(map.getMapType() == 4 ? 1
                        : 4);
                break;
            }

            case 103: {
                map.setMapType(map.getMapType() == 3 ? 1
                        : 3);
                break;
            }

            case 104: {
                // Traffic and buildings are layer switches that leave the map type unchanged.
                map.setTrafficEnabled(!map.isTrafficEnabled());
                break;
            }

            case 105: {
                map.setBuildingsEnabled(!map.isBuildingsEnabled());
                break;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here, paired with the register call in onResume, stops point events while
        // the activity is paused.
        BusProvider.getInstance().unregister(this);
        AppUtils.saveStateIfNeeded(this, translations, appConfig);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false while there is no map prevents the menu from showing; otherwise each
        // item's checkbox icon reflects the current map type or layer.
        if (map == null)
            return false;
        menu.findItem(100)
                .setIcon(
                        map.getMapType() == 1 ? android.R.drawable.checkbox_on_background
                                : android.R.drawable.checkbox_off_background);
        menu.findItem(101)
                .setIcon(
                        map.getMapType() == 2 ? android.R.drawable.checkbox_on_background
                                : android.R.drawable.checkbox_off_background);
        menu.findItem(102)
                .setIcon(
                        map.getMapType() == 4 ? android.R.drawable.checkbox_on_background
                                : android.R.drawable.checkbox_off_background);
        menu.findItem(103)
                .setIcon(
                        map.getMapType() == 3 ? android.R.drawable.checkbox_on_background
                                : android.R.drawable.checkbox_off_background);
        menu.findItem(104)
                .setIcon(
                        map.isTrafficEnabled() ? android.R.drawable.checkbox_on_background
                                : android.R.drawable.checkbox_off_background);
        menu.findItem(105)
                .setIcon(
                        !map.isBuildingsEnabled() ? android.R.drawable.checkbox_off_background
                                : android.R.drawable.checkbox_on_background);
        return true;
    }

    @Override
    protected void onResume() {
        // Registers on the bus at every resume to match the unregister in onPause. A missing map
        // on a later resume requests it again, and an existing map with an expired session starts
        // a new search.
        super.onResume();
        if (AppUtils.isConfigured(translations)) {
            BusProvider.getInstance().register(this);
            // The first resume skips initMap, since onCreate already requested the map and raised
            // any Play services error.
            if (map == null) {
                if (!freshLaunch)
                    initMap(null, true);
            }
            else {
                if (sessionExpired) {
                    _SearchPlaces(null);
                }
            }
            freshLaunch = false;
        } else
            AppUtils.redirectToSetup(this);
    }

}
