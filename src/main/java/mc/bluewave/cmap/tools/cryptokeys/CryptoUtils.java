/*
 * Supplies a per-process string secret and the file helpers behind it. getSecret first asks
 * WrappedKeyStore for its wrapped AES key. Failing that, it passes the package name through
 * encryptSecret with a cipher from createPbeCipher, or uses the Android ID when no cipher can be
 * built, and as a last step a fixed literal. The result is cached in a static field under a lock,
 * so later calls return the same value for the life of the process. writeBytes and readBytes move
 * whole files as byte arrays for the key store.
 */
package mc.bluewave.cmap.tools.cryptokeys;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.securestore.WrappedKeyStore;

public class CryptoUtils {

    /**
     * Cached result of getSecret; written and read only while holding lock.
     */
    private static String secret;
    private static final Object lock = new Object();

    public static String getSecret(Context context) {
        // The lock covers both the emptiness check and the fill, so concurrent first callers build
        // the secret only once.
        synchronized (lock) {
            if (AppUtils.isNullOrEmpty(secret)) {
                // Get secret from secure store
                try {
                    String fileName = context.getPackageName();
                    // Any failure here, including the IllegalStateException thrown while
                    // WrappedKeyStore is built, ends in the empty catch and leaves secret unset
                    // for the fallbacks below.
                    String sekret = WrappedKeyStore.create(CmapApplication.instance,fileName).getEncodedKey();

                    CryptoUtils.secret = sekret;
                } catch (Exception e) {
                }

                // The following is when there is a failure getting the secret from the secure store
                if (AppUtils.isNullOrEmpty(secret)) {
                    Cipher cipher=createPbeCipher(context.getApplicationContext(), Cipher.ENCRYPT_MODE);
                    if (cipher!=null) {
                        // The package name is only the plaintext; if encryption throws,
                        // encryptSecret hands back the package name itself.
                        secret = encryptSecret(context.getPackageName(), cipher);
                    } else {
                        secret = AppUtils.getAndroidId(context);
                    }
                }

                // Final fallback, so this method never returns null or an empty string.
                if (AppUtils.isNullOrEmpty(secret)) {  //Ensure a secret is there
                    secret="_sekret";
                }
            }

            return secret;
        }
    }

    /**
     * Returns the Base64 of the ciphertext without line breaks; with a null cipher, empty text or
     * any exception the input comes back unchanged, so the output alone does not show whether it
     * was encrypted.
     */
    public static String encryptSecret(String clearTextSecret, Cipher cipher) {
        try {
            if (cipher==null || AppUtils.isNullOrEmpty(clearTextSecret)) {
                return clearTextSecret;
            }
            byte[] encryptedSecretBytes = cipher.doFinal(clearTextSecret.getBytes(StandardCharsets.UTF_8));
            byte[] encryptedSecretB64 = Base64.encode(encryptedSecretBytes, Base64.NO_WRAP);
            return new String(encryptedSecretB64, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return clearTextSecret;
        }
    }

    /**
     * The password is the advertising ID, the salt is the Android ID's UTF-8 bytes and the
     * iteration count is 20; algorithm names come from CmapApplication. Any exception, such as
     * from the advertising-ID lookup, yields null instead of a cipher.
     */
    public static Cipher createPbeCipher(Context context, int encryptMode) {
        try {
            String gAdvertId = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId();

            Cipher cipher = Cipher.getInstance(CmapApplication.cipherTransformation);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(CmapApplication.keyFactoryAlgorithm);
            PBEKeySpec keySpec = new PBEKeySpec(gAdvertId.toCharArray());
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(AppUtils.getAndroidId(context).getBytes(StandardCharsets.UTF_8), 20);

            cipher.init(encryptMode, secretKey, pbeParamSpec);

            return cipher;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates or truncates the file and writes every byte; the stream is closed in finally even
     * when write throws.
     */
    public static void writeBytes(File file, byte[] bytes) throws IOException {
        OutputStream os = new FileOutputStream(file);
        try {
            os.write(bytes);
        } finally {
            os.close();
        }
    }

    /**
     * Reads until read returns -1 in 1024-byte chunks, so a 2500-byte file takes reads of 1024,
     * 1024 and 452, and an empty file gives a zero-length array.
     */
    public static byte[] readBytes(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int read; (read = is.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        } finally {
            is.close();
        }
    }

}
