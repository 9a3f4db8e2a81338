package mc.bluewave.cmap.command;

import android.content.Context;
import android.support.v4.app.Fragment;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.e.FragmentCallbacks;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.parsers.CommandParser;
import mc.bluewave.cmap.tools.AppUtils;

public class TermsCommand implements CommandCallback {
    private AppPrefs prefs;
    private Fragment fragment;
    private Context context;
    private CmdTransferObject transferObject;
    private Command command;
    public TermsCommand(AppPrefs prefs) {
        this.prefs = prefs;
    }

    /**
     * When the command carries an exception, that exception and its message are reported.
     * Otherwise a new Exception wraps errMessage. With no command, null is reported.
     */
    public void showError(String errMessage) {
        Throwable ex = null;
        if (this.command != null) {
            if (this.command.exp != null) {
                ex = this.command.exp;
                errMessage = ex.getMessage();
            } else {
                ex = new Exception(errMessage);
            }
        }
        CmapApplication.reportCrash(ex, CrashReport.Priority.NORMAL);
        AppUtils.showErrorOrNoConn(this.context, this.prefs);
        AppUtils.logInfo("[cmd:DisplayTermsAndConditions]", "Error -->" + errMessage);
        // Uses the context as received, not the unwrapped one, to re-enable swiping.
        if ((this.transferObject.cxt() instanceof FragmentCallbacks)) {
            ((FragmentCallbacks) this.transferObject.cxt()).setSwipeEnabled(true);
        }
    }

    @Override
    public void onTransfer(CmdTransferObject transfer) {
        this.transferObject = transfer;
        this.fragment = transfer.fragment();
        this.context = AppUtils.getMainEntryContext(transfer.cxt());
        try {
            String url = transfer.cmdParameters();
            // Empty parameters leave command unset, which is reported as an error below. Any
            // exception while parsing or opening also ends in showError.
            if (!url.equals("")) {
                this.command = CommandParser.parseUrlSuffixCommand(this.context, this.prefs, new Command(), url);
            }
            if (this.command == null || AppUtils.isNullOrEmpty(this.command.getUrl())) {
                showError("Url parameter can not be null or empty.");
                return;
            }
            AppUtils.setFinishOnBack(this.fragment);
            // Forms "<baseUrl>MobilityTermsAndConditions.asp?tnc=<command url>".
            url = CmapApplication.baseUrl + "MobilityTermsAndConditions.asp?tnc=" + this.command.getUrl();
            AppUtils.openTermsAndConditions(this.context, this.prefs, this.fragment.getArguments(), url, CatalogStore.extractDocumentId(transfer.documentBaseUrl()));
        } catch (Exception ex) {
            showError(ex.getMessage());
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
