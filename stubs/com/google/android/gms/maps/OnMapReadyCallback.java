// Stand-in for the Google Maps Android API's OnMapReadyCallback (the real interface ships with
// Google Play services, which is not available here).
package com.google.android.gms.maps;

/** Receives the map from SupportMapFragment.getMapAsync once the map view exists. */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
