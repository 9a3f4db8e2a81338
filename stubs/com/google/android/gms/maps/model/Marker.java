// Stand-in for the Google Maps Android API's Marker: a marker drawn on a GoogleMap (the real class
// ships with Google Play services, which is not available here).
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Made by GoogleMap.addMarker; stays in the map's marker layer until removed or the map is cleared.
 * Equality is identity, so markers can key a table.
 */
public final class Marker {

    private final List<Marker> layer;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;

    /** layer is the map's list of markers this one is drawn in. */
    public Marker(MarkerOptions options, List<Marker> layer) {
        this.layer = layer;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** The plain map view draws no info windows. */
    public boolean isInfoWindowShown() {
        return false;
    }

    public void remove() {
        layer.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + title + " at " + position + ", icon=" + icon + "}";
    }
}
