package mc.bluewave.cmap.command;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.tools.AppUtils;

/**
 * Clears cookies and the busy state. Any failure resets app state and is reported with low
 * priority.
 */
public class CloseCommand implements CommandCallback {
    private AppPrefs prefs;

    public CloseCommand(AppPrefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public void onTransfer(CmdTransferObject transfer) {
        try {
            // The unwrapped context is written back so the calls below use it.
            transfer.cxt(AppUtils.getMainEntryContext(transfer.cxt()));
            this.prefs.clearCookies();
            AppUtils.logOut(transfer.cxt(), false);
        } catch (Exception e) {
            AppUtils.showErrorOrNoConn(transfer.cxt(), this.prefs);
            CmapApplication.reportCrash(e, CrashReport.Priority.LOW);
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
