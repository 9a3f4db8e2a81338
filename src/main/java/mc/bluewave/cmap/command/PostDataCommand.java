/*
 * Sends a form post built from a command's query string and shows the server's reply as a toast.
 * onTransfer parses the parameters through the overridable postCommand. onCommand then checks the
 * URL and parse error and calls runPost, which checks the network, shows a loading dialog and
 * starts an asynchronous post. Its result comes back to onMessage through a handler, and every
 * finishing path runs finishAndReturn to stop the background thread and re-enable swiping on
 * non-navigation screens.
 */
package mc.bluewave.cmap.command;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.e.FragmentCallbacks;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.parsers.CommandParser;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.BackgroundLooperThread;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.WeakHandlerFactory;
import mc.bluewave.cmap.ui.dialogs.LoadingDialog;

public class PostDataCommand implements CommandCallback, WeakHandlerFactory.MessageListener{

    protected Context context;
    protected Fragment fragment;
    protected Command command;
    private CmdTransferObject transferObject;
    /**
     * Created on the first post and reused for later posts by the same instance.
     */
    private HttpRequestManager taskFactory;
    private Handler handler;
    /**
     * Background thread returned by postAsync and stopped by cancelTask; it is null until a post
     * starts.
     */
    private BackgroundLooperThread task;
    /**
     * Lets onCommand handle a command at most once; it stays false if an exception escapes the
     * try, so a later call can retry.
     */
    private boolean handled = false;
    private LoadingDialog dialog;
    protected AppPrefs callback;

    public PostDataCommand(AppPrefs callback){
        this.callback = callback;
    }

    @Override
    public void onCommand(Command command) {

        if (!handled) {

            try {
                this.command = command;
                String errMsg = "parameter URL can't be null or empty";

                if (command == null || AppUtils.isNullOrEmpty(command.getUrl())) {

                    reportError(errMsg);

                } else {

                    if (!AppUtils.isNullOrEmpty(command.err())) {

                        errMsg = command.err();
                        reportError(errMsg);
                    } else {

                        runPost();
                    }
                }

                handled = true;
            } catch (Exception ex) {

                if (command != null)
                    command.exception(ex);

                reportError(ex.getMessage());
            }
        }
    }

    private void runPost() {

        // Without a network no dialog is shown and the flow ends at once with the error or
        // no-connection message.
        if(HttpRequestManager.isNetworkAvailable(context)){

            try {

                dialog = new LoadingDialog(context, this.callback);
                dialog.show();

                startPost();

            } catch (Exception ex) {

                // The dialog is dismissed first so a failed start does not leave it on screen;
                // reportError then also runs finishAndReturn.
                dismissDialog();
                command.exception(ex);
                reportError(ex.getMessage());
            }
        }else{
            AppUtils.stopHandlerThread(task);
            AppUtils.showErrorOrNoConn(context, callback);
            finishAndReturn();
        }
    }

    protected void cancelTask(){
        AppUtils.stopHandlerThread(task);
    }


    private void finishAndReturn() {

        cancelTask();

        if(!transferObject.isNav() && context instanceof FragmentCallbacks){
            ((FragmentCallbacks) context).setSwipeEnabled(true);
        }
    }

    protected void startPost() {

            if (taskFactory == null)
                taskFactory = new HttpRequestManager(context);

            // The tag Cmd:PostData goes both to the request and to the body builder, and the body
            // parameters come from the command's query string as parsed by CommandParser.
            task = taskFactory.postAsync(createHandler(), "Cmd:PostData", command.getUrl(), taskFactory.buildParamBody("Cmd:PostData",
                    CommandParser.parseQueryString(command.getQueryString())), null, null);

    }
    private Handler createHandler() {
        handler = WeakHandlerFactory.createHandler(this);
        return  handler;
    }

    @Override
    public void onMessage(Message msg){

        String output = msg.getData().getString("RESPONSE");
        AppUtils.logInfo("[PostData Result]", ""+output);

        dismissDialog();

        // CONN_KO shows the error toast, SESSION stores the current activity's intent in
        // pendingIntent and needs the context to be an Activity, Server-Error shows nothing, and
        // any other reply counts as success; finishAndReturn runs in every case.
        if (output.equalsIgnoreCase("CONN_KO")) {
            showPostError(output);
        } else if (output.equalsIgnoreCase("SESSION")) {
            CmapApplication.pendingIntent = ((Activity) context).getIntent();
        }else if (!output.equals("Server-Error")) {
            showPostSuccess();
        }
        finishAndReturn();
    }

    private void dismissDialog() {
        if(dialog !=null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    protected  void postCommand(String data) {
        // Subclasses override this to parse differently; the result must end up in command for
        // onTransfer to continue.
        command = CommandParser.parseLinkCommand(context,fragment, callback, new Command(), data, this);
    }

    @Override
    public void onTransfer(CmdTransferObject obj) {

        context = obj.cxt();
        fragment = obj.fragment();
        this.transferObject = obj;

        // Null or empty parameters skip parsing, and a fresh instance then reports a null command.
        if (!AppUtils.isNullOrEmpty(obj.cmdParameters())) {
            postCommand(obj.cmdParameters());
        }

        if(command == null){
            reportError("cmd can not be null");
        } else if(!command.shouldWaitForDeviceParams()){
            onCommand(command);
        }
    }

    protected void showPostError(String errMsg) {
        AppUtils.showMessageToast(context, AppUtils.getLocalizedString(context, callback, "L_PostDataErrorMsg_Text"));
    }

    protected void showPostSuccess() {
        AppUtils.showMessageToast(context, AppUtils.getLocalizedString(context, callback, "L_PostDataSuccess_Text"));
    }

    public void reportError(String errMsg) {

        Throwable ex = null;

        // A stored exception on the command supplies both the crash report and the logged message;
        // with no command the crash report receives a null throwable.
        if(this.command !=null){
            if(this.command.exp!=null){
                ex = this.command.exp;
                errMsg = ex.getMessage();
            }else{
                ex = new NullPointerException(errMsg);
            }
        }
        CmapApplication.reportCrash(ex, CrashReport.Priority.NORMAL);

        AppUtils.showErrorOrNoConn(this.transferObject.cxt(), callback);

        AppUtils.logError("[cmd:PostData]", "Error -->" + errMsg);

        finishAndReturn();
    }
    @Override
    public boolean isReady() {
        return true;
    }
}
