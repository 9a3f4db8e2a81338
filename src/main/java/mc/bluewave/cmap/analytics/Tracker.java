package mc.bluewave.cmap.analytics;

/**
 * Analytics backend used by AnalyticsTracker for page views, named actions and flushing queued
 * hits.
 */
public interface Tracker {
    void flush();

    void trackAction(String title, String action);

    void trackPage(String title);
}
