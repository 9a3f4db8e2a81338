/*
 * Starts a camera or media upload command. onTransfer parses the command parameters into a Command
 * against the root context. onCommand then checks the URL and any parser error and hands capture
 * and upload to a new PostMediaCommand. Failures go through reportError, which files a crash
 * report, shows an error and re-enables swiping on non-navigation screens.
 */
package mc.bluewave.cmap.command;

import android.content.Context;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.e.FragmentCallbacks;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.parsers.CommandParser;
import mc.bluewave.cmap.tools.AppUtils;

public class GetCameraMediaCommand implements CommandCallback{

    private Context context;

    private AppPrefs callback;
    private CmdTransferObject transferObject;
    private Command command;
    /**
     * Set only after onCommand finishes without an exception, so a failed attempt leaves later
     * calls free to try again.
     */
    private boolean handled = false;

    public GetCameraMediaCommand(AppPrefs prefs){
        this.callback = prefs;
    }

    @Override
    public void onCommand(Command cmd) {
        if (!handled) {

            try {
                this.command = cmd;
                String errMsg = "Url can't be null.";


                if (cmd == null || AppUtils.isNullOrEmpty(cmd.getUrl())) {

                    reportError(errMsg);
                } else {

                    if (!AppUtils.isNullOrEmpty(cmd.err())) {

                        reportError(cmd.err());

                    } else {

                        // PostMediaCommand keeps the command and transfer object in static fields,
                        // so a later activity result handled by another instance still finds them.
                        new PostMediaCommand(context, this.callback, cmd, transferObject).startCapture();
                    }
                }

                handled = true;
            } catch (Exception ex) {

                if (cmd != null)
                    cmd.exception(ex);

                reportError(ex.getMessage());
            }
        }
    }


    @Override
    public void onTransfer(CmdTransferObject obj) {

        this.context = AppUtils.getRootContext(obj.cxt());
        transferObject = obj;


        String data = obj.cmdParameters();

        // Empty parameters skip parsing, so command keeps its current value, null on a fresh
        // instance, and is then reported below.
        if (!data.equals("")) {
            command = CommandParser.parseDeviceCommand(obj.cxt(), obj.fragment(), this.callback, new Command("cmd:GetCameraMedia"), data,this);
        }

        if(this.command == null){
            reportError("cmd can not be null");
        }else if(!this.command.shouldWaitForDeviceParams()){
            onCommand(this.command);
        }
    }

    public void reportError(String errMsg) {

        // With no command the crash report receives a null throwable; otherwise a stored exception
        // on the command supplies the report and replaces errMsg.
        Throwable ex = null;

        if(this.command !=null){
            if(this.command.exp!=null){
                ex = this.command.exp;
                errMsg = ex.getMessage();
            }else{
                ex = new NullPointerException(errMsg);
            }
        }
        CmapApplication.reportCrash(ex, CrashReport.Priority.NORMAL);

        AppUtils.showErrorOrNoConn(this.context, callback);

        AppUtils.logError("[cmd:PostMmdia]", "Error -->" + errMsg);

        if(!transferObject.isNav() && context instanceof FragmentCallbacks){

            ((FragmentCallbacks)context).setSwipeEnabled(true);
        }

    }
    @Override
    public boolean isReady() {
        return true;
    }
}
