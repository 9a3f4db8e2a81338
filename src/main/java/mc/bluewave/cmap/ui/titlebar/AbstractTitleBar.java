package mc.bluewave.cmap.ui.titlebar;

import android.app.Activity;

import java.lang.ref.WeakReference;

import mc.bluewave.cmap.activities.CmapApplication;

/**
 * Description : State shared by the title bar helpers: the activity whose title bar was set up
 * last, and the side menu (CmapApplication.actionsContentView) it opens.
 */
public abstract class AbstractTitleBar {

    /** Activity of the last title bar set up, kept weakly so it can be refreshed later. */
    protected static WeakReference<Activity> titleActivity = new WeakReference<Activity>(null);

    /**
     * Slides the side menu closed when it is open, so the page content shows.
     */
    public static void closeActionsContent() {
        if (CmapApplication.actionsContentView != null && CmapApplication.actionsContentView.isActionsShown()) {
            CmapApplication.actionsContentView.showContent();
        }
    }
}
