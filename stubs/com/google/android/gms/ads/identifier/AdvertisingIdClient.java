// Stand-in for Google Play services' AdvertisingIdClient. There is no advertising id service here,
// so it fails the way the real client fails when the Play services app offers no id provider to
// bind to: with an IOException.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

/**
 * CryptoUtils.createPbeCipher catches the exception and returns null, so CryptoUtils.getSecret
 * falls back to the device id. That secret is the same on every start, so preferences encrypted
 * with it stay readable; a made-up advertising id would key them on a value no device gives.
 */
public final class AdvertisingIdClient {

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("No advertising id provider on this device");
    }

    /** The advertising id. */
    public static final class Info {

        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
