package mc.bluewave.cmap.command;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.e.FragmentCallbacks;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.dispatch.ItemDispatcher;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.parsers.CommandParser;
import mc.bluewave.cmap.tools.AppUtils;

/**
 * Parses an item command. Dispatch happens at once, or later through onCommand when device params
 * are awaited. The item is dispatched at most once.
 */
public class LaunchItemCommand implements CommandCallback {
    private Command command = null;
    private CatalogStore catalog;
    private boolean handled = false;
    private AppPrefs prefs;
    private CmdTransferObject transfer;

    public LaunchItemCommand(AppPrefs prefs, CatalogStore catalog) {
        this.prefs = prefs;
        this.catalog = catalog;
    }

    /**
     * Swiping is toggled only outside navigation mode and when the context implements
     * FragmentCallbacks. It is disabled while an item opens and re-enabled after errors.
     */
    private void setNavigating(boolean navigating) {
        if (!this.transfer.isNav() && (this.transfer.cxt() instanceof FragmentCallbacks)) {
            ((FragmentCallbacks) this.transfer.cxt()).setSwipeEnabled(navigating);
        }
    }

    /**
     * When the command carries an exception, that exception is reported. Otherwise a
     * NullPointerException wraps errMessage. With no command, null is reported.
     */
    public void showError(String errMessage) {
        Throwable ex = null;
        if (this.command != null) {
            if (this.command.exp != null) {
                ex = this.command.exp;
                errMessage = ex.getMessage();
            } else {
                ex = new NullPointerException(errMessage);
            }
        }
        CmapApplication.reportCrash(ex, CrashReport.Priority.NORMAL);
        AppUtils.showErrorOrNoConn(this.transfer.cxt(), this.prefs);
        AppUtils.logInfo("[cmd:LaunchItem]", "Error -->" + errMessage);
        setNavigating(true);
    }

    @Override
    public void onTransfer(CmdTransferObject transfer) {
        transfer.cxt(AppUtils.getMainEntryContext(transfer.cxt()));
        this.transfer = transfer;
        if (!AppUtils.isNullOrEmpty(transfer.cmdParameters())) {
            // This instance is passed in so the parser can hand the finished command back through
            // onCommand.
            this.command = CommandParser.parseItemCommand(transfer.cxt(), this.prefs, this.catalog, transfer.fragment(), new Command(), transfer.cmdParameters(), this);
        }
        if (this.command == null) {
            showError(transfer.cxt().getString(AppResources.string.__cmd_url_error));
        } else if (!this.command.shouldWaitForDeviceParams()) {
            onCommand(this.command);
        }
    }

    @Override
    public void onCommand(Command cmd) {
        // One-shot. Once handled, later calls are ignored. An exception leaves handled false, so a
        // later call can retry.
        if (!this.handled) {
            try {
                String msg;
                // Assigned before anything can throw, so showError in the catch sees the exception
                // stored on cmd.
                this.command = cmd;
                if (cmd == null) {
                    msg = this.transfer.cxt().getString(AppResources.string.__cmd_url_error);
                    showError(msg);
                } else if (AppUtils.isNullOrEmpty(cmd.err())) {
                    // A command with no error and no item does nothing but is still marked
                    // handled.
                    if (cmd.getItem() != null) {
                        cmd.getItem().setURLQueryString(cmd.getQueryString());
                        new ItemDispatcher(this.transfer.cxt(), this.prefs, this.catalog).handleItemClick(null, cmd.getItem(), this.transfer.documentTag());
                        AppUtils.logInfo("[Launch Item]", cmd.getItem().getItemCaption() + cmd.getItem().getItemType());
                        setNavigating(false);
                    }
                } else {
                    msg = cmd.err();
                    showError(msg);
                }
                this.handled = true;
            } catch (Exception e) {
                if (cmd != null) {
                    cmd.exception(e);
                }
                showError(e.getMessage());
            }
        }
    }

    @Override
    public boolean isReady() {
        return false;
    }
}
