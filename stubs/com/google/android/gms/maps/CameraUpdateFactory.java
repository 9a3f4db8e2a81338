// Stand-in for the Google Maps Android API's CameraUpdateFactory: the camera moves the code asks for
// (the real class ships with Google Play services, which is not available here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Centres on latLng at the given zoom, clamped to the map's zoom range. */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float widthDp, float heightDp, float density) {
                return new CameraPosition(latLng, clampZoom(zoom), current.tilt, current.bearing);
            }
        };
    }

    /**
     * Centres on the bounds (in Mercator space) at the largest zoom that shows all of them inside
     * the map view less padding pixels on each side; tilt and bearing return to 0.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float widthDp, float heightDp, float density) {
                double west = bounds.southwest.longitude;
                double east = bounds.northeast.longitude;
                if (east < west)
                    east += 360.0;
                double left = Projection.x(west);
                double right = Projection.x(east);
                double top = Projection.y(bounds.northeast.latitude);
                double bottom = Projection.y(bounds.southwest.latitude);
                LatLng target = new LatLng(Projection.latitude((top + bottom) / 2),
                        Projection.longitude((left + right) / 2));

                double paddingDp = padding / density;
                double availableWidth = Math.max(1.0, widthDp - 2 * paddingDp);
                double availableHeight = Math.max(1.0, heightDp - 2 * paddingDp);
                double zoom = MAX_ZOOM;
                if (right > left)
                    zoom = Math.min(zoom, log2(availableWidth / (Projection.TILE_SIZE * (right - left))));
                if (bottom > top)
                    zoom = Math.min(zoom, log2(availableHeight / (Projection.TILE_SIZE * (bottom - top))));
                return new CameraPosition(target, clampZoom(zoom), 0.0f, 0.0f);
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
