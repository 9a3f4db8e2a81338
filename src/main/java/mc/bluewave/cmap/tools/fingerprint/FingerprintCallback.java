package mc.bluewave.cmap.tools.fingerprint;

import android.hardware.fingerprint.FingerprintManager;

/**
 * Callback interface for Fingerprint functions
 */
public interface FingerprintCallback {
    /**
     * Called when an error has been encountered.
     *
     * @param errorCode    An integer identifying the error message.
     * @param errString    An error string that can be shown in UI.
     */
    void onError(int errorCode, String errString);
    /**
     * Called when a fingerprint is recognized.
     *
     * @param cryptoObject CryptoObject
     */
    void onAuthenticationSucceeded(FingerprintManager.CryptoObject cryptoObject);
    /**
     * User hasn't registered any fingerprints to the device
     */
    void onNoFingerprintsRegistered();
    /**
     * No fingerprint hardware detected
     */
    void onNoHardware();
    /**
     * Current device does not support fingerprint scanning
     */
    void onNotSupported();
}
