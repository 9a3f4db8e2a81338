/*
 * Keeps a random AES key in a file under the app's files directory, wrapped by RsaKeyWrapper's RSA
 * pair under the fixed alias KeyGenerator, and returns it Base64-encoded. The constructor calls
 * getEncodedKey once so that the key pair and key file exist, or it fails. create is the only way
 * to build one.
 */
package mc.bluewave.cmap.tools.securestore;

import android.app.Application;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import mc.bluewave.cmap.tools.cryptokeys.CryptoUtils;
import mc.bluewave.cmap.tools.cryptokeys.RsaKeyWrapper;

public class WrappedKeyStore {

    private Application application;
    private File keyFile;

    private WrappedKeyStore(Application application, String fileName) {


        this.application = application;
        // fileName names a file inside getFilesDir(), not a path.
        this.keyFile = new File(application.getFilesDir(), fileName);

        try {
            getEncodedKey();
        } catch (Exception e) {
            // Checked crypto and I/O exceptions are rethrown unchecked, so create declares none.
            throw new IllegalStateException(e);
        }
    }

    public static WrappedKeyStore create(Application application, String fileName) {
        return new WrappedKeyStore(application, fileName);
    }

    public String getEncodedKey() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, IllegalBlockSizeException {

        // A wrapper is built on every call; the first one on a device also creates the RSA pair.
        RsaKeyWrapper keyWrapper = new RsaKeyWrapper(application, "KeyGenerator");

        // First call per file: 32 random bytes become an AES-256 key, which is wrapped and
        // written. Later calls skip this and reuse the stored key.
        if (!keyFile.exists()) {
            byte[] sekret = new byte[32];
            new java.security.SecureRandom().nextBytes(sekret);

            SecretKey secretKey = new SecretKeySpec(sekret, "AES");
            byte[] wrappedKey = keyWrapper.wrapKey(secretKey);
            CryptoUtils.writeBytes(keyFile, wrappedKey);
        }

        // The key is read back and unwrapped even right after the write, so both paths return the
        // key as stored.
        SecretKey secretKey = keyWrapper.unwrapKey(CryptoUtils.readBytes(keyFile));
        // 32 key bytes give 44 Base64 characters; the DEFAULT flags also append a newline, unlike
        // the NO_WRAP encoding used in CryptoUtils.
        return Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT);
    }
}
