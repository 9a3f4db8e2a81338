// Stand-in for the Google Maps Android API's BitmapDescriptorFactory: makes marker images (the real
// class ships with Google Play services, which is not available here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    /**
     * A null bitmap is no image: it throws, as the caller expects when a custom icon cannot be
     * loaded (it then falls back to the default pin).
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null)
            throw new NullPointerException("image is null");
        return new BitmapDescriptor(0, image);
    }
}
