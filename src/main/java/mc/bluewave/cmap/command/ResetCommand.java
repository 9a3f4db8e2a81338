package mc.bluewave.cmap.command;

import android.app.Activity;

import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.tools.AppUtils;

public class ResetCommand implements CommandCallback {
    private AppPrefs prefs;

    public ResetCommand(AppPrefs prefs) {
        this.prefs = prefs;
    }

    /**
     * Clears app data, then restarts. Any exception is swallowed, so a failed reset leaves the app
     * running with no report.
     */
    @Override
    public void onTransfer(CmdTransferObject transfer) {
        try {
            transfer.cxt(AppUtils.getMainEntryContext(transfer.cxt()));
            AppUtils.resetAppData(transfer.cxt(), this.prefs, new CatalogStore(transfer.cxt()));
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
