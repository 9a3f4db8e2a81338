// Stand-in for the Google Maps Android API's Circle: a circle drawn on a GoogleMap (the real class
// ships with Google Play services, which is not available here).
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Made by GoogleMap.addCircle; shown while it is in the map's circle layer, i.e. until removed or
 * the map is cleared.
 */
public final class Circle {

    private final List<Circle> layer;
    private final CircleOptions options;

    /** layer is the map's list of circles this one is drawn in. */
    public Circle(CircleOptions options, List<Circle> layer) {
        this.options = options;
        this.layer = layer;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public int getFillColor() {
        return options.getFillColor();
    }

    public float getStrokeWidth() {
        return options.getStrokeWidth();
    }

    public boolean isVisible() {
        return layer.contains(this);
    }

    public void remove() {
        layer.remove(this);
    }
}
