package mc.bluewave.cmap.command;

import android.app.Activity;

import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.HttpRequestManager;

public class ResetCommand implements CommandCallback {
    private AppPrefs prefs;

    public ResetCommand(AppPrefs prefs) {
        this.prefs = prefs;
    }

    /**
     * Clears what the old profile left, then restarts. Any exception is swallowed, so a failed
     * reset leaves the app running with no report.
     */
    @Override
    public void onTransfer(CmdTransferObject transfer) {
        try {
            transfer.cxt(AppUtils.getMainEntryContext(transfer.cxt()));
            AppUtils.clearCache(transfer.cxt(), this.prefs);
            // The session a sign-in page started in the web view becomes the app's, kept across
            // the restart.
            this.prefs.storeCookies(HttpRequestManager.parseCookies(transfer.cxt(), this.prefs, ""));
            AppUtils.restartApp((Activity) transfer.cxt(), this.prefs);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCommand(Command cmd) {
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
