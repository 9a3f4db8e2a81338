package mc.bluewave.cmap.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.BackgroundLooperThread;
import mc.bluewave.cmap.tools.location.LocationUtils;

/**
 * Static entry point for analytics. Each call first (re)builds the shared tracker on the caller's
 * thread, then posts the send to a background looper thread. Nothing is posted while no tracker
 * exists.
 */
public class AnalyticsTracker {
    private static Tracker tracker;

    // Appends dest to queueTag with a "::" separator; yields "" when queueTag already ends with dest.
    public static String joinTag(String queueTag, String dest) {
        if (!AppUtils.isNullOrEmpty(queueTag)) {
            String tag = "";
            // The check is a plain suffix match, so joinTag("A::BigMap", "Map") also yields "".
            // joinTag("Home", "Map") gives "Home::Map".
            if (!queueTag.endsWith(dest)) {
                StringBuilder builder = new StringBuilder(queueTag);
                if (!queueTag.equals("")) {
                    builder.append("::");
                }
                tag = builder.append(dest).toString();
            }
            return tag;
        }
        // An empty queueTag yields dest itself, or "" when dest is empty too.
        return AppUtils.isNullOrEmpty(dest) ? "" : dest;
    }

    public static void trackHome(Context context, final AppPrefs prefs) {
        // Home is tracked only while isHomeTracked is false. The posted task sets it true, so
        // repeated calls send nothing until the flag is cleared elsewhere.
        if (!CmapApplication.isHomeTracked){
            track(context, prefs, new Runnable() {
                @Override
                public void run() {
                    Tracker t = tracker;
                    if (t != null) {
                        t.trackPage("Home "+prefs.getLanguage().getID());
                        CmapApplication.isHomeTracked = true;
                    }
                }
            });
        }
    }

    private static void track(Context context, AppPrefs prefs, Runnable r) {
        initTracker(context, prefs);
        if (tracker != null) {
            new BackgroundLooperThread(r).postTask();
        }
    }

    public static void trackPage(Context context, AppPrefs prefs, final String title) {
        track(context, prefs, new Runnable() {
            @Override
            public void run() {
                Tracker t = tracker;
                if (t != null) {
                    t.trackPage(title);
                }
            }
        });
    }

    public static void trackGeoAction(Context context, AppPrefs prefs, final String address, final String list) {
        track(context, prefs, new Runnable() {
            @Override
            public void run() {
                Tracker t = tracker;
                if (t != null) {
                    t.trackAction("Geolocation::" + address + "::" + list, "action");
                }
            }
        });
    }

    public static void trackGeoList(Context context, AppPrefs prefs, final ArrayList<String> itemsArray, final String name) {
        // A null or empty list sends nothing.
        if (!AppUtils.isListEmpty((List) itemsArray)) {
            track(context, prefs, new Runnable() {
                @Override
                public void run() {
                    // Builds e.g. "Geolocation::Shops::[a,b]".
                    StringBuilder title = new StringBuilder("Geolocation");
                    title.append("::" + name);
                    title.append("::[");
                    boolean first = true;
                    Iterator it = itemsArray.iterator();
                    while (it.hasNext()) {
                        String tag = (String) it.next();
                        title.append(first ? "" : ",");
                        first = false;
                        title.append(tag);
                    }
                    title.append("]");
                    Tracker t = tracker;
                    if (t != null) {
                        t.trackPage(title.toString());
                    }
                }
            });
        }
    }

    public static void trackGeolocation(Context context, final AppPrefs prefs) {
        track(context, prefs, new Runnable() {
            @Override
            public void run() {
                // Return values are discarded. Both calls run before CmapApplication.geoCommand is
                // read below.
                prefs.getGeoCommand();
                prefs.getCategories();
                StringBuilder title = new StringBuilder("Geolocation");
                title.append("::" + LocationUtils.getDestinationType());
                if (CmapApplication.geoCommand.getSelectedIDs().size() > 0) {
                    title.append("::Id::[");
                    boolean first = true;
                    Iterator it = CmapApplication.geoCommand.getSelectedIDs().iterator();
                    while (it.hasNext()) {
                        String id = (String) it.next();
                        String categoryName = LocationUtils.getCategoryName(id);
                        if (!first) {
                            title.append(",");
                        }
                        // A known category name replaces the raw id. An empty name keeps the id,
                        // e.g. "Geolocation::<type>::Id::[Food,42]".
                        if (!categoryName.equals("")) {
                            id = categoryName;
                        }
                        title.append(id);
                        first = false;
                    }
                    title.append("]");
                }
                Tracker t = tracker;
                if (t != null) {
                    t.trackPage(title.toString());
                }
            }
        });
    }

    public static void trackGeoDestination(Context context, AppPrefs prefs, final String dest) {
        // An empty destination sends nothing.
        if (!AppUtils.isNullOrEmpty(dest)) {
            track(context, prefs, new Runnable() {
                @Override
                public void run() {
                    Tracker t = tracker;
                    if (t != null) {
                        t.trackPage("Geolocation::" + dest);
                    }
                }
            });
        }
    }

    public static void flush(Context context, AppPrefs prefs) {
        track(context, prefs, new Runnable() {
            @Override
            public void run() {
                Tracker t = tracker;
                if (t != null) {
                    t.flush();
                }
            }
        });
    }

    /**
     * A null prefs is replaced by a fresh instance. The tracker is rebuilt when none exists or
     * when trackerNeedsRebuild is set. Disabled analytics always drops it.
     */
    private static void initTracker(Context context, AppPrefs prefs) {
        if (prefs == null) {
            prefs = AppPrefs.create(context);
        }
        prefs.getConfig();
        if (CmapApplication.appConfig.isAnalyticsEnabled()) {
            if (tracker == null || CmapApplication.trackerNeedsRebuild) {
                String provider = CmapApplication.appConfig.getAnalyticsProvider();
                int i = -1;
                // Only the provider "xiti" yields a tracker. Any other value clears it.
                switch (provider.hashCode()) {
                    case 3679526:
                        if (provider.equals("xiti")) {
                            i = 0;
                        }
                        break;
                }
                switch (i) {
                    case 0:
                        tracker = new XitiTracker(context.getApplicationContext(), prefs);
                        break;
                    default:
                        tracker = null;
                        break;
                }
            }
        } else {
            tracker = null;
        }
        // Cleared on every call, so a set trackerNeedsRebuild forces exactly one rebuild.
        CmapApplication.trackerNeedsRebuild = false;
    }
}
