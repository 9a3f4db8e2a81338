/*
 * Pairs a host name with the X509 certificates pinned for it. It can list those certificates'
 * public keys through CertificatePinLookup. Certificates arrive either parsed from a string or as
 * a ready list, and addCertificates merges more in. Two stores are equal when their host names are
 * equal; certificates play no part in that.
 */
package mc.bluewave.cmap.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.http.pinning.CertificatePinLookup;

public class KeyChainsStore {

    /**
     * Simple Model, use Gson library to map json to java object
     */

    @SerializedName("host")
    private final String mHostName;
    /**
     * Set once per store in the constructor. equals relies only on this field.
     */
    @SerializedName("certificates")
    private ArrayList<X509Certificate> mCertificates;

    public KeyChainsStore(String mHostName, String mCertificates) {

        this.mHostName = mHostName;
        this.mCertificates = CertificatePinLookup.parseCertificates(mCertificates);
    }

    public KeyChainsStore(String mHostName, ArrayList<X509Certificate> mCertificates){
        this.mHostName = mHostName;
        this.mCertificates = mCertificates;
    }


    /**
     * Creates the list if needed, then merges each new certificate. One equal to a stored
     * certificate replaces it in the same position; others are appended. No equal pair is added
     * twice and the existing order is kept. new_certificates itself must be non-null.
     */
    public void addCertificates(ArrayList<X509Certificate> new_certificates) {
        if (mCertificates == null) mCertificates = new ArrayList<>();

        for (X509Certificate x509Certificate : new_certificates) {

            if (mCertificates.contains(x509Certificate)) {
                mCertificates.set(mCertificates.indexOf(x509Certificate), x509Certificate);

            }else
                mCertificates.add(x509Certificate);

        }


    }


    /**
     * Returns false when this host is null, or when obj is null or not a KeyChainsStore. Otherwise
     * it compares the two host strings exactly, so "a.com" and "A.com" differ.
     */
    @Override
    public boolean equals(Object obj) {
        /*Compare only host names*/
        return mHostName == null || obj == null || !(obj instanceof KeyChainsStore) ?
                false : mHostName.equals(((KeyChainsStore) obj).mHostName());
    }

    public ArrayList<X509Certificate> mCertificates() {
        return mCertificates;
    }

    public String mHostName() {
        return mHostName;
    }

    /**
     * Returns null when the list is null or empty. Otherwise it collects the key
     * CertificatePinLookup gives for each certificate, skipping empty results, so the list can be
     * shorter than mCertificates.
     */
    public ArrayList<String> mPublicKeys() {

        if (AppUtils.isListEmpty(mCertificates))
            return null;

        ArrayList<String> keys = new ArrayList<>();

        for (X509Certificate mCertificate : mCertificates) {

            String key = CertificatePinLookup.publicKeyOf(mCertificate);
            if (!TextUtils.isEmpty(key))
                keys.add(key);
        }

        return keys;
    }
}
