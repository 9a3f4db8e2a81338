/*
 * Holds an RSA key pair from the Android key store under a given alias, creating it on first use.
 * It wraps AES keys with the public half and unwraps them with the private half. The constructor
 * loads the store, generates the pair when the alias is absent, then reads both halves: by entry
 * below API 28, and by separate key and certificate lookups from 28 on. One RSA/ECB/PKCS1Padding
 * cipher is built with the object and re-initialised on every wrap or unwrap call.
 */
package mc.bluewave.cmap.tools.cryptokeys;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

/**
 * Wraps and unwraps {@link SecretKey keys} using an RSA key pair stored in the {@code AndroidKeyStore}.
 */
public class RsaKeyWrapper {
    /**
     * Both halves stay null when the store returns no private key on API 28 and above.
     */
    private final KeyPair keyPair;
    /**
     * Field initialisers run before the constructor body, so a missing provider fails construction
     * with a RuntimeException before the key store is opened.
     */
    private final Cipher cipher = createCipher();

    public RsaKeyWrapper(Context context, String alias) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        PublicKey publicKey = null;
        PrivateKey privateKey = null;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android key store has to be loaded, with no stream, before any lookup.
        keyStore.load(null);

        // The generated pair persists under the alias, so later instances reuse the same keys and
        // can unwrap what earlier ones wrapped.
        if (!keyStore.containsAlias(alias))
            createKeyPair(context, alias);

        // Below API 28 both keys come from the private-key entry; from 28 on the certificate is
        // read only when a private key was found.
        if (Build.VERSION.SDK_INT<28) {
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(alias, null);
            publicKey = entry.getCertificate().getPublicKey();
            privateKey = entry.getPrivateKey();
        } else {
            privateKey= (PrivateKey) keyStore.getKey(alias, null);
            if (privateKey!=null) {
                publicKey= keyStore.getCertificate(alias).getPublicKey();
            }
        }

        keyPair=new KeyPair(publicKey, privateKey);
    }

    /**
     * The certificate runs from now for 100 years, with subject CN= plus the alias and serial 1.
     * The generated pair is discarded here because the key store keeps it under the alias.
     */
    private static void createKeyPair(Context context, String alias) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {

        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        end.add(Calendar.YEAR, 100);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime()).setEndDate(end.getTime())
                .build();

        String KEYSTORE_TYPE = "AndroidKeyStore";

        final KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", KEYSTORE_TYPE);
        kpGenerator.initialize(spec);
        kpGenerator.generateKeyPair();
    }

    private Cipher createCipher() {
        try {
            // The provider depends on API level: AndroidOpenSSL below 23 (M),
            // AndroidKeyStoreBCWorkaround from 23 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            } else {
                return Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidKeyStoreBCWorkaround");
            }
        } catch (Exception e) {
            throw new RuntimeException("getCipher: Failed to get an instance of Cipher", e);
        }
    }

    /**
     * Decrypts one RSA block with the private key and rebuilds it as an AES SecretKey; bytes
     * wrapped under a different key pair fail here.
     */
    public SecretKey unwrapKey(byte[] wrappedKey) throws InvalidKeyException, NoSuchAlgorithmException {
        cipher.init(Cipher.UNWRAP_MODE, keyPair.getPrivate());
        return (SecretKey) cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
    }

    /**
     * Encrypts the key's encoded bytes with the public key; the output is one RSA block whose
     * length is set by the modulus, not by the key size.
     */
    public byte[] wrapKey(SecretKey key) throws InvalidKeyException, IllegalBlockSizeException {
        cipher.init(Cipher.WRAP_MODE, keyPair.getPublic());
        return cipher.wrap(key);
    }
}
