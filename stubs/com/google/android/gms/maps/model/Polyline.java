// Stand-in for the Google Maps Android API's Polyline: a line drawn on a GoogleMap (the real class
// ships with Google Play services, which is not available here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Made by GoogleMap.addPolyline; shown while it is in the map's polyline layer, i.e. until removed
 * or the map is cleared.
 */
public final class Polyline {

    private final List<Polyline> layer;
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final boolean geodesic;

    /** layer is the map's list of polylines this one is drawn in. */
    public Polyline(PolylineOptions options, List<Polyline> layer) {
        this.layer = layer;
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
        this.geodesic = options.isGeodesic();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public boolean isVisible() {
        return layer.contains(this);
    }

    public void remove() {
        layer.remove(this);
    }
}
