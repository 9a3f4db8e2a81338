/*
 * Handles a refresh by swapping the transfer object's context for the root context and simulating
 * a back press; onCommand does nothing.
 */
package mc.bluewave.cmap.command;

import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.tools.AppUtils;

public class RefreshCommand implements CommandCallback {

    private AppPrefs callback;

    public RefreshCommand(AppPrefs prefs){
        this.callback = prefs;
    }

    @Override
    public void onCommand(Command command) {

    }

    @Override
    public void onTransfer(CmdTransferObject obj) {

        obj.cxt(AppUtils.getRootContext(obj.cxt()));
        AppUtils.simulateBackPress(obj.cxt(), callback);
    }


    @Override
    public boolean isReady() {
        // Unlike the other commands here, this one reports that it is not ready.
        return false;
    }
}
