/*
 * Runs one web-page upload request at a time. open stores the WebView callback, builds a camera,
 * camcorder, recorder or picker intent from the page's accept types and starts it with request
 * code 5; the host must then pass the activity result to onActivityResult. That method takes the
 * returned content URI or, when none comes back, the photo file prepared by
 * createImageCaptureIntent. Images over the ImageUtils size limit go through ImageResizeDialog
 * first, and every path ends in deliverResult, which hands one URI or null to the waiting callback
 * and clears it so a new request can open.
 */
package mc.bluewave.cmap.tools.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.image.ImageUtils;
import mc.bluewave.cmap.ui.dialogs.ImageResizeDialog;

// Selects, captures or resizes files to be uploaded from a web page.
public class FileChooser {

    /**
     * Used to start intents, resolve MIME types and send broadcasts; launching needs it to be an
     * Activity.
     */
    private Context context;
    /**
     * Pending callbacks for the single-URI and URI-array forms; open refuses a new request while
     * either is set, and deliverResult clears the one it answers.
     */
    private ValueCallback<Uri> uploadCallback;
    private ValueCallback<Uri[]> uploadCallbackArray;
    /**
     * Target of the photo the camera writes, set by createImageCaptureIntent and reset to null by
     * open; onActivityResult falls back to it when the result carries no data.
     */
    private Uri cameraUri;
    private String cameraFilePath;
    /**
     * First accept type from the page, or * when none was given; isImageType uses it when the
     * resolver reports no MIME type.
     */
    private String acceptType = "*";
    private AppPrefs userSession;
    private boolean handled;
    /**
     * Set when the default chooser was launched because the requested intent had no handler;
     * cleared on cancel and on delivery.
     */
    private boolean fallbackTried;

    public FileChooser(Context context, AppPrefs userSession) {
        this.context = new WeakReference<>(context).get();
        this.userSession = userSession;
    }

    private Intent createGetContentIntent(String acceptType) {
        // Implicitly allow the user to select a particular kind of data
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);

        // The MIME data type filter
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getContentIntent.setType(acceptType);
        return getContentIntent;
    }

    private Intent createChooserIntent(Intent... initialIntents) {
        Intent targetIntent = new Intent(Intent.ACTION_CHOOSER);
        // The capture intents appear as extra choices; callers put the main picker intent in
        // EXTRA_INTENT.
        targetIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
        targetIntent.putExtra(Intent.EXTRA_TITLE, "Choose file for upload");

        return targetIntent;
    }

    // Handles a photo taken with the camera
    private void handleCapturedImage() {
        try {
            AppUtils.logInfo("Upload Camera URI File Path", " " + cameraFilePath);
            // Offer to resize images that are too large
            if (ImageUtils.isTooLarge(cameraFilePath)) {
                // The dialog answers later: nothing is delivered here, and the override below
                // broadcasts and delivers the resized URI when the user finishes.
                new ImageResizeDialog(context, userSession, cameraUri, cameraFilePath) {
                    @Override
                    public void onResult(Uri resizedUri) {
                        super.onResult(resizedUri);
                        notifyMediaScannerAndDeliver(resizedUri);
                    }
                }.show();
            }
            else {
                notifyMediaScannerAndDeliver(cameraUri);
            }
        }
        catch (Exception ex) {
            // If the size check fails, for example because the file cannot be read, the original
            // capture is delivered so the page still gets an answer.
            notifyMediaScannerAndDeliver(cameraUri);
        }
    }

    private void launchIntent(Intent intent) {
        // Starting for a result needs an Activity; with any other context nothing is launched.
        if (!(context instanceof Activity))
            return;

        try {
            AppUtils.startActivityForResultSafe((Activity)context, intent, 5);
        }
        catch (ActivityNotFoundException ex) {
            // When no app handles the requested intent, the default chooser for any file type is
            // tried once; if that also has no handler, a toast says upload is unavailable.
            try {
                fallbackTried = true;
                AppUtils.startActivityForResultSafe((Activity)context, createDefaultChooserIntent(), 5);
            }
            catch (ActivityNotFoundException ex2) {
                Toast.makeText(context, AppResources.strings.__fileUpload_disabled, Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean isImageType(Uri uri) {
        // Make sure we are returning an image.
        String mimeType = context.getContentResolver().getType(uri);
        if (TextUtils.isEmpty(mimeType))
            mimeType = acceptType;

        if (!TextUtils.isEmpty(mimeType)) {
            AppUtils.logInfo("mimeType", " " + mimeType);
            return mimeType.startsWith("image");
        }
        return false;
    }

    private Intent createDefaultChooserIntent() {
        // Run the default
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        Intent chooserIntent = createChooserIntent(createImageCaptureIntent(), createVideoCaptureIntent(), createAudioCaptureIntent());
        chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
        return chooserIntent;
    }

    private void deliverResult(Uri result) {
        try {
            // The single-URI callback wins when both are set; the array form wraps a non-null
            // result as a one-element array and passes null through as a null array.
            if (uploadCallback != null) {
                uploadCallback.onReceiveValue(result);
                uploadCallback = null;
            }
            else if (uploadCallbackArray != null) {
                Uri[] uris = null;
                if (result != null) uris = new Uri[]{result}; // Handles one
                uploadCallbackArray.onReceiveValue(uris);
                uploadCallbackArray = null;

            }
        }
        catch (Exception ex) {

        }
        // Exceptions thrown by the callback are ignored above so these flags are still reset.
        handled = true;
        fallbackTried = false;
    }

    /**
     * Setup a camera intent that writes the photo to a new temp file
     *
     * @return Image capture intent
     */
    private Intent createImageCaptureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File newFile;
            // Photos go to a Public_Directory folder under app-private storage, created on first
            // use; a failure to create it throws an unchecked exception that the IOException
            // handler below does not catch.
            File path = new File(context.getFilesDir(), "Public_Directory");
            if (!path.exists() && !path.mkdir()) {
                throw new RuntimeException("Folder cannot be created.");
            }

            // The temp file name starts with the current time in milliseconds; its path is kept
            // for the size check, and its FileProvider URI is what the camera writes to and what
            // gets delivered.
            newFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".jpg", path);
            cameraFilePath = newFile.getAbsolutePath();

            cameraUri = FileProvider.getUriForFile(context, CmapApplication.fileProviderAuthority, newFile);

            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // The grant flags do not cover the EXTRA_OUTPUT URI by themselves; on API 16 and later
            // it is also set as ClipData so the read and write grants reach the camera app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                final ClipData clip = ClipData.newUri(context.getContentResolver(), CmapApplication.fileProviderAuthority, cameraUri);
                intent.setClipData(clip);
            }
        }
        catch (IOException e) {
            // On an I/O failure the intent is returned without an output URI, and cameraUri keeps
            // the value it had.
            e.printStackTrace();
        }

        return intent;
    }

    private void processSelectedUri(Uri intentData) {
        final Uri uri = intentData;
        try {
            AppUtils.logInfo("Upload URI", " " + uri);
            // getPathFromUri casts the context to Activity and queries the DATA column; any
            // failure lands in the catch below and the picked URI is delivered as it is.
            String selectedPath = ImageUtils.getPathFromUri(context, intentData);
            if (!AppUtils.isNullOrEmpty(selectedPath)) {

                AppUtils.logInfo("Upload File Path", " " + selectedPath);
                // Offer to resize images that are too large
                if (ImageUtils.isTooLarge(selectedPath)) {
                    // As with camera photos, delivery waits for the resize dialog and happens in
                    // onResult.
                    new ImageResizeDialog(context, userSession, uri, selectedPath) {
                        @Override
                        public void onResult(Uri resizedUri) {
                            super.onResult(resizedUri);
                            AppUtils.logInfo("Upload URI Resized", " " + resizedUri);
                            deliverResult(resizedUri);
                        }
                    }.show();
                }
                else {
                    deliverResult(uri);
                }
            }
            else {
                // With no file path the size check cannot run, so the URI is sent unchanged.
                deliverResult(uri);
            }
        }
        catch (Exception ex) {
            deliverResult(uri);
        }
    }

    /**
     * Setup an intent for the camcorder
     *
     * @return Video capture intent
     */
    private Intent createVideoCaptureIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    private void notifyMediaScannerAndDeliver(Uri cameraUri) {
        // Takes the URI to deliver as a parameter, which may be the resized one rather than the
        // cameraUri field.
        Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, cameraUri); //Broadcast the Media Scanner Intent to log it in the MediaLibrary
        context.sendBroadcast(mediaScannerIntent);
        deliverResult(cameraUri);
    }

    /**
     * Setup an intent for the sound recorder
     *
     * @return Audio capture intent
     */
    private Intent createAudioCaptureIntent() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }

    public void onActivityResult(int resultCode, Intent intent) {
        Uri result = null;
        // A cancel answers the page with null at once; the checks below then find no callback
        // left, so the final deliverResult only resets the flags.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (fallbackTried) {
                fallbackTried = false;
            }
            deliverResult(null);
        }

        if (intent != null && resultCode == Activity.RESULT_OK) {
            result = intent.getData();
        }

        // Selection from camera?
        if (result == null && resultCode == Activity.RESULT_OK && cameraUri != null) {
            File cameraFile = new File(cameraFilePath);
            if (cameraFile.exists()) {
                if (isImageType(cameraUri)) {
                    handleCapturedImage();
                    return;
                }
            }
        }
        // Selection from gallery
        else if (result != null) {
            // Picked images go through the size check and resize offer; other types are delivered
            // directly.
            if (isImageType(result)) {
                processSelectedUri(result);
                return;
            }
            else {
                deliverResult(result);
                return;
            }
        }
        deliverResult(null);
    }

    public boolean open(ValueCallback<Uri> uploadMsg, ValueCallback<Uri[]> uploadMsgArray, String[] acceptTypes, String capture) {
        // Only one request may be pending; while a callback waits, this returns false and starts
        // nothing.
        if (uploadCallback != null || uploadCallbackArray != null) {
            return false;
        }
        Intent intent;
        acceptType = "*";

        this.uploadCallback = uploadMsg;
        this.uploadCallbackArray = uploadMsgArray;
        // Clears the previous camera target so an earlier photo cannot be taken as this request's
        // result.
        cameraUri = null;
        cameraFilePath = null;

        if (acceptTypes != null && acceptTypes.length > 0) {
            this.acceptType = acceptTypes[0];

            // captureValue starts as filesystem and takes the capture argument when that is
            // non-empty; the accept list is scanned for a capture=value entry only when the
            // argument is exactly filesystem.
            String captureValue = "filesystem";
            if (capture.length() > 0) {
                captureValue = capture;
            }
            if (capture.equals("filesystem")) {
                for (String acceptTypesSingle : acceptTypes) {
                    String[] split = acceptTypesSingle.split("=");
                    if (split.length == 2 && "capture".equals(split[0])) {
                        captureValue = split[1];
                    }
                }
            }
            switch (acceptType) {
                case "image/*":
                    if (captureValue.equals("camera"))
                        intent = createImageCaptureIntent();
                    else {
                        intent = createChooserIntent(createImageCaptureIntent());
                        intent.putExtra(Intent.EXTRA_INTENT, createGetContentIntent(acceptType));
                    }
                    break;
                case "video/*":
                    if (captureValue.equals("camcorder"))
                        intent = createVideoCaptureIntent();
                    else {
                        intent = createChooserIntent(createVideoCaptureIntent());
                        intent.putExtra(Intent.EXTRA_INTENT, createGetContentIntent(acceptType));
                    }
                    break;
                case "audio/*":
                    if (captureValue.equals("microphone"))
                        intent = createAudioCaptureIntent();
                    else {
                        intent = createChooserIntent(createAudioCaptureIntent());
                        intent.putExtra(Intent.EXTRA_INTENT, createGetContentIntent(acceptType));
                    }
                    break;
                default:
                    intent = createDefaultChooserIntent();
                    break;
            }
        }
        else {
            intent = createDefaultChooserIntent();
        }

        launchIntent(intent);
        return true;
    }
}
