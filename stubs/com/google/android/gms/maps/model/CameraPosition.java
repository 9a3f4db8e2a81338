// Stand-in for the Google Maps Android API's CameraPosition: where the map camera looks (the real
// class ships with Google Play services, which is not available here).
package com.google.android.gms.maps.model;

/**
 * Immutable camera state: the target at the centre of the map view, the zoom level, the tilt and
 * the bearing in degrees.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt
                + ", bearing=" + bearing + "}";
    }
}
