/*
 * Opens the update profile page from onTransfer with the root context, passing true as the last
 * flag. Any exception shows the error or no-connection message and files a low-priority crash
 * report. onCommand does nothing, and isReady always returns true.
 */
package mc.bluewave.cmap.command;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.tools.AppUtils;

public class ShowPageCommand implements CommandCallback {

    private AppPrefs callback;

    public ShowPageCommand(AppPrefs prefs){
        this.callback = prefs;
    }

    @Override
    public void onCommand(Command command) {

    }


    @Override
    public void onTransfer(CmdTransferObject obj) {

        obj.cxt(AppUtils.getRootContext(obj.cxt()));
        try {
            AppUtils.openUpdateProfilePage(obj.cxt(), callback, true);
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
