/*
 * Hosts a WebView that shows one page of the app, chosen by the URL and flags in the intent
 * extras. Loading starts once setPageSource supplies the source fragment. loadContent then picks a
 * direct WebView load, a cached copy, the web-login helper, or PageLoadTask. PageLoadTask reads
 * the page from the cache or the server on a background thread, then displays it, stores it, or
 * hands a redirect command to CommandFactory. The isLoading flag blocks repeated loads and makes
 * the WebView ignore touches, and historyStack holds page titles: onMessage pushes them,
 * hideLoading pops one after a back step, and the top one is shown in the header.
 */
package mc.bluewave.cmap.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.Stack;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.analytics.AnalyticsTracker;
import mc.bluewave.cmap.e.ActivityCallbacks;
import mc.bluewave.cmap.e.FragmentCallbacks;
import mc.bluewave.cmap.e.MessageCallbacks;
import mc.bluewave.cmap.command.CommandFactory;
import mc.bluewave.cmap.command.PostMediaCommand;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.hosting.EmbeddedActivityFragment;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.SessionManager;
import mc.bluewave.cmap.tools.WebCacheBuilder;
import mc.bluewave.cmap.tools.browser.BrowserWebViewClient;
import mc.bluewave.cmap.tools.browser.HtmlChromeClient;
import mc.bluewave.cmap.tools.browser.JsBridge;
import mc.bluewave.cmap.tools.eventbus.PermissionEvent;
import mc.bluewave.cmap.tools.eventbus.ScopedBus;
import mc.bluewave.cmap.tools.image.ImageUtils;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

public class HTML_Activity extends FragmentActivity implements View.OnTouchListener, ActivityCallbacks, MessageCallbacks {

    private ProgressBar progressBar;
    private TextView progressText;
    private Bundle extras;
    private ViewGroup webContainer;
    private LocationManager locationManager;
    /**
     * Titles of the pages visited inside this WebView, seeded with the starting title; the top
     * entry is the one shown in the header.
     */
    private Stack<String> historyStack;
    private final String notificationsTag = "Notifications page";
    /**
     * pageBody is shared with PageLoadTask, which fills it on the background thread and trims and
     * reads it on the UI thread.
     */
    private String itemUrl, pageTitle, pageBody = "", pageVersion = "";
    private boolean isPush, isExternal, headerVisible = true, isLoginPage, fromFlipView,
            isHomeScreen, isOffline, isResourceOnly, isLastCached, noUserTruck, appMenu = true, isLostPwdPage, isLoading;
    private EmbeddedActivityFragment pageSource;
    private AppPrefs session;
    private String analyticTag = "";
    public WebView webView;
    /**
     * handleBackPressed resets pageLoading to false whenever it does not consume the back press.
     */
    public boolean pageLoading;
    private WebCacheBuilder urlHelper;
    private JsBridge jsInterface;
    private HtmlChromeClient chromeClient;
    private ScopedBus eventBus = new ScopedBus();
    private CatalogStore catalogStore;



    //*********************************************** INIT


    private void readArguments(Bundle src) {
        if (src != null) {
            itemUrl = WebCacheBuilder.ensureHttpPrefix(src.getString("Item_URL"));
            // A missing or empty URL still needs a WebView so the cached page can be shown in its
            // place; the remaining extras are then left unread.
            if (AppUtils.isNullOrEmpty(itemUrl)) {
                initWebView();
                goBackOrFinish(false);
            } else {
                AppUtils.logInfo("[HTML PATH]", itemUrl + "");
                headerVisible = src.getBoolean("HeaderVisible", true);
                pageTitle = src.getString("title");
                pageVersion = src.getString("version");
                // When "externe" is absent, a URL on a host other than the configured one counts
                // as external.
                isExternal = src.getBoolean("externe", !WebCacheBuilder.isSameHost(this, session, itemUrl));
                isHomeScreen = src.getBoolean("isHomeScreen", false);
                isPush = src.getBoolean("Push", false);
                isLoginPage = src.getBoolean("loginPage", false);
                isLostPwdPage = src.getBoolean("lostPwdPage", false);
                isOffline = src.getBoolean("offline", false);
                isResourceOnly = src.getBoolean("resource_only", false);
                isLastCached = src.getBoolean("last_cached", false);
                noUserTruck = src.getBoolean("noUserTruck", false);
                analyticTag = src.getString("analytic_tag");
                fromFlipView = src.getBoolean("fromFlipView", false);
                appMenu = src.getBoolean("appMenu", true);
                extras = src.getBundle("extras");
            }
        }
    }



    public void setPageSource(EmbeddedActivityFragment src) {
        // Only a call made while no source is stored starts loading; once a source is set, further
        // calls do nothing.
        if (pageSource == null) {
            pageSource = src;
            //Start loading
            if (webView == null)
                initWebView();
            loadContent();
        }
    }



    private void initWebView() {
        //init webview
        setContentView(AppResources.LayoutIds.html_fragment);
        webContainer = (ViewGroup) findViewById(AppResources.ViewIds.top);
        webView = (WebView) webContainer.findViewById(AppResources.ViewIds.web);
        webView.setOnTouchListener(this);
        // The bridge is created for every WebView, but configureWebView attaches it only for
        // same-host URLs.
        jsInterface = new JsBridge(this, session, webView);
        initProgressViews();
    }



    private void initProgressViews() {
        progressText = (TextView) webContainer.findViewById(AppResources.ViewIds.progress_text);
        progressText.setTextColor(CmapApplication.loadingTextColor);
        progressBar = (ProgressBar) webContainer.findViewById(AppResources.ViewIds.progress);
    }



    private void loadContent() {
        // This guard stops a second load from starting while a shown loading state is still
        // active.
        if (!isLoading) {
            if (webView != null) {
                //Start fetching HTML cache
                if (HttpRequestManager.isNetworkAvailable(this))
                    WebCacheBuilder.prepareAndLoad(this, webView, null, new Runnable() {
                        @Override
                        public void run() {
                            loadContentInBackground();
                        }
                    });
                else if (isExternal)
                    goBackOrFinish(false);
                else
                    loadContentInBackground();
            } else {
                // initWebView assigns webView, so the repeated call takes the other branch.
                initWebView();
                loadContent();
            }
        }
    }



    private void showGpsDialog() {
        if (locationManager == null)
            locationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        // The message depends on whether the GPS provider is currently enabled; a missing
        // LocationManager counts as disabled.
        AppUtils.showMessageToast(this, getString(locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? AppResources.StringIds.__gps_disabled_try_again : AppResources.StringIds.__gps_enabled_try_again));
    }



    private void loadContentInBackground() {
        // WebView methods must be called on the UI thread, so the body is handed to
        // AppUtils.runOnUiThread together with this activity.
        AppUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView == null)
                    initWebView();
                configureWebView();
                // There are three paths. A web-login page loads through the cache helper and
                // re-checks the session when biometric login is set. An offline page that is not
                // resource-only goes through PageLoadTask. Anything else loads the URL directly,
                // or shows the cached page when there is no network.
                if (isLoginPage && CmapApplication.isWebLogin) {
                    loadUrlWithHelper(itemUrl);
                    if (session.isBiometricAuth())
                        SessionManager.validateSession(HTML_Activity.this, getSupportFragmentManager(), session);
                } else if (isOffline && !isResourceOnly)
                    loadAsync(itemUrl);
                else
                    //Load page
                    if (HttpRequestManager.isNetworkAvailable(HTML_Activity.this))
                        webView.loadUrl(itemUrl);
                    else
                        WebCacheBuilder.showCachedHtml(HTML_Activity.this, session, webView, "");
            }
        }, this);
    }



    private void loadUrlOnUiThread(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }



    /**
     * A reload happens only for a submitted flow that is not yet completed. isReconnecting is cleared
     * either way.
     */
    private void resetPendingFlags() {
        if (CmapApplication.sessionReconnected && !CmapApplication.isCompleted) {
            loadContent();
            CmapApplication.sessionReconnected = false;
        }
        CmapApplication.isReconnecting = false;
    }



    //************************************* UTILITIES


    private boolean canGoBackInWebView() {
        return webView != null && webView.getUrl() != null && !webView.getUrl().equalsIgnoreCase(itemUrl) && webView.canGoBack();
    }



    @Override
    public void dispatchTouch(MotionEvent event) {
        // Sends the event to the activity's own onTouchEvent rather than to the WebView.
        super.onTouchEvent(event);
    }



    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the event, so the WebView ignores touches while loading is
        // shown.
        return isLoading;
    }




    //***************************************** CALLBACKS


    //** EVENT CALLBACKS


    @Override
    public void onMessage(String message) {
        // Titles are recorded only while not stepping back and when away from the starting URL.
        // The stack is seeded on first use with the start title, or with an empty one on the home
        // screen. For example, start title "News" and then message "Article" give [News, Article],
        // and "Article" goes in the header.
        if (!isGoingBack && canGoBackInWebView()) {
            if (historyStack == null) {
                historyStack = new Stack<String>();
                historyStack.push(isHomeScreen ? "" : pageTitle);
            }
            historyStack.push(message);
            TitleBarStyler.refreshHeader(this, session, message);
        }
    }

    //** ACTIVITY


    @Override
    public void onContentActivityResult(int requestCode, int resultCode, Intent data) {
        // Results can arrive before setPageSource has run, so the views are created here if they
        // are missing.
        if (webView == null) {
            initWebView();
        }
        // Request codes 0 to 3 are media results, 5 goes to the chrome client's file chooser when
        // one is set, and 6 re-checks GPS; any other code shows a toast.
        switch (requestCode) {
            case 0:
            case 1:
            case 2:
            case 3:
                new PostMediaCommand(this, session).onActivityResult(requestCode, resultCode, data);
                break;
            case 5:
                if (chromeClient != null && chromeClient.fileChooser != null)
                    chromeClient.fileChooser.onActivityResult(resultCode, data);
                break;
            case 6:
                showGpsDialog();
                break;
            default:
                AppUtils.showMessageToast(HTML_Activity.this, "Not implemented !");
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        // Codes 0 and 1 are posted to the main thread and sent on the event bus as a
        // PermissionEvent; other codes get the default handling.
        switch (requestCode) {
            case 0:
            case 1:
                //Pass event on through the bus
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first entry of grantResults is passed on. An empty result counts as denied.
                        eventBus.post(new PermissionEvent(requestCode, grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED));
                    }
                });
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The platform result goes into the same handler as results forwarded through the
        // callbacks interface, so both paths share one switch.
        onContentActivityResult(requestCode, resultCode, data);
    }





    //*************************************** WEB VIEW CONFIG


    public void configureWebView() {
        if (webView != null) {
            WebCacheBuilder.configureWebView(this, webView, isExternal, true);
            webView.setWebViewClient(new BrowserWebViewClient(this, session, catalogStore, itemUrl, pageVersion, pageSource, urlHelper, false, isOffline, pageTitle, analyticTag, isExternal, isLoginPage, headerVisible, extras));
            webView.setDownloadListener(WebCacheBuilder.createDownloadListener(this, session, webView));
            chromeClient = new HtmlChromeClient(this, session);
            webView.setWebChromeClient(chromeClient);
            // The "__cmap" JavaScript interface is attached only when the URL is on the configured
            // host and removed otherwise, so a reused WebView does not keep it for another host.
            if (WebCacheBuilder.isSameHost(this, session, itemUrl))
                webView.addJavascriptInterface(jsInterface, "__cmap");
            else
                webView.removeJavascriptInterface("__cmap");
        }
    }




    //**************************************** USECASES


    public void showLoading(final String text) {
        try {
            // The flag is set before the UI update is posted, so loadContent and onTouch see it at
            // once.
            isLoading = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressText != null) {
                        progressText.setText(text);
                        progressText.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.VISIBLE);

                }
            });
        } catch (Exception e) {
        }
    }



    public void hideLoading() {
        try {
            isLoading = false;
            if (progressText != null)
                progressText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressText.setVisibility(View.GONE);
                    }
                }, 300);
            if (progressBar != null)
                progressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                }, 300);
            // Finishes a back step started in handleBackPressed: the title of the page just left
            // is popped and the header shows the new top. For example, [News, Article] becomes
            // [News], with "News" in the header.
            if (isGoingBack) {
                historyStack.pop();
                onRefresh();
                isGoingBack = false;
            }
        } catch (Exception e) {
        }
    }



    public void loadAsync(String url) {
        // PageLoadTask reads and writes the cache through urlHelper, so urlHelper is created
        // before the task starts.
        if (urlHelper == null)
            urlHelper = new WebCacheBuilder(this, session);
        new PageLoadTask().execute(url);
    }



    public void goBackOrFinish(boolean finish) {
        // Inside a parent that implements FragmentCallbacks, finishing means re-enabling the
        // parent's swiping rather than closing this activity; false shows the cached page instead.
        // The event bus is paused in every case.
        if (finish) {
            if (getParent() instanceof FragmentCallbacks)
                ((FragmentCallbacks) getParent()).setSwipeEnabled(true);
            else
                finish();
        } else //Show cache
            WebCacheBuilder.showCachedHtml(this, session, webView, "");
        eventBus.paused();
    }



    public void loadUrlWithHelper(String url) {
        if (urlHelper == null)
            urlHelper = new WebCacheBuilder(this, session);
        urlHelper.loadHtmlInto(url, webView);
    }


    /**
     * Set by handleBackPressed when the WebView steps back, and cleared in hideLoading after the
     * header is updated; while it is set, onMessage records no titles.
     */
    private boolean isGoingBack;

    @Override
    public boolean isInteractive() {
        // Pages opened with appMenu false report themselves as interactive, which
        // FlipView_Activity uses to suppress its main menu.
        return !appMenu;
    }



    //********************************************** STATE

    @Override
    public void onContentResume() {
        // Nothing is tracked when noUserTruck is set. Otherwise the home screen is tracked first,
        // then push pages under the notifications tag, then the page's own tag if it has one.
        if (!noUserTruck) {
            if (isHomeScreen)
                AnalyticsTracker.trackHome(this, session);
            else if (isPush)
                AnalyticsTracker.trackPage(this, session, notificationsTag);
            else if (AppUtils.isNullOrEmpty(analyticTag))
                return;
            else
                AnalyticsTracker.trackPage(this, session, analyticTag);
        }
    }



    @Override
    public boolean handleBackPressed() {
        try {
            // Login pages and pages still marked as loading never step back in the WebView. Any
            // exception shows an error or no-connection message and falls through to false.
            if (!isLoginPage && !pageLoading) {
                //Check history
                if (canGoBackInWebView()) {
                    webView.goBack();
                    isGoingBack = true;
                    return true;
                }
            }
        } catch (Exception e) {
            AppUtils.showErrorOrNoConn(this, session);
        }
        pageLoading = false;
        return false;
    }



    @Override
    public void onContentPause() {
        // Pausing re-runs loadContent, which the isLoading guard stops while a load is still
        // shown.
        loadContent();
    }



    //************************************ STATE


    @Override
    public void onRefresh() {
        // The header is refreshed only for internal pages with a visible header and a non-empty
        // title history.
        if (!isExternal && headerVisible && historyStack != null && !historyStack.empty())
            TitleBarStyler.refreshHeader(this, session, historyStack.peek());
    }




    //********************************************************


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Session
        session = AppPrefs.create(this);
        // onCreate only reads the arguments; the WebView is built and loaded later, through
        // setPageSource or onResume.
        if (AppUtils.isConfigured(session)) {
            //Database
            catalogStore = new CatalogStore(this);
            //Read arguments
            readArguments(getIntent().getExtras());

        } else
            AppUtils.handleInvalidSession(this);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // A push page requests a fresh notification count first; the WebView is then stopped,
        // detached from its container and destroyed before the reference is dropped.
        if (webView != null) {
            if (isPush)
                new HttpRequestManager(this).requestNotifCount();
            new CatalogStore(this).saveCacheFilesToDelete();
            webView.stopLoading();
            webContainer.removeAllViews();
            webView.destroy();
            webView = null;
        }
        pageSource = null;
        ImageUtils.releaseCachedImage();
        CmapApplication.currentRequestUrl = null;
        if (jsInterface != null && webView != null)
            webView.removeJavascriptInterface("__cmap");
        AppUtils.logWithLevel("[HTML]", "Destroyed", Log.DEBUG);
    }


    //********************************************* MENU AND KEYS


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is left unhandled here; other keys go to the parent activity when this one is
        // embedded.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return false;
        else
            return (getParent() != null) ? getParent().onKeyDown(keyCode, event) : super.onKeyDown(keyCode, event);
    }



    @Override
    public boolean onSearchRequested() {
        // Search is disabled on the login and lost-password pages.
        return !isLoginPage && !isLostPwdPage;
    }



    //******************************************* RESUME

    @Override
    public void onResume() {
        super.onResume();
        if (AppUtils.isConfigured(session)) {
            if (webView == null)
                initWebView();
            // Login pages skip reconnection handling and analytics, while the event bus is resumed
            // for every configured session.
            if (webView != null && !isLoginPage) {
                if (CmapApplication.isReconnecting)
                    resetPendingFlags();
                onContentResume();
            }
            eventBus.resumed();
        } else {
            AppUtils.handleInvalidSession(this);
        }
    }



    public ScopedBus getEventBus() {
        return eventBus;
    }


    //****************************************************** LOAD URL ASYNC


    private class PageLoadTask extends AsyncTask<String, Void, Boolean> {

        /**
         * rawBody keeps the unsplit server response so the cache stores it as received; it stays
         * empty for cached pages, which are then not written again.
         */
        private String baseUrl, url, rawBody = "", mimeType = "text/html";
        private boolean fetchedOnline = false;



        private void splitBaseUrl() {
            //Get server url (reserved) and body
            try {
                baseUrl = pageBody.substring(0, pageBody.indexOf("_CMAP-BASE-URL_"));
                pageBody = pageBody.substring(pageBody.indexOf("_CMAP-BASE-URL_") + 15);
            } catch (IndexOutOfBoundsException ex) {
                //No server url passed
                pageBody = "";
            }
        }



        private void loadBody() {
            // Hiding the loading views first also finishes any pending back step.
            hideLoading();
            if (!AppUtils.isNullOrEmpty(pageBody)) {
                //Write to system
                if (!AppUtils.isNullOrEmpty(rawBody)) {
                    try {
                        // The third argument is true for last-cached pages, during a forced
                        // reload, and on the home screen.
                        urlHelper.saveStreamToCache(AppUtils.openAssetStream(rawBody), isLastCached || CmapApplication.forcePageReload || isHomeScreen, url, pageVersion);
                    } catch (UnsupportedEncodingException ueex) { }
                }
                //Load
                webView.loadDataWithBaseURL(baseUrl, pageBody, mimeType, "UTF-8", null);
            } else
                loadUrlOnUiThread(url);
            // forcePageReload is a one-shot flag, cleared after any load, whether cached or fresh.
            CmapApplication.forcePageReload = false;
        }



        protected Boolean fetchContent(String... params) {
            url = params[0];
            baseUrl = url;
            //Try from cache first
            pageBody = urlHelper.readCachedText(url, pageVersion);
            // The server is asked only when online and either the cache is empty, the cache holds
            // a redirect command, the page is marked last-cached, or a reload is forced. Offline,
            // the cached body is used as it is.
            if (HttpRequestManager.isNetworkAvailable(HTML_Activity.this) && (AppUtils.isNullOrEmpty(pageBody) || pageBody.startsWith("CMAP-CMD-REDIRECT:") || isLastCached || CmapApplication.forcePageReload)) {
                //Fetch from server
                pageBody = HttpRequestManager.httpGet(HTML_Activity.this, session, url);
                // fetchedOnline is true only when the server returned a non-empty body.
                fetchedOnline = !AppUtils.isNullOrEmpty(pageBody);
            }
            if (!AppUtils.isNullOrEmpty(pageBody)) {
                //Normalize result
                pageBody = AppUtils.replaceFormTokens(pageBody);
                return true;
            }
            return false;
        }



        protected void onContentFetched(Boolean success) {
            try {
                // Runs on the UI thread after the fetch, and checks the session again before
                // anything is shown.
                if (AppUtils.isConfigured(session)) {
                    //Get content
                    if (success) {
                        if (fetchedOnline) {
                            // Only a body fetched online is kept for caching, and it is captured
                            // before the base URL is split off.
                            rawBody = pageBody;
                        }
                        if (pageBody.contains("_CMAP-BASE-URL_")) {
                            splitBaseUrl();
                        }
                        //Intercept commands
                        if (pageBody.startsWith("CMAP-CMD-REDIRECT:"))
                            CommandFactory.dispatch(session, catalogStore, new CmdTransferObject(HTML_Activity.this, pageSource, extras, webView, pageBody, false, url, pageVersion, pageTitle, analyticTag));
                        else
                            loadBody();
                    } else {
                        //Hide animation
                        hideLoading();
                        //Show cache
                        WebCacheBuilder.showCachedHtml(HTML_Activity.this, session, webView, "");
                    }
                } else
                    AppUtils.handleInvalidSession(HTML_Activity.this);
            } catch (Exception ex) {/*Do nothing*/}
        }



        @Override
        protected Boolean doInBackground(String... params) {
            return fetchContent(params);
        }



        @Override
        protected void onPostExecute(Boolean result) {
            onContentFetched(result);
        }



        @Override
        protected void onPreExecute() {
            //Show waiting
            showLoading("2%");
            super.onPreExecute();
        }

    }

}
