/*
 * Drives a WebView's navigation for the app's HTML screens. For each link it decides whether to
 * load in place, open it externally, pass it on as a dashboard link, resolve an intent URL or
 * dispatch a command, and it turns load and SSL failures into cached error pages or messages. The
 * constructor fixes a set of flags (internal, useWebView, toolbar, header) that steers every
 * callback. onPageStarted records the current URL globally so onReceivedError can tell a failure
 * of the page itself from one of its resources. onPageFinished marks the page ready half a second
 * later, which gates the external-host check in shouldOverrideUrlLoading.
 */
package mc.bluewave.cmap.tools.browser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.activities.HTML_Activity;
import mc.bluewave.cmap.command.CommandFactory;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.WebCacheBuilder;
import mc.bluewave.cmap.tools.http.pinning.CertificatePinLookup;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

public class BrowserWebViewClient extends WebViewClient {

    private Context context;
    private CatalogStore session;
    private Fragment fragment;
    private AlertDialog sslDialog;
    private AppPrefs settings;
    private Bundle bundle;

    private String startUrl;

    /**
     * Stays false until 500 ms after a page finishes. While false, shouldOverrideUrlLoading skips
     * the same-host check, so no link is sent to the external browser. The value is also handed to
     * commands.
     */
    private boolean pageReady;
    private String referrer = "";
    private String extraData = "";
    private String baseUrl;
    private boolean isInternal = false;
    private boolean allowReload = false;
    /**
     * Set when shouldOverrideUrlLoading takes an http(s) link. In internal mode the next finished
     * page clears it instead of advancing the helper's queue.
     */
    private boolean urlOverridden = false;
    private boolean useWebView = false;
    private boolean showToolbar = false;
    private boolean headerVisible = true; // visible by default

    private WebCacheBuilder webHelper;
    /**
     * Set after an error page or message. The next finished non-internal page clears the history,
     * if a start URL is set, and resets this flag.
     */
    private boolean errorShown = false;

    /**
     * Only settings gets a default, built from the context, when null. Every other argument is
     * stored as given, so a null referrer or extraData replaces the empty-string field defaults.
     */
    public BrowserWebViewClient(Context context,
                         AppPrefs settings,
                         CatalogStore session,
                         String startUrl,
                         String baseUrl,
                         Fragment fragment,
                         WebCacheBuilder helper,
                         boolean isInternal,
                         boolean allowReload,
                         String referrer,
                         String extraData,
                         boolean useWebView,
                         boolean showToolbar,
                         boolean headerVisible,
                         Bundle bundle)
    {
        WeakReference<Context> weakContext = new WeakReference<>(context);
        this.context = weakContext.get();

        // if null create from default prefs
        this.settings = settings == null ? AppPrefs.create(this.context) : settings;
        this.session = session;

        this.fragment = fragment;
        this.bundle = bundle;
        this.startUrl = startUrl;
        this.baseUrl = baseUrl;
        this.webHelper = helper;
        this.pageReady = false;
        this.allowReload = allowReload;
        this.isInternal = isInternal;
        this.useWebView = useWebView;
        this.showToolbar = showToolbar;
        this.headerVisible = headerVisible;
        this.referrer = referrer;
        this.extraData = extraData;
    }

    /**
     * The alert is built once and reused for later SSL errors. Its buttons are bound to the latest
     * view and handler only while it is hidden, so an error arriving while it is open does not
     * rebind them.
     */
    private void showSslErrorDialog(final WebView view, final SslErrorHandler handler) {

        if (this.sslDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context)
                    .setTitle(AppUtils.getLocalizedString(this.context, this.settings, "L_SSLErrorTitle_Text"))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(AppUtils.getLocalizedString(this.context, this.settings, "L_SSLErrorMessage_Text"))
                    .setCancelable(false);

            this.sslDialog = builder.create();
        }

        if (!this.sslDialog.isShowing()) {
            // Both buttons end in cancelAndShowNotPrivate; only this one also raises the
            // application-wide cancelled flag.
            this.sslDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // A certificate that failed checking is never trusted: the load stops here too.
                    cancelAndShowNotPrivate(view, handler);
                    CmapApplication.isCancelled = true;
                }
            });

            // The negative button closes the dialog explicitly before cancelling the load, and it
            // leaves the cancelled flag untouched.
            this.sslDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppUtils.getLocalizedString(this.context, this.settings, "L_Cancel_Text"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    cancelAndShowNotPrivate(view, handler);
                }
            });

            this.sslDialog.show();
        }
    }

    /**
     * Packs the current page state (ready flag, start and base URL, referrer, extra data, header
     * visibility) into a transfer object for the command dispatcher. A null settings or session is
     * replaced by a fresh instance for this call only; the fields keep their value.
     */
    private void launchCmd(final WebView view, String url) {
        final CmdTransferObject obj = new CmdTransferObject(
                this.context,
                this.fragment,
                this.bundle,
                view,
                url,
                this.pageReady,
                this.startUrl,
                this.baseUrl,
                this.referrer,
                this.extraData);

        obj.isHeaderVisible(this.headerVisible);

        final AppPrefs settings = this.settings == null ? AppPrefs.create(context) : this.settings;
        final CatalogStore session = this.session == null ? new CatalogStore(context) : this.session;

        CommandFactory.dispatch(settings, session, obj);
    }

    /**
     * Cancels the SSL load and replaces the page with the cached "connection not private" text. It
     * also sets errorShown so the next finished page clears history, and when hosted in
     * HTML_Activity it sets that activity's pageLoading flag.
     */
    private void cancelAndShowNotPrivate(WebView view, SslErrorHandler handler) {
        handler.cancel();
        WebCacheBuilder.showCachedHtml(this.context, this.settings, view, "L_Connection_Not_Private_Text");

        errorShown = true;

        if (this.context instanceof HTML_Activity) {
            ((HTML_Activity) this.context).pageLoading = true;
        }
    }

    /**
     * In internal mode, a finished page that was not reached through an overridden link advances
     * the helper's queue, while one that was only resets urlOverridden. In external mode, history
     * may be trimmed and the title-bar style is applied after every load.
     */
    private void handlePageFinished(WebView view, String url) {
        if (this.isInternal) {
            if (!this.urlOverridden) {
                this.webHelper.processNextItem();
                if (this.isInternal) {
                    return;
                }
                this.urlOverridden = true;
                return;
            }

            this.urlOverridden = false;

        } else {
            clearHistoryIfNeeded(view, url);
            TitleBarStyler.applyStyle(this.settings, view);
            AppUtils.logInfo("[HTML]", "Style");
        }
    }

    // clear history after an error or when back on the start or home page
    private void clearHistoryIfNeeded(WebView view, String url) {

        if (!AppUtils.isNullOrEmpty(this.startUrl)
                && (errorShown || url.equalsIgnoreCase(this.startUrl) || url.contains(AppUtils.getHomeUrl(this.context, this.settings)))) {
            view.clearHistory();
            errorShown = false;
            AppUtils.logInfo("[HTML]", "history cleared");
        }
    }

    @Override
    public void onLoadResource(WebView view, String s) {
        super.onLoadResource(view, s);
        AppUtils.logDebug("[HTML]", "onLoadResource: " + s);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AppUtils.logDebug("[HTML]", "onPageFinished: " + url);
        // Flushes the cookies held in memory to storage so the finished page's cookies persist.
        CookieSyncManager.getInstance().sync();

        // pageReady is raised 500 ms later on the main thread, not at once, so links tapped in
        // that window skip the same-host check. Nothing in this class sets it back to false.
        new Handler(Looper.getMainLooper()).postDelayed (
        new Runnable() {
            @Override
            public void run() {
                // Callback when webpage has finished loading
                pageReady = true;
            }
        }, 500);

        // Runs at once, before the delayed ready flag is set.
        handlePageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Stored globally so onReceivedError can compare a failing URL with the page being loaded.
        CmapApplication.currentRequestUrl = url;
        AppUtils.logDebug("[HTML]", "onPageStarted: " + url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        // Internal loads never report errors. For others, a failure of the page itself stops
        // loading and shows the cached page with an empty message key. A failing resource is
        // ignored while the network is up; otherwise the shared error or no-connection message is
        // shown.
        if (!this.isInternal) {
            if (failingUrl.equalsIgnoreCase(CmapApplication.currentRequestUrl)) {
                view.stopLoading();
                WebCacheBuilder.showCachedHtml(context, settings, view, "");
            } else {
                // other errors are ignored while the network is available
                if (HttpRequestManager.isNetworkAvailable(context)) {
                    return;
                }

                AppUtils.showErrorOrNoConn(context, settings);
            }

            // Reached only in the two branches that showed something; the ignored case has already
            // returned.
            errorShown = true;
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Reduces the resource-request overload to the legacy signature so both API paths share
        // one handler. Resource failures arrive here too and are sorted out by the URL comparison.
        this.onReceivedError(
                view,
                error.getErrorCode(),
                error.getDescription().toString(),
                request.getUrl().toString());
    }

    // Certificate pinning and SSL checks
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        AppUtils.logDebug("[HTML]", "onReceivedSslError: " + error);

        // A pinned host is always cancelled, with the not-private page unless in internal mode. An
        // unpinned host in internal mode is cancelled silently, and otherwise the dialog is shown,
        // whose buttons also cancel. handler.proceed() is never called here.
        if (CertificatePinLookup.isPinnedHost(
                this.settings,
                error.getUrl())) {
            if (!this.isInternal) {
                cancelAndShowNotPrivate(view, handler);
                return;
            }

            handler.cancel();

        } else if (isInternal) {
            handler.cancel();

        } else {
            // show ssl dialog
            showSslErrorDialog(view, handler);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true for a null or empty URL suppresses the load entirely.
        if (AppUtils.isNullOrEmpty(url)) {
            return true;
        }

        AppUtils.logDebug("[HTML]", "shouldOverrideUrlLoading " + url);
        // Every URL beginning with "http" is taken over here, and urlOverridden is set before any
        // branch runs, including those that end in the error message.
        if (url.startsWith("http")) {
            this.urlOverridden = true;

            // In useWebView mode the link loads in place when online; when offline it falls
            // through to the shared error message below.
            if (this.useWebView) {
                if (HttpRequestManager.isNetworkAvailable(this.context)) {

                    view.loadUrl(url);
                    return true;
                }
            } else {
                // Off-host links open externally only once the page is ready; before then they
                // continue to the in-app checks.
                if (this.pageReady) {
                    // check the web domain
                    boolean sameHost = WebCacheBuilder.isSameHost(this.context, this.settings, url);
                    if (!sameHost) {
                        AppUtils.openExternalWebPage(
                                this.context,
                                url,
                                this.headerVisible,
                                this.referrer,
                                this.extraData,
                                this.showToolbar);

                        AppUtils.logInfo("[HTML]", "Start New WebView External Configuration");
                        return true;
                    }
                }

                // Links the helper consumes as dashboard links stop here.
                if (WebCacheBuilder.handleDashboardLink(
                        this.context,
                        this.settings,
                        this.session,
                        url,
                        this.extraData)) {
                    return true;
                }

                // ok to load url
                if (HttpRequestManager.isNetworkAvailable(this.context)) {
                    view.loadUrl(url);
                    return true;
                }

                // no internet access
                if (this.context instanceof HTML_Activity) {
                    if (!AppUtils.isNullOrEmpty(this.startUrl)
                            && url.equalsIgnoreCase(this.startUrl)) {
                        ((HTML_Activity)this.context).onContentPause();
                        return true;
                    }
                }
            }

            // Reached when offline and no earlier branch consumed the link.
            AppUtils.showErrorOrNoConn(this.context, this.settings);
        }
        else if (this.fragment != null && !this.isInternal) {
            if (url.startsWith("intent://")) {
                AppPrefs settings = this.settings == null ? AppPrefs.create(this.context) : this.settings;
                AppUtils.handleIntentUrl(settings, view, url);
            }
            else {
                // other schemes are handled as commands
                launchCmd(view, url);
            }
        }

        // Every path returns true, so the WebView never loads a URL on its own; each load goes
        // through view.loadUrl above.
        return true;
    }

}
