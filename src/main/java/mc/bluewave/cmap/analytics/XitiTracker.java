package mc.bluewave.cmap.analytics;

import android.content.Context;
import android.util.Log;

import com.jalravia.Dispatcher;
import com.jalravia.RequestParams;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;

/**
 * Dispatcher-backed tracker. Hits are kept offline and sent in batches.
 */
public class XitiTracker implements Tracker {
    private static final String LOG_TAG = "[XitiTagger]";
    private Dispatcher tagger = null;
    private String siteId = "";
    private String subDomain = "";
    private String subSiteId = "";

    /**
     * Any failure here is only logged and leaves tagger null.
     */
    public XitiTracker(Context context, AppPrefs prefs) {
        try {
            prefs.getBaseUrl();
            prefs.getConfig();
            this.subDomain = CmapApplication.appConfig.getAnalyticsSubDomain();
            this.siteId = CmapApplication.appConfig.getAnalyticsClientKey();
            this.subSiteId = CmapApplication.appConfig.getAnalyticsSubSiteId();
            AppUtils.logDebug(LOG_TAG, "mSubDomain " + this.subDomain);
            AppUtils.logDebug(LOG_TAG, "mSiteId " + this.siteId);
            AppUtils.logDebug(LOG_TAG, "mSubSiteId " + this.subSiteId);
            this.tagger = Dispatcher.create(context, this.subDomain, this.siteId, this.subSiteId);
            // Secure mode follows whether baseUrl starts with "https".
            this.tagger.setSecure(CmapApplication.baseUrl.startsWith("https"));
            this.tagger.setOfflineMode(Dispatcher.OfflineMode.OfflineModeRequired);
            // Hits queued by earlier runs are dispatched as soon as the tracker is built.
            this.tagger.dispatchOffline(this.tagger.getOfflineCount());
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Initalize Error", ex);
        }
    }

    @Override
    public void flush() {
        if (this.tagger == null) {
            return;
        }
        int offlineCount = this.tagger.getOfflineCount();
        AppUtils.logDebug(LOG_TAG, String.format("Xiti Offline: %s", new Object[]{Integer.valueOf(offlineCount)}));
        // Nothing is dispatched when the offline queue is empty.
        if (offlineCount > 0) {
            Dispatcher.prepare();
            this.tagger.dispatchOffline(offlineCount);
        }
    }

    @Override
    public void trackPage(String title) {
        sendTag(title, "page", this.subSiteId);
    }

    @Override
    public void trackAction(String title, String action) {
        sendTag(title, action, this.subSiteId);
    }

    /**
     * An empty title sends nothing. "page" sends a page view. Any other action must name a
     * RequestParams.EventType constant, or nothing is sent.
     */
    public void sendTag(String title, String action, String subSite) {
        if (!AppUtils.isNullOrEmpty(title)) {
            RequestParams params = new RequestParams();
            if (action.equals("page")) {
                params.putPage(title);
                params.dispatch();
            } else {
                try {
                    params.putSession(subSite, title, RequestParams.EventType.valueOf(action));
                    params.dispatch();
                } catch (IllegalArgumentException e) {
                    // unknown event types are not sent
                }
            }
            // Updated even when an unknown event type sent nothing.
            CmapApplication.lastTitle = title;
            AppUtils.logInfo(LOG_TAG, String.format("tag sent --> %s", new Object[]{title}));
        }
    }
}
