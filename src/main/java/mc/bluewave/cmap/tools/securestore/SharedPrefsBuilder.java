/*
 * Fluent builder that opens a private platform SharedPreferences file and, unless both encryption
 * flags are off, returns it wrapped in SecurePreferences with the recorded secret. Setters only
 * store values and return the builder, and application must be set before build is called.
 */
package mc.bluewave.cmap.tools.securestore;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class SharedPrefsBuilder {
    private String secret;
    private Application application;
    private boolean forceEncryption;
    /**
     * Defaults are the file name shared_pref with encryption on, so a builder given only an
     * application yields a SecurePreferences.
     */
    private String prefsName = "shared_pref";
    private boolean encryptionEnabled = true;

    public SharedPreferences build() {
        SharedPreferences sharedPrefs = application.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // forceEncryption only forces the wrapper; SecurePreferences still receives
        // encryptionEnabled, so force on with encryption off gives a wrapper built with false.
        if (forceEncryption || encryptionEnabled) {
            final SecurePreferences prefs = new SecurePreferences(application, sharedPrefs, encryptionEnabled);
            // A null or empty secret is skipped and only logged, so no secret is set on the
            // wrapper here.
            if (!TextUtils.isEmpty(secret)) {
                prefs.setSecret(secret);
            } else {
                Log.d("SharedPrefsBuilder", "secret is empty");
            }
            return prefs;
        } else {
            return sharedPrefs;
        }
    }

    public SharedPrefsBuilder setApplication(Application application) {
        this.application = application;
        return this;
    }

    public SharedPrefsBuilder setSecret(String secret) {
        this.secret = secret;
        return this;
    }

    public SharedPrefsBuilder setForceEncryption(boolean force) {
        forceEncryption = force;
        return this;
    }

    public SharedPrefsBuilder setPrefsName(String name) {
        prefsName = name;
        return this;
    }

    public SharedPrefsBuilder setEncryptionEnabled(boolean enabled) {
        encryptionEnabled = enabled;
        return this;
    }
}
