/*
 * Location-permission UI built around a PermissionRequest: a rationale prompt whose Allow and Deny
 * answers go to the request, plus toasts for the denied, never-ask-again and granted outcomes.
 * Each helper does nothing while the activity is finishing.
 */
package mc.bluewave.cmap.tools.permission;

import android.Manifest;
import android.app.Activity;
import permissions.dispatcher.PermissionRequest;

import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.dialogs.PromptDialog;

public class GpsPermission {
    /**
     * Covers both fine and coarse location.
     */
    public static final String[] gpsPermissions = new String[]{
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public static void showGpsDeniedMessage(Activity activity, AppPrefs settings) {
        if (!activity.isFinishing()) {
            AppUtils.showMessageToast(activity, AppUtils.getLocalizedString(activity, settings, "L_GpsPermissionDeniedMsg_Text"));
        }
    }

    public static void requestGpsPermission(Activity activity, AppPrefs settings, final PermissionRequest callback, final Runnable onGranted) {
        if (!activity.isFinishing()) {
            PromptDialog dialog = new PromptDialog(
                    activity,
                    settings,
                    AppUtils.getLocalizedString(activity, settings, "L_GpsTitle_Text"),
                    AppUtils.getLocalizedString(activity, settings, "L_GpsPermissionRationaleMsgD_Text"),
                    AppUtils.getLocalizedString(activity, settings, "L_Deny_Text"),
                    "",
                    AppUtils.getLocalizedString(activity, settings, "L_Allow_Text")) {

                @Override
                public void confirm() {
                    // The base confirm handling runs first. An IllegalStateException from proceed
                    // is caught and ignored, so the dialog still closes normally.
                    super.confirm();

                    try {
                        callback.proceed();
                    } catch (IllegalStateException ex) {}
                }

                @Override
                public void cancel() {
                    // Deny cancels the request and then, when one was given, runs onGranted; an
                    // IllegalStateException from either call is ignored.
                    super.cancel();

                    try {
                        callback.cancel();

                        if (onGranted != null) {
                            onGranted.run();
                        }
                    } catch (IllegalStateException ex) {}
                }
            };

            dialog.show();
        }
    }

    public static void showGpsNeverAskAgainMessage(Activity activity, AppPrefs settings) {
        if (!activity.isFinishing()) {
            AppUtils.showMessageToast(activity, AppUtils.getLocalizedString(activity, settings, "L_GpsPermissionNeverAskAgainMsg_Text"));
        }
    }

    public static void showGpsGrantedMessage(Activity activity, AppPrefs settings) {
        if (!activity.isFinishing()) {
            AppUtils.showMessageToast(activity, AppUtils.getLocalizedString(activity, settings, "L_GpsPermissionGrantedMsg_Text"));
        }
    }
}
