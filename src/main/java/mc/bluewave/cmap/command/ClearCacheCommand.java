/*
 * Clears the app cache for a command, all within onTransfer; onCommand does nothing. It first
 * swaps the transfer object's context for the root context. It then clears cached data and opens
 * the password screen. Any exception shows the error or no-connection message and files a
 * low-priority crash report.
 */
package mc.bluewave.cmap.command;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.tools.AppUtils;

public class ClearCacheCommand implements CommandCallback {

    private AppPrefs callback;

    public ClearCacheCommand(AppPrefs prefs){
        this.callback = prefs;
    }

    @Override
    public void onCommand(Command command) {

    }

    @Override
    public void onTransfer(CmdTransferObject obj) {
        obj.cxt(AppUtils.getRootContext(obj.cxt()));
        try {
            AppUtils.clearCache(obj.cxt(), callback);
            // The password screen opens only after clearing succeeds; an exception from either
            // call goes to the catch.
            AppUtils.openPasswordScreen(obj.cxt(), false, true);
        }catch (Exception ex){

            AppUtils.showErrorOrNoConn(obj.cxt(), callback);
            CmapApplication.reportCrash(ex, CrashReport.Priority.LOW);
        }
    }


    @Override
    public boolean isReady() {
        return true;
    }
}
