// Stand-in for the Google Maps Android API's VisibleRegion: the four corners of the map view on the
// earth and the box around them (the real class ships with Google Play services, not available here).
package com.google.android.gms.maps.model;

/**
 * "Near" corners are at the bottom of the view, "far" corners at the top.
 */
public final class VisibleRegion {

    public final LatLng nearLeft;
    public final LatLng nearRight;
    public final LatLng farLeft;
    public final LatLng farRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight,
            LatLngBounds latLngBounds) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }
}
