// Stand-in for the Google Maps Android API's Projection: the part of the earth the map view shows,
// worked out in Web Mercator from the camera and the view size (the real class ships with Google
// Play services, which is not available here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A snapshot taken by GoogleMap.getProjection(); later camera moves do not change it. At zoom z the
 * whole world is 256 * 2^z dp wide. The stand-in camera is never tilted or rotated.
 */
public final class Projection {

    static final double TILE_SIZE = 256.0;
    private static final double MAX_LATITUDE = 85.0511287798;

    private final CameraPosition camera;
    private final float widthDp;
    private final float heightDp;

    Projection(CameraPosition camera, float widthDp, float heightDp) {
        this.camera = camera;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public VisibleRegion getVisibleRegion() {
        double worldSize = TILE_SIZE * Math.pow(2.0, camera.zoom);
        double centreX = x(camera.target.longitude);
        double centreY = y(camera.target.latitude);
        double halfWidth = widthDp / 2.0 / worldSize;
        double halfHeight = heightDp / 2.0 / worldSize;

        double north = latitude(centreY - halfHeight);
        double south = latitude(centreY + halfHeight);
        double west = -180.0;
        double east = Math.nextDown(180.0);
        if (halfWidth < 0.5) {
            west = longitude(centreX - halfWidth);
            east = longitude(centreX + halfWidth);
        }
        LatLng nearLeft = new LatLng(south, west);
        LatLng farRight = new LatLng(north, east);
        return new VisibleRegion(nearLeft, new LatLng(south, east), new LatLng(north, west), farRight,
                new LatLngBounds(nearLeft, farRight));
    }

    /** Longitude to Mercator x, 0 at 180°W and 1 at 180°E. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to Mercator y, 0 at the top edge of the map and 1 at the bottom. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        double clamped = Math.max(0.0, Math.min(1.0, y));
        return 90.0 - 360.0 * Math.atan(Math.exp((clamped - 0.5) * 2.0 * Math.PI)) / Math.PI;
    }
}
