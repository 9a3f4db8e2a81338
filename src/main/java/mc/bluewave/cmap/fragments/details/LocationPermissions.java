package mc.bluewave.cmap.fragments.details;

import android.content.Context;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Location permission flow for MapDispatchFragment. Fine and coarse location are requested
 * together under request code 0.
 */
final class LocationPermissions {
    private static final String[] PERMISSIONS = new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Three paths: already granted goes to checkLocation, rationale allowed goes to the app
     * dialog, anything else asks the system directly.
     */
    static void checkLocationPermission(MapDispatchFragment fragment) {
        // Check if the Location permission has been granted
        if (PermissionUtils.hasSelfPermissions((Context) fragment.getActivity(), PERMISSIONS)) {
            // Permission is already available, start the location check.
            fragment.checkLocation();
        } else {
            // Permission is missing and must be requested.
            if (PermissionUtils.shouldShowRequestPermissionRationale(fragment, PERMISSIONS)) {
                // Display a dialog with rationale.
                fragment.requestGpsPermission(new WeakPermissionCallback(fragment));
            } else {
                // Location permission has not been granted yet, request it directly.
                fragment.requestPermissions(PERMISSIONS, 0);
            }
        }
    }

    static void onPermissionResult(MapDispatchFragment fragment, int requestCode, int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode == 0) {
            // Request for Location permission.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                // Permission has been granted. Start the location check.
                fragment.checkLocation();
            } else if (PermissionUtils.shouldShowRequestPermissionRationale(fragment, PERMISSIONS) == false) {
                // if User presses never ask
                fragment.onGpsPermissionNeverAskAgain();
            } else {
                // if User presses deny then show warning
                fragment.onGpsPermissionDenied();
            }
        }
    }

    /**
     * Both actions do nothing if the fragment has already been collected.
     */
    private static final class WeakPermissionCallback implements PermissionRequest {
        private final WeakReference<MapDispatchFragment> fragmentRef;

        private WeakPermissionCallback(MapDispatchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void proceed() {
            final MapDispatchFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // if User presses ok of the dialog box
            fragment.requestPermissions(PERMISSIONS, 0);// Location permission not granted yet ask for that
        }

        @Override
        public void cancel() {
            final MapDispatchFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // if User presses deny then show warning
            fragment.onGpsPermissionDenied();
        }
    }
}
