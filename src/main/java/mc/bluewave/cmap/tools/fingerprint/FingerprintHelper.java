package mc.bluewave.cmap.tools.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Listens for a fingerprint with a cipher on a key of the Android key store that only a
 * recognized fingerprint unlocks, and reports to the callback: 566 cannot initialize,
 * 456 not recognized, 843 a message from the sensor.
 */
public class FingerprintHelper extends FingerprintManagerCompat.AuthenticationCallback {

    private static final int ERROR_CANNOT_INITIALIZE = 566;
    private static final int ERROR_CANNOT_RECOGNIZE = 456;
    private static final int ERROR_MESSAGE = 843;
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_NAME = "fingerprint_key";

    private final Context context;
    private final FingerprintCallback callback;
    private CancellationSignal cancellationSignal;
    private boolean selfCancelled;

    private FingerprintHelper(Context context, FingerprintCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static FingerprintHelper create(Context context, FingerprintCallback callback) {
        return new FingerprintHelper(context, callback);
    }

    /**
     * Starts listening when the device is ready (the callback is told why when it is not).
     */
    public void startListening() {
        if (!FingerprintUtils.isFingerprintReady(context, callback)) {
            return;
        }
        FingerprintManagerCompat.CryptoObject cryptoObject = createCryptoObject();
        if (cryptoObject == null) {
            callback.onError(ERROR_CANNOT_INITIALIZE, null);
            return;
        }
        selfCancelled = false;
        cancellationSignal = new CancellationSignal();
        FingerprintManagerCompat.from(context).authenticate(cryptoObject, 0, cancellationSignal, this, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!selfCancelled) {
            callback.onError(ERROR_MESSAGE, String.valueOf(errString));
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        callback.onError(ERROR_MESSAGE, String.valueOf(helpString));
    }

    @Override
    public void onAuthenticationFailed() {
        callback.onError(ERROR_CANNOT_RECOGNIZE, null);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        Cipher cipher = result.getCryptoObject() != null ? result.getCryptoObject().getCipher() : null;
        callback.onAuthenticationSucceeded(cipher != null ? new FingerprintManager.CryptoObject(cipher) : null);
    }

    /**
     * Null when the key or cipher cannot be made. A key invalidated by a change of the enrolled
     * fingerprints is deleted, so the next attempt (after a password login) makes a new one.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private FingerprintManagerCompat.CryptoObject createCryptoObject() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            if (!keyStore.containsAlias(KEY_NAME)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
                generator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setUserAuthenticationRequired(true)
                        .build());
                generator.generateKey();
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            try {
                cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(KEY_NAME, null));
            } catch (KeyPermanentlyInvalidatedException e) {
                keyStore.deleteEntry(KEY_NAME);
                return null;
            }
            return new FingerprintManagerCompat.CryptoObject(cipher);
        } catch (Exception e) {
            return null;
        }
    }
}
