package mc.bluewave.cmap.tools.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

/**
 * Finds the device's country from its location: the last known fix at once, else the first
 * update between startUpdates and stopUpdates, reverse-geocoded off the main thread. The ISO
 * country code is handed to onCountryCodeFound on the main thread, once.
 */
public class LocationManager implements LocationListener {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private android.location.LocationManager systemManager;
    private volatile boolean found;

    public LocationManager(Context context) {
        this.context = context;
    }

    /**
     * Looks up the country of the last known location, if there is one.
     */
    @SuppressLint("MissingPermission")
    public LocationManager init() {
        systemManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (systemManager != null) {
            try {
                Location last = systemManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
                if (last == null) {
                    last = systemManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
                }
                if (last != null) {
                    onLocationChanged(last);
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        return this;
    }

    /**
     * Listens to the network provider until a country is found.
     */
    @SuppressLint("MissingPermission")
    public void startUpdates() {
        if (systemManager == null || found) {
            return;
        }
        try {
            if (systemManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
                systemManager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, 0L, 0f, this);
            }
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
    }

    public void stopUpdates() {
        if (systemManager != null) {
            systemManager.removeUpdates(this);
        }
    }

    /**
     * Called with the ISO 3166 alpha-2 code of the country the device is in.
     */
    public void onCountryCodeFound(String countryCode) {
    }

    @Override
    public void onLocationChanged(final Location location) {
        if (found) {
            return;
        }
        found = true;
        stopUpdates();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> addresses = new Geocoder(context, Locale.getDefault())
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        final String countryCode = addresses.get(0).getCountryCode();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onCountryCodeFound(countryCode);
                            }
                        });
                        return;
                    }
                } catch (Exception ignored) {
                }
                found = false;
            }
        }, "CountryLookup").start();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
