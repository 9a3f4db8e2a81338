/*
 * Phone-state permission helpers: a rationale prompt that forwards Allow to proceed and Deny to
 * cancel on a PermissionRequest, toasts for the denied, never-ask-again and granted outcomes, and
 * a check of whether the permission is held. Each UI helper does nothing while the activity is
 * finishing.
 */
package mc.bluewave.cmap.tools.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import permissions.dispatcher.PermissionRequest;

import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.dialogs.PromptDialog;

public class TelephonePermission {
    /**
     * Only READ_PHONE_STATE is requested.
     */
    public static final String[] phonePermissions = new String[]{
            Manifest.permission.READ_PHONE_STATE
    };

    public static void showPhoneDeniedMessage(Activity activity, AppPrefs settings) {
        if (!activity.isFinishing()) {
            AppUtils.showMessageToast(activity, AppUtils.getLocalizedString(activity, settings, "L_TelephonePermissionDeniedMsg_Text"));
        }
    }

    public static void requestPhonePermission(Activity activity, AppPrefs settings, final PermissionRequest callback) {

        if (!activity.isFinishing()) {
            // Built only for an activity that is not finishing; unlike the buttons' handlers, no
            // extra action follows a denial.
            PromptDialog dialog = new PromptDialog(
                    activity,
                    settings,
                    AppUtils.getLocalizedString(activity, settings, "L_TelephonePermissionDialogTitle_Text"),
                    AppUtils.getLocalizedString(activity, settings, "L_TelephonePermissionRationaleMsgD_Text"),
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
                    // The base cancel handling runs first, then the request is cancelled; an
                    // IllegalStateException from it is ignored.
                    super.cancel();

                    try {
                        callback.cancel();
                    } catch (IllegalStateException ex) {}
                }
            };

            dialog.show();
        }
    }

    public static boolean hasPhonePermission(Context context) {
        // Runtime permissions exist from Android M on, so only there is the grant state queried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readPhoneState = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);

            return readPhoneState == PackageManager.PERMISSION_GRANTED;
        }

        // Before M, permissions are granted at install, so true is returned without a check.
        return true;
    }

    public static void showPhoneNeverAskAgainMessage(Activity activity, AppPrefs settings) {
        if (!activity.isFinishing()) {
            AppUtils.showMessageToast(activity, AppUtils.getLocalizedString(activity, settings, "L_TelephonePermissionNeverAskAgainMsg_Text"));
        }
    }

    public static void showPhoneGrantedMessage(Activity activity, AppPrefs settings) {
        if (!activity.isFinishing()) {
            AppUtils.showMessageToast(activity, AppUtils.getLocalizedString(activity, settings, "L_TelephonePermissionGrantedMsg_Text"));
        }
    }
}
