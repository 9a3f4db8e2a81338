/*
 * Declares a crash-report hook taking a throwable and a priority, and an application-created hook.
 */
package mc.bluewave.cmap.e;

import android.app.Application;

import mc.bluewave.cmap.models.CrashReport;

public interface ErrorCallback {
    void reportCrash(Throwable ex, CrashReport.Priority location);
    void onApplicationCreated(Application application);
}
