/*
 * Declares a receiver for Command objects and CmdTransferObject transfers, plus a readiness check.
 */
package mc.bluewave.cmap.e;

import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;

public interface CommandCallback {

    void onCommand(Command command);

    void onTransfer(CmdTransferObject cmdTransferObject);

    boolean isReady();
}
