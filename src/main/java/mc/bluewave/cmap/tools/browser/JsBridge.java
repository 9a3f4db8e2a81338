/*
 * Methods the page's JavaScript can call, run on a WebView background thread: session and network
 * queries, form posts handled by FormBuilder, and storing or checking cached credentials. Title
 * changes and validation outcomes are posted as ScopedBus events.
 */
package mc.bluewave.cmap.tools.browser;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import mc.bluewave.cmap.activities.HTML_Activity;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.form.UploadFormModel;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.SessionManager;
import mc.bluewave.cmap.tools.eventbus.ScopedBus;
import mc.bluewave.cmap.tools.eventbus.UpdateAppTitleEvent;
import mc.bluewave.cmap.tools.eventbus.ValidateCachedUserEvent;
import mc.bluewave.cmap.tools.form.FormBuilder;

public class JsBridge {
    private final WebView webView;
    private final HTML_Activity activity;
    private final AppPrefs userSession;
    private FormBuilder formHandler;

    public JsBridge(HTML_Activity activity, AppPrefs userSession, WebView webView) {
        this.activity = new WeakReference<>(activity).get();
        this.userSession = userSession;
        this.webView = new WeakReference<>(webView).get();
    }

    @JavascriptInterface
    public boolean biometricAuthenticationAvailable() {
        // The answer comes from SessionManager's session state for the activity.
        return SessionManager.hasValidSession(activity);
    }

    @JavascriptInterface
    public boolean onLine() {
        return HttpRequestManager.isNetworkAvailable(activity);
    }

    @JavascriptInterface
    public String post(String json) {
        boolean complete = true;

        // Parse the json
        UploadFormModel formData = UploadFormModel.Parse(activity, userSession, json);
        // FormBuilder is created on the first post and reused; a json that fails to parse leaves
        // complete true and skips processing.
        if (formHandler == null)
            formHandler = new FormBuilder(activity);

        // Handle the post
        if (formData != null) {
            complete = formHandler.processForm(formData);
        }

        // Bridge calls come off the main thread, so this normally pauses 500 ms before the result
        // is built.
        AppUtils.sleepIfNotMainThread(500);
        return formHandler.buildResult(complete);
    }


    @JavascriptInterface
    public void setCachedUser(String api_key, String provider, boolean biometric, boolean keep_signed_in) {
        // Stores the credentials and both preferences without checking them, unlike
        // validateCachedUser.
        SessionManager.storeCredentials(userSession, api_key, provider);
        userSession.storeStayConnected(keep_signed_in);
        userSession.storeBiometricAuth(biometric);
    }

    @JavascriptInterface
    public void setHeaderTitle(String title) {
        new ScopedBus().post(new UpdateAppTitleEvent(title));
    }

    @JavascriptInterface
    public boolean validateCachedUser(String api_key, String provider, boolean biometric, boolean keep_signed_in) {
        boolean valid = SessionManager.verifyCredentials(userSession, api_key, provider);
        // Preferences change only on a valid match; the event is posted and the result returned
        // either way.
        if (valid) {
            userSession.storeStayConnected(keep_signed_in);
            userSession.storeBiometricAuth(biometric);
        }
        new ScopedBus().post(new ValidateCachedUserEvent(valid));
        return valid; // Send result back to web page
    }
}
