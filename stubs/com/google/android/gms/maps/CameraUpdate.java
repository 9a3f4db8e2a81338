// Stand-in for the Google Maps Android API's CameraUpdate: a camera move made by CameraUpdateFactory
// and applied by GoogleMap.moveCamera/animateCamera (the real class ships with Google Play services,
// which is not available here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Computes the new camera from the current one and the size of the map view.
 */
public abstract class CameraUpdate {

    /** Zoom range of the map: 2 shows the whole world, 21 single buildings. */
    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition current, float widthDp, float heightDp, float density);

    static float clampZoom(double zoom) {
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
