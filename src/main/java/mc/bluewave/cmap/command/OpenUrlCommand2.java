/*
 * Opens a URL command from onTransfer alone; onCommand does nothing. onTransfer takes the root
 * context, parses the parameters into a Command and, when a URL is present, openUrl routes it. A
 * link on the app's own host is first offered to the dashboard link handler and otherwise loaded
 * into the transfer object's web view on the main thread. Any other host opens as an external page
 * with the document title and tag. Errors go through reportError, which reports, shows an error
 * and re-enables swiping.
 */
package mc.bluewave.cmap.command;

import android.content.Context;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.e.FragmentCallbacks;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.parsers.CommandParser;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.WebCacheBuilder;

public class OpenUrlCommand2 implements CommandCallback {

    private Context context;

    /**
     * Catalog store handed to the dashboard link handler for same-host URLs.
     */
    private CatalogStore pageCallback;
    private AppPrefs callback;
    private CmdTransferObject transferObject;
    private Command command;
    public OpenUrlCommand2(AppPrefs callback, CatalogStore store){
        this.callback = callback;
        this.pageCallback = store;
    }

    @Override
    public void onCommand(Command command) {
    }

    private void openUrl() {
        try {

            // A parse error stored on the command stops the open and is reported instead.
            if (!AppUtils.isNullOrEmpty(this.command.err())) {
                reportError(this.command.err());

            } else {

                if(WebCacheBuilder.isSameHost(context, this.callback, this.command.getUrl())){
                    if(!WebCacheBuilder.handleDashboardLink(context, this.callback, this.pageCallback, command.getUrl(), transferObject.documentTag())) {
                        // Runs only when the dashboard handler returns false; the Runnable reads
                        // the command field when it runs, not when it is posted.
                        AppUtils.runOnMainThread(context, new Runnable() {
                            @Override
                            public void run() {
                                WebCacheBuilder.prepareAndLoad(context, transferObject.web(), command.getUrl(), null);
                            }
                        });
                    }
                }else{
                    AppUtils.openExternalWebPage(context, this.command.getUrl(),
                            transferObject.isHeaderVisible(), transferObject.documentTitle(),
                            transferObject.documentTag(), false);
                }
            }
        } catch (Exception ex) {

            if (this.command != null)
                this.command.exception(ex);

            reportError(ex.getMessage());
        }

    }

    public void reportError(String errMsg) {

        // A stored exception on the command supplies both the crash report and the logged message;
        // with no command the crash report receives a null throwable.
        Throwable ex = null;

        if(this.command!=null){
            if(this.command.exp!=null){
                ex = this.command.exp;
                errMsg = ex.getMessage();
            }else{
                ex = new NullPointerException(errMsg);
            }
        }
        CmapApplication.reportCrash(ex, CrashReport.Priority.NORMAL);

        AppUtils.showErrorOrNoConn(this.context, callback);

        AppUtils.logError("[cmd:OpenUrl]" , "Error -->" + errMsg);

        // Swiping is re-enabled only when the screen is not a navigation one and the root context
        // implements FragmentCallbacks.
        if(!transferObject.isNav() && context instanceof FragmentCallbacks){

            ((FragmentCallbacks)this.context).setSwipeEnabled(true);
        }
    }



    @Override
    public void onTransfer(CmdTransferObject object) {

            transferObject = object;
            this.context = AppUtils.getRootContext(object.cxt());

            String data = object.cmdParameters();
            // Empty parameters leave command unchanged, so a fresh instance reports the missing
            // URL below.
            if (!data.equals("")) {
                this.command = CommandParser.parseUrlCommand(this.context, this.callback, new Command(), data);
            }

            if (this.command == null || AppUtils.isNullOrEmpty(this.command.getUrl())) {

                reportError("Url parameter can't be null or empty.");
            } else {
                openUrl();
            }
    }
    @Override
    public boolean isReady() {
        return true;
    }
}
