/*
 * Fills a Hashtable with crash report fields: priority level, domain, navigation trail, operating
 * system name and release. The values come from static fields of CmapApplication and from
 * Build.VERSION. The priority starts at IMMEDIATE and can be changed through priority() before
 * build() is called.
 */
package mc.bluewave.cmap.models;

import android.os.Build;

import java.util.Hashtable;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.tools.AppUtils;

public class CrashReport {

    private Hashtable<String, String> keystore;

    private static final String DOMAIN = "DOMAIN",
            NAVIGATION = "ROOT_DOCUMENT_NAVIGATION",
            PRIORITY = "PRIORITY_LEVEL",
            SYSTEM = "OPERATING_SYSTEM",
            VERSION = "SYSTEM_VERSION";
    /**
     * Maps LOW, NORMAL, HIGH, IMMEDIATE to 1, 2, 3, 4. LOW just keeps the starting value 1.
     */
    private int Level(Priority p) {
        int l = 1;
        switch (p) {
            case LOW:
                break;
            case NORMAL:
                l = 2;
                break;
            case HIGH:
                l = 3;
                break;
            case IMMEDIATE:
                l = 4;
                break;
        }
        return l;
    }

    public enum Priority {
        LOW, NORMAL, HIGH, IMMEDIATE
    }

    private Priority level;

    /**
     * The given table is kept and written into by build, so the caller's own map receives the
     * fields. A null table is replaced with a new one in build.
     */
    public CrashReport(Hashtable hashMap) {
        this.keystore = hashMap;
        level = Priority.IMMEDIATE;
    }

    public Hashtable build() {

        // Minimum requirements
        if (keystore == null)
            keystore = new Hashtable<>();
        // A level set to null through priority(null) is reported as NORMAL, which is stored as the
        // string "2".
        keystore.put(PRIORITY, Level(level == null ? Priority.NORMAL : level) + "");
        keystore.put(DOMAIN, AppUtils.isNullOrEmpty(CmapApplication.baseUrl) ? "" : CmapApplication.baseUrl);
        // With an empty lastTitle the value is "HOME". Otherwise it is lastTitle, followed by "::"
        // and currentRequestUrl when that is set, e.g. "Menu::page1".
        keystore.put(NAVIGATION, AppUtils.isNullOrEmpty(CmapApplication.lastTitle) ? "HOME" : CmapApplication.lastTitle
                + (AppUtils.isNullOrEmpty(CmapApplication.currentRequestUrl) ? "" : "::" + CmapApplication.currentRequestUrl));
        // last token
        CmapApplication.currentRequestUrl = null;

        keystore.put(SYSTEM, "Android");
        keystore.put(VERSION, Build.VERSION.RELEASE);

        return keystore;
    }

    public void priority(Priority level) {

        this.level = level;

    }
}
