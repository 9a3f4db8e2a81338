/*
 * Static fingerprint helpers: open the system security settings, show FingerprintDialog under the
 * tag "fp_dialog", and check whether fingerprint sign-in can be used.
 */
package mc.bluewave.cmap.tools.fingerprint;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

public class FingerprintUtils {

    public static void openSecuritySettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        context.startActivity(intent);
    }

    public static void showDialog(FragmentManager supportFragmentManager) {
        FingerprintDialog fragment = new FingerprintDialog();
        // Not cancelable, so back presses and outside taps leave it open; its password button is
        // the way out.
        fragment.setCancelable(false);
        fragment.show(supportFragmentManager, "fp_dialog");
    }

    /**
     * Checks whether fingerprint authentication can be used and reports
     * the reason to the callback when it cannot.
     *
     * @return boolean Whether the device has a fingerprint sensor with registered fingerprints
     */
    public static boolean isFingerprintReady(Context context, FingerprintCallback cb) {
        // Below Android M only onNotSupported fires. On M and later, missing hardware is reported
        // before missing enrolment, so at most one callback fires and a true result fires none. A
        // null callback only skips the reporting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManagerCompat fpManager = FingerprintManagerCompat.from(context);

            if (!fpManager.isHardwareDetected()) {
                if (cb != null) {
                    cb.onNoHardware();
                }

                return false;
            }

            if (!fpManager.hasEnrolledFingerprints()) {
                if (cb != null) {
                    cb.onNoFingerprintsRegistered();
                }

                return false;
            }

            return true;

        } else {
            if (cb != null) {
                cb.onNotSupported();
            }

            return false;
        }
    }

    public static boolean isHardwareDetected(Context context) {
        // Unlike isFingerprintReady, this makes no version check.
        return FingerprintManagerCompat.from(context).isHardwareDetected();
    }

}
