package mc.bluewave.cmap.tools.http.pinning;

import android.net.Uri;
import android.util.Base64;

import com.squareup.okhttp.CertificatePinner;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.KeyChainsStore;

/**
 * Certificate pins: reads the certificates the country list gives per host, turns them into
 * OkHttp public-key pins and finds the key chain of a host. Nothing is pinned while the
 * configuration turns CheckCertificatePinning off.
 */
public class CertificatePinLookup {

    /**
     * Reads PEM blocks, or Base64 DER certificates separated by ',' or ';'. Unreadable entries
     * are skipped; the list is empty when none can be read.
     */
    public static ArrayList<X509Certificate> parseCertificates(String text) {
        ArrayList<X509Certificate> certificates = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return certificates;
        }
        List<byte[]> encoded = new ArrayList<>();
        if (text.contains("-----BEGIN")) {
            encoded.add(text.trim().getBytes(Charset.forName("US-ASCII")));
        } else {
            for (String part : text.split("[,;]")) {
                if (!part.trim().isEmpty()) {
                    try {
                        encoded.add(Base64.decode(part.trim(), Base64.DEFAULT));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (byte[] bytes : encoded) {
                try {
                    for (Certificate certificate : factory.generateCertificates(new ByteArrayInputStream(bytes))) {
                        if (certificate instanceof X509Certificate) {
                            certificates.add((X509Certificate) certificate);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return certificates;
    }

    /**
     * The OkHttp pin of the certificate's public key, or "" when it cannot be computed.
     */
    public static String publicKeyOf(X509Certificate certificate) {
        try {
            return CertificatePinner.pin(certificate);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The key chain pinned for the host, or null. Pins apply to the whole host, so the path does
     * not narrow the match.
     */
    public static KeyChainsStore lookup(String host, String path) {
        if (!isPinningEnabled() || host == null || CmapApplication.keyChains == null) {
            return null;
        }
        for (KeyChainsStore keyChain : CmapApplication.keyChains) {
            if (keyChain != null && matches(keyChain.mHostName(), host)) {
                return keyChain;
            }
        }
        return null;
    }

    /**
     * Whether the url's host has pinned certificates, reading the stored key chains first.
     */
    public static boolean isPinnedHost(AppPrefs settings, String url) {
        if (url == null) {
            return false;
        }
        if (settings != null) {
            settings.getKeyChains();
        }
        KeyChainsStore keyChain = lookup(Uri.parse(url).getHost(), Uri.parse(url).getPath());
        return keyChain != null && keyChain.mCertificates() != null && !keyChain.mCertificates().isEmpty();
    }

    private static boolean isPinningEnabled() {
        return CmapApplication.appConfig == null || CmapApplication.appConfig.isCheckCertificatePinning();
    }

    /**
     * Exact host, or "*.domain" for one more label in front of the domain (as OkHttp matches pins).
     */
    private static boolean matches(String pattern, String host) {
        if (pattern == null) {
            return false;
        }
        if (pattern.startsWith("*.")) {
            String domain = pattern.substring(1);
            return host.regionMatches(true, host.length() - domain.length(), domain, 0, domain.length())
                    && host.indexOf('.') == host.length() - domain.length();
        }
        return pattern.equalsIgnoreCase(host);
    }
}
