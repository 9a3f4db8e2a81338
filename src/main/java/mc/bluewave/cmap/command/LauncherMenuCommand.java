package mc.bluewave.cmap.command;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.titlebar.AbstractTitleBar;

public class LauncherMenuCommand implements CommandCallback {
    /**
     * Despite its name, this holds the catalog store.
     */
    private CatalogStore tracker;

    public LauncherMenuCommand(CatalogStore tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onTransfer(CmdTransferObject transfer) {
        // The menu opens only with a context, when config does not hide it, and when the launcher
        // catalog has items. The unwrapped context is written back before showing.
        if (transfer.cxt() != null && !CmapApplication.appConfig.isHiddenGoToLauncherMenu() && this.tracker.loadLauncherCatalog() != null && !this.tracker.loadLauncherCatalog().getItems().isEmpty()) {
            transfer.cxt(AppUtils.getMainEntryContext(transfer.cxt()));
            AppUtils.openHome(transfer.cxt());
            AbstractTitleBar.closeActionsContent();
        }
    }

    @Override
    public void onCommand(Command cmd) {
    }

    @Override
    public boolean isReady() {
        return false;
    }
}
