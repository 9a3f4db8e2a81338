/*
 * Chrome client for pages shown in the app. It turns file inputs into FileChooser requests, asks
 * the user before sharing location, shows JavaScript alerts in the app's PromptDialog and drives
 * the loading indicator of an HTML_Activity from page progress. It also grants storage quota at
 * twice the requested size and sends a focused video player to an external app.
 */
package mc.bluewave.cmap.tools.browser;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

import mc.bluewave.cmap.activities.HTML_Activity;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.dialogs.PromptDialog;

public class HtmlChromeClient extends WebChromeClient {
    /**
     * A new FileChooser replaces this on every file request; its onActivityResult is the one that
     * must receive the picker's result.
     */
    public FileChooser fileChooser;
    private Context context;
    private AppPrefs userSession;

    /**
     * Take in the context from the parent object
     *
     * @param context
     */
    public HtmlChromeClient(Context context, AppPrefs userSession) {
        this.context = new WeakReference<>(context).get();
        this.userSession = userSession;
    }

    private void startFileChooser(ValueCallback<Uri> uploadMsg, ValueCallback<Uri[]> uploadMsgArray, String[] acceptTypes, String capture) {
        // FileChooser only launches when given an Activity, so it gets AppUtils' root context
        // rather than this client's context.
        fileChooser = new FileChooser(AppUtils.getRootContext(context), userSession);
        fileChooser.open(uploadMsg, uploadMsgArray, acceptTypes, capture);
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                        long estimatedSize, long totalUsedQuota,
        WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice the estimated size, so a 5 MB estimate yields a 10 MB quota.
        quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        new AlertDialog.Builder(context)
                .setTitle(origin)
                .setMessage("Allow this page to access your location?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The last argument false means the choice is not remembered, so the page
                        // asks again next time; cancelling the dialog counts as a refusal.
                        callback.invoke(origin, true, false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.invoke(origin, false, false);
                    }
                })
                .show();
    }

    @Override
    public boolean onJsAlert(final WebView view, String url, String message, final JsResult jsResult) {
        // The alert is shown only when a view is present, and the page's JsResult is confirmed
        // when the user presses OK. Returning true tells WebView the app handles the alert instead
        // of its default dialog.
        if (view != null) new PromptDialog(context, userSession, view.getTitle(), message, "", "", context.getString(android.R.string.ok)) {
            @Override
            public void confirm() {
                super.confirm();
                // Handle Javascript confirm dialog
                if (jsResult != null)
                    jsResult.confirm();
            }
        }.show();
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        try {
            if (view != null) {
                if (context instanceof HTML_Activity) {
                    // Progress 100 hides the indicator, 1 to 99 shows a label such as 42%, and 0
                    // leaves it unchanged.
                    if (progress == 100)
                        ((HTML_Activity) context).hideLoading();
                    else if (progress > 0)
                        ((HTML_Activity) context).showLoading(progress + "%");
                }
            }
        }

        catch (Exception ex) {
            // On any error the indicator is hidden so it does not stay on screen.
            if (context instanceof HTML_Activity)
                ((HTML_Activity) context).hideLoading();
        }
    }

    @Override
    public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
        WebStorage.QuotaUpdater quotaUpdater) {
        // Same doubling as the database quota: 2 MB needed gives 4 MB.
        quotaUpdater.updateQuota(spaceNeeded * 2);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        boolean videoFound = false;
        if (view instanceof FrameLayout) {
            FrameLayout layout = (FrameLayout) view;
            View focused = layout.getFocusedChild();
            // A VideoView focused inside the full-screen frame is played by an external app and
            // the default custom view is skipped; any other view goes to WebChromeClient.
            if (focused != null && focused instanceof VideoView) {
                VideoView video = (VideoView) focused;
                AppUtils.openVideoExternally(context, userSession, video);
                videoFound = true;
            }
        }

        if (!videoFound) super.onShowCustomView(view, callback); // Let standard handler process
    }

    @TargetApi(21)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsgArray, WebChromeClient.FileChooserParams params) {
        // mime types specified in the form :  <input type="file" name="fileField" accept="application/pdf" id="theUpload" />
        String[] acceptTypes = params.getAcceptTypes();
        // Only the array callback is used on API 21 and later, and capture is empty, so
        // FileChooser picks the intent from the accept types alone. Returning true obliges the app
        // to answer the callback later, which FileChooser does through deliverResult.
        startFileChooser(null, uploadMsgArray, acceptTypes, "");
        return true;
    }
}
