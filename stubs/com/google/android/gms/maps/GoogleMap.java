// Stand-in for the Google Maps Android API's GoogleMap: keeps the markers, circles, polylines, map
// type, layer flags, listeners and camera the code gives it, and feeds the my-location layer from the
// device's LocationManager (the real renderer needs Google Play services, which is not available
// here; nothing is drawn).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Made by SupportMapFragment. Map types: 1 normal (the default), 2 satellite, 3 terrain, 4 hybrid.
 * Camera updates take effect at once (animateCamera does not animate). The click listeners are kept
 * for the touch handling a plain view does not have.
 */
public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** Returns true when the listener consumed the click. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();

    private View view;
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), CameraUpdate.MIN_ZOOM, 0.0f, 0.0f);
    private int mapType = 1;
    private boolean trafficEnabled;
    private boolean buildingsEnabled = true;
    private boolean myLocationEnabled;

    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    /** Registered with the LocationManager while the my-location layer runs, else null. */
    private LocationListener locationListener;

    public GoogleMap(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker, circle and polyline. */
    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        camera = update.apply(camera, widthDp(), heightDp(), metrics.density);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(camera, widthDp(), heightDp());
    }

    /**
     * While enabled and the map view exists, fixes from the GPS and network providers (the last
     * known one first) go to the OnMyLocationChangeListener. The caller must hold a location
     * permission, as LocationManager requires.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateLocationUpdates();
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Stand-in only (the real map has no such member): the markers now on the map. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /** Stand-in only (the real map has no such member): the circles now on the map. */
    public List<Circle> getCircles() {
        return Collections.unmodifiableList(new ArrayList<Circle>(circles));
    }

    /** Stand-in only (the real map has no such member): the polylines now on the map. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<Polyline>(polylines));
    }

    /** Called by SupportMapFragment when its view is created (the view) or destroyed (null). */
    void setView(View view) {
        this.view = view;
        updateLocationUpdates();
    }

    private float widthDp() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        return width / metrics.density;
    }

    private float heightDp() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        return height / metrics.density;
    }

    private void updateLocationUpdates() {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null)
            return;
        if (myLocationEnabled && view != null && locationListener == null) {
            final LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    deliverLocation(location);
                }
            };
            locationListener = listener;
            List<String> providers = manager.getAllProviders();
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (providers.contains(provider))
                    manager.requestLocationUpdates(provider, 0L, 0.0f, listener, Looper.getMainLooper());
            }
            // The freshest known fix comes first, after the caller has set its listener.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (locationListener == listener) {
                        Location last = lastKnownLocation(manager);
                        if (last != null)
                            deliverLocation(last);
                    }
                }
            });
        } else if ((!myLocationEnabled || view == null) && locationListener != null) {
            manager.removeUpdates(locationListener);
            locationListener = null;
        }
    }

    private static Location lastKnownLocation(LocationManager manager) {
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.GPS_PROVIDER.equals(provider) && !LocationManager.NETWORK_PROVIDER.equals(provider))
                continue;
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        return best;
    }

    private void deliverLocation(Location location) {
        if (myLocationChangeListener != null)
            myLocationChangeListener.onMyLocationChange(location);
    }
}
