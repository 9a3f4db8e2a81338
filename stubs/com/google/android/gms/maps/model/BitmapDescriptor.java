// Stand-in for the Google Maps Android API's BitmapDescriptor: the image of a marker, from a
// resource or a bitmap (the real class ships with Google Play services, which is not available here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Holds either a drawable resource id or a bitmap; made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    @Override
    public String toString() {
        return bitmap != null ? "BitmapDescriptor{bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "}"
                : "BitmapDescriptor{resource 0x" + Integer.toHexString(resourceId) + "}";
    }
}
