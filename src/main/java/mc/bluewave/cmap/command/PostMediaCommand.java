/*
 * Captures or picks photos and videos, collects them as multipart files on the command, and
 * uploads them in one form post. startCapture opens the camera or a photo/video chooser, and the
 * activity result arrives in onActivityResult. Each file is added through addPostFile, and
 * continueOrPost asks for another file while the command's Max count stays above zero or else
 * posts. The command and transfer object are static, so an instance built with the two-argument
 * constructor works on the state left by the last four-argument one. The reply reaches onMessage,
 * and finishCommand stops the thread, releases the cached image and re-enables swiping.
 */
package mc.bluewave.cmap.command;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import mc.bluewave.cmap.R;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.e.FragmentCallbacks;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.models.MultipartFileEntity;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.BackgroundLooperThread;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.WeakHandlerFactory;
import mc.bluewave.cmap.tools.image.ImageUtils;
import mc.bluewave.cmap.ui.dialogs.ImageResizeDialog;
import mc.bluewave.cmap.ui.dialogs.LoadingDialog;
import mc.bluewave.cmap.ui.dialogs.PromptDialog;

public class PostMediaCommand implements WeakHandlerFactory.MessageListener {

    private BackgroundLooperThread task;
    private Context context;
    private Handler handler;
    private LoadingDialog progressDialog;
    private AppPrefs host;
    /**
     * Static and shared by every instance; only the four-argument constructor sets it.
     */
    private static CmdTransferObject transferObject;
    private static Command command;

    /**
     * Leaves the static command and transfer object as they are, so it relies on an earlier
     * four-argument construction.
     */
    public PostMediaCommand(Context cxt, AppPrefs host){
        this.context = cxt;
        this.host = host;
    }

    public PostMediaCommand(Context cxt, AppPrefs host, Command cmd, CmdTransferObject obj){
        this.context = cxt;
        this.host = host;

        command = cmd;
        transferObject = obj;
    }

    private void saveBitmap(Bitmap srcBmp) {
        FileOutputStream fos = null;
        if(srcBmp!=null) {
            try {
                // Takes the current File_Num, then increments it: with File_Num 0 the file is
                // mediafile0.png, its parameter is file_0, and File_Num becomes 1.
                int counter = this.command.File_Num;
                this.command.File_Num = (this.command.File_Num + 1);
                // Files go into a Pictures folder under the app's private files directory, which
                // is created on first use.
                String mediaPath = context.getFilesDir() + "/Pictures";
                File dir = new File(mediaPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, "mediafile" + counter + ".png");
                fos = new FileOutputStream(file);
                srcBmp.compress(Bitmap.CompressFormat.PNG, 85, fos);

                fos.flush();
                fos.close();

                // Adding the entity also lowers Max; on any failure the error is only logged and
                // no file is added.
                addPostFile(new MultipartFileEntity("mediafile.jpg", Uri.fromFile(file), "file_" + counter));
            } catch (Exception ex) {
                Log.e("Could not save", ex.toString());
                if (fos != null) {
                    try { fos.close(); } catch (Exception ignored) { }
                }
            }
        }
    }

    private void launchPicker(DialogInterface dialogInterface, String mimeType) {
        // Request code 2 for images and 3 for videos tells onActivityResult how to name the picked
        // file; any other type keeps 0, the camera photo code.
        int requestCode = 0;

        if (mimeType.startsWith("image")) {
            requestCode = 2;
        } else if (mimeType.startsWith("video")) {
            requestCode = 3;
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        // The type chooser is closed before the picker starts; without an Activity context nothing
        // is launched.
        dialogInterface.dismiss();
        if(context instanceof Activity){
            Activity activity = (Activity) context;
            AppUtils.startActivityForResultSafe(activity, Intent.createChooser(intent, "Media"), requestCode);
        }
    }

     public AlertDialog createTypeDialog() {

        CharSequence[] types = {AppUtils.getLocalizedString(context, host, "L_Photo_Text"), AppUtils.getLocalizedString(context, host, "L_Video_Text")};

        AlertDialog chooserDlg = new AlertDialog.Builder(context)
                .setTitle(AppUtils.getLocalizedString(context, host,"L_SelectType_Text"))
                .setItems(types, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        String type = index ==0 ? "image/*" : "video/*";
                        launchPicker(dialog, type);
                    }
                })
                .create();
        return chooserDlg;
    }


    public void startCapture(){

        try{
            // Default_View 2 asks for photo or video and picks from storage; 1 records video with
            // the quality extra set to 1 and request code 1; any other value takes a photo with
            // request code 0.
            if (command.getDefault_View() == 2) {

                AlertDialog dlg = createTypeDialog();
                dlg.show();
            } else {

                Intent in;
                int flag;
                if (command.getDefault_View() == 1) {
                    in = new Intent("android.media.action.VIDEO_CAPTURE");
                    in.putExtra("android.intent.extra.videoQuality", 1);
                    flag = 1;
                } else {
                    in = new Intent("android.media.action.IMAGE_CAPTURE");
                    flag = 0;
                }

                if(context instanceof Activity){
                    Activity activity = (Activity) context;
                    AppUtils.startActivityForResultSafe(activity, in, flag);
                }
            }

        } catch (Exception e) {
            // Exceptions are only logged and nothing else runs.
            Log.e("[Web Redirect]","",e);
        }
    }

    private void postFile(Uri fileUri, String fileName, String paramName){
        // Uses File_Num before incrementing, so with File_Num 2 and param file_ the name is file_2
        // and File_Num becomes 3.
        addPostFile(new MultipartFileEntity(fileName, fileUri, paramName + command.File_Num++));
    }

    private void postUriFile(final Uri fileUri, String path, final String fileName, final String paramName){
        try {
            // With a null or empty path no file is added and continueOrPost is not reached, so no
            // prompt or upload follows.
            if(!AppUtils.isNullOrEmpty(path)){
                AppUtils.logDebug("Upload URI File Path", " " + path);
                // A too-large image goes through the resize dialog, and its resized URI is posted
                // when the dialog returns; otherwise the original URI is posted at once, as it
                // also is when the size check throws.
                if(ImageUtils.isTooLarge(path)){
                    new ImageResizeDialog(context, this.host, fileUri, path){
                        @Override
                        public void onResult(Uri uri) {
                            super.onResult(uri);
                            postFile(uri, fileName, paramName);
                            continueOrPost();
                        }
                    }.show();
                }else{
                    postFile(fileUri, fileName, paramName);
                    continueOrPost();
                }
            }
        }catch (Exception ex) {
            postFile(fileUri, fileName, paramName);
            continueOrPost();
        }
    }

    private void addPostFile(MultipartFileEntity entity) {
        // Max counts how many more files are allowed; each added file lowers it by one.
        this.command.Max--;
        this.command.getPost_Files().add(entity);
    }

    private void postMedia(){
        // The form body is built from the command; without a network the error is shown and the
        // command finishes without uploading.
        if(HttpRequestManager.isNetworkAvailable(context)){

            showProgress();
            HttpRequestManager factory = new HttpRequestManager(context);
            task = factory.postAsync(createHandler(), "Cmd:Media", command.getUrl(),
                    HttpRequestManager.buildFormBody(context , host, command), null, null);
        }else{
            AppUtils.showErrorOrNoConn(context, host);
            finishCommand();
        }
    }

    private void continueOrPost(){
        // Example: Max 2 drops to 1 after the first file, so the user is asked for another; after
        // the second it is 0 and the upload starts.
        if(this.command.Max > 0) {
            showMediaSelection();
        }else{
            postMedia();
        }
    }

    private void showMediaSelection(){
        PromptDialog dlg = new PromptDialog(context, this.host,
                AppUtils.getLocalizedString(context, host, "L_MediaSelectionTitle_Text"),
                AppUtils.getLocalizedString(context, host, "L_SelectFileQ_Text"),
                AppUtils.getLocalizedString(context, host, "L_No_Text"), "",
                AppUtils.getLocalizedString(context, host, "L_Yes_Text")){
            // Yes starts another capture with the same Default_View; No uploads the files
            // collected so far.
            @Override
            public void confirm() {
                super.confirm();
                startCapture();
            }

            @Override
            public void cancel() {
                super.cancel();

                postMedia();
            }
        };
        dlg.show();
    }

    private void showProgress() {
        if(progressDialog == null) {
            progressDialog = new LoadingDialog(context, this.host);
        }

        progressDialog.show();
    }

    private void hideProgress(){
        if(progressDialog!=null){
            progressDialog.dismiss();
        }
    }



    public void onActivityResult(int requestCode, int responseCode, Intent intentData) {
        try{
            // Stays true except for picked images, whose path may open the resize dialog and
            // continue the flow from its callback.
            boolean goPost = true;
            if (responseCode == Activity.RESULT_OK) {

                if (requestCode == 0) {

                    // A camera photo arrives as a bitmap in the data extra and is saved to a PNG
                    // file before posting.
                    Bitmap bitmap = (Bitmap) intentData.getExtras().get("data");
                    saveBitmap(bitmap);
                } else if ((requestCode == 1) || (requestCode == 2) || (requestCode == 3)) {

                    Uri localUri = intentData.getData();
                    String filePath = ImageUtils.getPathFromUri(context, localUri);
                    AppUtils.logDebug("[Media File]", ""+filePath);
                    if (requestCode == 2) {
                        String fileName = "mediafile" + ".jpg";
                        // the image path continues the flow itself once the file is added
                        goPost = false;
                        postUriFile(localUri, filePath, fileName, "file_");
                    }else {
                        // Recorded and picked videos are posted from their URI without resizing.
                        String fileName = "mediafile" + ".mp4";
                        postFile(localUri, fileName, "file_");
                    }
                }
                if(goPost){
                    continueOrPost();
                }
            }else if (responseCode == Activity.RESULT_CANCELED) {
                AppUtils.showMessageToast(context, AppUtils.getLocalizedString(context, host, "L_MediaCancel_Text"));
                if (!command.getPost_Files().isEmpty()) {
                    postMedia();
                } else {
                    finishCommand();
                }

            }
        }catch (Exception ex) {
            Log.e("[Media Post]", "Error", ex);
        }
    }

    @Override
    public void onMessage(Message msg) {

        String output = msg.getData().getString("RESPONSE");
        AppUtils.logInfo("[PostMedia Result]", ""+output);

        hideProgress();

        // SSL_Handshake matches anywhere in the reply, while the other replies must match the
        // whole string, ignoring case; finishCommand runs for every reply.
        if (output.contains("SSL_Handshake")){
            AppUtils.showMessageOrNoConn(context, host, "L_Connection_Not_Private_Text");
        }else if (output.equalsIgnoreCase("Post_OK")) {
            AppUtils.showMessageToast(context, context.getString(R.string.L_Upload_OK_Texts));
        }else if (output.equalsIgnoreCase("CONN_KO")) {
            AppUtils.showErrorOrNoConn(context, host);
        } else if (output.equalsIgnoreCase("SESSION")) {
            HttpRequestManager.setAppContext(context);
        }
        finishCommand();
    }

    private void finishCommand() {

        // On a non-navigation screen swiping is re-enabled on the context, or on its parent
        // activity when the context is not a FragmentCallbacks; that path casts the context to
        // Activity.
        if(!transferObject.isNav()){
            if(!(context instanceof FragmentCallbacks)){
                Context activity = ((Activity)context).getParent();
                if(activity!=null && activity instanceof FragmentCallbacks){
                    ((FragmentCallbacks)activity).setSwipeEnabled(true);
                }
            }else{
                ((FragmentCallbacks) context).setSwipeEnabled(true);
            }
        }
        AppUtils.stopHandlerThread(task);
        ImageUtils.releaseCachedImage();
    }

    private Handler createHandler() {
        return handler = WeakHandlerFactory.createHandler(this);

    }
}
