/*
 * Sends requests to the portal server and turns each raw reply into a short status string such as
 * "XML_OK", "AUTH_OK", "CONN_KO", "SESSION" or "Server-Error", which is delivered to a Handler
 * under the "RESPONSE" key. postAsync is the usual entry point: on a BackgroundLooperThread it
 * runs downloadCatalog for "CatalogItems", handleResponse when there is no body, or
 * handlePostResponse otherwise, and the last two are followed by sendResponse. The key string
 * picks the parser that stores the reply, and some keys chain further requests on the same thread
 * (Connection, then Settings or Languages, then the portal message). State is shared through
 * static fields on CmapApplication (baseUrl, currentRequestUrl, session and login flags) and
 * through this class's static dialog and refresh-view fields. Static helpers move cookies between
 * HttpHelper's cookie store and the WebView CookieManager, build request bodies and check
 * connectivity.
 */
package mc.bluewave.cmap.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.lang.ref.WeakReference;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.activities.StartManager;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.models.MultipartFileEntity;
import mc.bluewave.cmap.models.NameValuePair;
import mc.bluewave.cmap.parsers.CatalogParser;
import mc.bluewave.cmap.parsers.CommandParser;
import mc.bluewave.cmap.parsers.ConfigParser;
import mc.bluewave.cmap.parsers.LicensesParser;
import mc.bluewave.cmap.parsers.PlacesParser;
import mc.bluewave.cmap.parsers.LanguageParser;
import mc.bluewave.cmap.parsers.MessagesParser;
import mc.bluewave.cmap.parsers.PushNotificationParser;
import mc.bluewave.cmap.parsers.NotificationParser;
import mc.bluewave.cmap.parsers.CriterionParser;
import mc.bluewave.cmap.parsers.ServerErrorParser;
import mc.bluewave.cmap.parsers.SettingListParser;
import mc.bluewave.cmap.parsers.TagRulesParser;
import mc.bluewave.cmap.parsers.UserContextParser;
import mc.bluewave.cmap.tools.http.DefaultRetryPolicy;
import mc.bluewave.cmap.tools.http.DownloadListener2;
import mc.bluewave.cmap.tools.http.HttpHelper;
import mc.bluewave.cmap.tools.http.RequestBuilder;
import mc.bluewave.cmap.ui.dialogs.LoadingDialog;
import mc.bluewave.cmap.ui.pulltorefreshview.PullToRefreshScrollView;

/**
 * Each instance holds a weak Context and the AppPrefs built from it. Most instance methods read
 * and write CmapApplication statics, so separate instances still share that state.
 */
public class HttpRequestManager {
    /**
     * Held weakly so a pending request does not keep an Activity alive. Every use goes through
     * contextRef.get(), and the result is passed on as is, so the Context must still be alive
     * while a request runs.
     */
    private WeakReference<Context> contextRef;
    private AppPrefs configStore;
    /**
     * Static, so all instances share one slot. refreshNotifications stores the caller's dialog
     * here and notifsHandler dismisses and clears it, so a second refresh before the first reply
     * replaces the first dialog.
     */
    private static LoadingDialog loadingDialog;
    /**
     * Same lifecycle as loadingDialog: set by refreshNotifications and completed and cleared by
     * notifsHandler.
     */
    private static PullToRefreshScrollView pullRefreshView;

    /**
     * A no-argument Handler binds to the Looper of the thread that creates it, which here is the
     * thread that loads this class. requestPolicy and requestNotifCount reply to it, and it only
     * logs the status.
     */
    private static final Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String mResponse = msg.getData().getString("RESPONSE");
            AppUtils.logWithLevel("[response]", "" + mResponse, Log.DEBUG);
        }
    };

    /**
     * Receives the status of the "Docs_Notifs_Counts" request started by refreshNotifications. It
     * ends the dialog and the pull-to-refresh whatever the status is, then nulls both static
     * fields so a later reply does not act on them again.
     */
    private static final Handler notifsHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String mResponse = msg.getData().getString("RESPONSE");
            AppUtils.logWithLevel("[Documents Notifications Response]", "" + mResponse, Log.VERBOSE);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            if (pullRefreshView != null && pullRefreshView.isRefreshing()) {
                pullRefreshView.onRefreshComplete();
                pullRefreshView = null;
            }
        }
    };

    /**
     * Calls getKeyChains and buildUserAgent before any request is made. Their return values are
     * not kept here.
     */
    public HttpRequestManager(Context context) {
        super();
        contextRef = new WeakReference<Context>(context);
        configStore = AppPrefs.create(contextRef.get());
        configStore.getKeyChains();
        WebCacheBuilder.buildUserAgent(contextRef.get(), null);
    }

    /**
     * Builds a multipart form body in three stages: the command's query-string pairs, then the
     * form token from CmapApplication.appConfig, then one streamed part per posted file. getConfig
     * is called first, before appConfig is read for the token. A pair or file that throws is
     * skipped and the remaining parts are still added, so an unreadable file Uri leaves only that
     * file out of the body.
     */
    public static RequestBody buildFormBody(Context context, AppPrefs configStore, Command cmd) {
        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        configStore.getConfig();
        // Add the command's query string params
        ArrayList<NameValuePair> params = CommandParser.parseQueryString(cmd.getQueryString());
        for (NameValuePair param : params) {
            try {
                builder.addFormDataPart(param.name, param.value);
            } catch (Exception e) {
            }
        }
        // Add form token
        builder.addFormDataPart(CmapApplication.appConfig.getFormTokenName(), CmapApplication.appConfig.getFormTokenValue());

        if (!AppUtils.isListEmpty(cmd.getPost_Files())) {
            for (MultipartFileEntity value : cmd.getPost_Files()) {
                try {
                    // Every file is sent as binary/octet-stream, whatever its real type.
                    // value.Name is the file name in the part and value.post_param is the form
                    // field name.
                    MediaType mediaType = MediaType.parse("binary/octet-stream");
                    AppUtils.logInfo("[File Multipart]", " " + value.post_param);
                    builder.addFormDataPart(value.post_param, value.Name, HttpHelper
                            .createStreamBody(mediaType, context.getContentResolver().openInputStream(value.uri)));
                } catch (Exception e) {
                }
            }
        }

        return builder.build();
    }

    /**
     * Returns the redirect location reported by HttpHelper, not the body text. httpGet uses a
     * non-empty result to replace the body with a marker string.
     */
    public static String extractResponseText(Context context, Response response) {
        return HttpHelper.getRedirectLocation(response);
    }

    /**
     * Returns "" whenever the WebView cookie read throws. Only whether a cookie is present is
     * logged, never its value.
     */
    public static String readCookies(Context context, String url) {
        String cookie = "";
        try {
            CookieSyncManager.createInstance(context);
            cookie = AppUtils.removeNonBreakingSpaces(CookieManager.getInstance().getCookie(url));
        } catch (Exception ex) {
        }
        AppUtils.logDebug("[COOKIE]", AppUtils.isNullOrEmpty(cookie) ? "empty" : "present");
        return cookie;
    }

    /**
     * Returns one of four shapes: the body text; the redirect location followed by
     * "_CMAP-BASE-URL_" when HttpHelper reports one (for example, location L gives
     * "L_CMAP-BASE-URL_"); "CMAP-CMD-REDIRECT:" plus the status message when there is no body; or
     * "" when the response is null, the body is empty or anything throws.
     */
    public static String httpGet(Context context, AppPrefs configStore, String url) {
        String response = "";

        try {
            Response responseHttps = HttpHelper.get(WebCacheBuilder.resolveUrl(context, configStore, url));
            if (responseHttps == null) {
                return response;
            }

            if (responseHttps.body() != null) {
                // string() reads the whole body into memory before the redirect check, so a
                // redirected reply still has its body read and then discarded.
                String result = responseHttps.body().string();
                AppUtils.logWithLevel("[HTTP_GET]", ": " + result, Log.DEBUG);
                if (!AppUtils.isNullOrEmpty(result)) {
                    String baseUrl = extractResponseText(context, responseHttps);
                    response = AppUtils.isNullOrEmpty(baseUrl) ? result : (baseUrl + "_CMAP-BASE-URL_");
                }
                HttpHelper.closeBody(responseHttps.body());
            } else {
                String status = responseHttps.message();

                if (!AppUtils.isNullOrEmpty(status)) {
                    response = ("CMAP-CMD-REDIRECT:" + status);
                }

            }
        } catch (Throwable e) {
            // Catching Throwable also covers Errors. In that case the crash is reported at NORMAL
            // priority and the method returns "".
            CmapApplication.reportCrash(e, CrashReport.Priority.NORMAL);
            AppUtils.logInfo("[HTTP-GET-HTML]", "Error -->" + e.getMessage());
        } finally {
            // currentRequestUrl is reset after every request, whether it succeeded, failed or threw. The
            // same reset sits in the finally block of each request method.
            CmapApplication.currentRequestUrl = null;
        }
        return response;
    }

    /**
     * Runs synchronously on the caller's thread. getLanguage is called so that
     * CmapApplication.currentLanguage can be read, and the request goes through handleResponse
     * under the "Language" key, so MessagesParser stores the reply and "XML_OK" comes back on
     * success.
     */
    private String requestPortalMessage(Handler mHandler) {
        String portalMessageUrl = CmapApplication.baseUrl + "activportalmessage.asp";
        configStore.getLanguage();
        if (CmapApplication.currentLanguage != null && !AppUtils.isNullOrEmpty(CmapApplication.currentLanguage.getID())) {
            // The Language parameter is added only when currentLanguage has a non-empty ID. Otherwise the
            // URL has no query string.
            portalMessageUrl = portalMessageUrl + "?Language=" + CmapApplication.currentLanguage.getID();
        }
        return handleResponse(mHandler, portalMessageUrl, "Language");
    }

    /**
     * Handles requests that have no body: "Config" is fetched with fetchText, which also receives
     * configStore and the context, and every other key is posted with a null body through
     * postForString. The order of the checks matters. An empty reply is CONN_KO for every key, a
     * LogOut reply is accepted without inspecting its content, and a session redirect is detected
     * before error parsing, so an authenticate page is never treated as a server error. A key that
     * matches no branch ends as CONN_KO.
     */
    private String handleResponse(Handler mHandler, String apiUrl, String apiURLKey) {
        String statusValue = "";
        try {
            if (apiURLKey.equalsIgnoreCase("Config")) {
                statusValue = HttpHelper.fetchText(apiUrl, configStore, contextRef.get());
            } else {
                statusValue = HttpHelper.postForString(apiUrl, null);
            }
            AppUtils.logVerbose("[HTTP_GET]", ": " + statusValue);

            if (AppUtils.isNullOrEmpty(statusValue)) {
                return "CONN_KO";
            } else if (apiURLKey.equalsIgnoreCase("LogOut")) {
                return "LogOut_OK";
            } else if (statusValue.contains("SSL : Handshake Error")) {
                return "SSL_Handshake";
            } else if (checkSessionExpired(statusValue, mHandler)) {
                return "SESSION";
            } else if (AppUtils.isErrorResponse(statusValue)) {
                // The parser reads the error out of the reply. A non-empty status gives
                // "Server-Error", and an empty one falls back to "CONN_KO", so the caller cannot
                // tell an unparseable error page from a dropped connection.
                ServerErrorParser parser = new ServerErrorParser(contextRef.get(), configStore, statusValue);
                String error_message = parser.getStatus();
                statusValue = "Server-Error";
                if (AppUtils.isNullOrEmpty(error_message)) {
                    statusValue = "CONN_KO";
                }
                return statusValue;
            } else if (apiURLKey.equalsIgnoreCase("Countries")) {
                // For this key and several below, the parser constructor does the parsing and
                // storing, and the object is discarded.
                new LicensesParser(contextRef.get(), configStore, statusValue);
                return "XML_OK";
            } else if (apiURLKey.equalsIgnoreCase("Config")) {
                // Cookies from HttpHelper's store are copied into the WebView before the config is
                // parsed.
                syncCookiesToWebView(contextRef.get());
                statusValue = new ConfigParser().parse(contextRef.get(), configStore, statusValue);
                // When ConfigParser returns "_LabelList", the portal message is fetched next and
                // its status ("XML_OK", or a failure status) replaces the config status. Any other
                // value from the parser is returned unchanged.
                statusValue = (statusValue.equals("_LabelList")) ?
                        requestPortalMessage(mHandler)
                        : statusValue;
                return statusValue;

            } else if (apiURLKey.equalsIgnoreCase("Language")) {
                new MessagesParser(configStore, statusValue);
                return "XML_OK";
            } else if (apiURLKey.equalsIgnoreCase("Languages")) {
                new LanguageParser(contextRef.get(), configStore, statusValue);
                // The portal message is skipped only when the app version has not increased, no
                // data refresh is pending and a language is already stored. Either way the result
                // is "AUTH_OK", because the portal-message status is not kept.
                if (!CmapApplication.appVersionIncreased) {
                    if (!CmapApplication.needsDataRefresh && configStore.isLanguageStored()) {
                        return "AUTH_OK";
                    }
                }
                requestPortalMessage(mHandler);
                return "AUTH_OK";
            } else if (apiURLKey.equalsIgnoreCase("Settings")) {
                new SettingListParser(contextRef.get(), configStore, statusValue);
                String url = CmapApplication.baseUrl + "MobilitySetting.asp?cmd=languagelist";
                // Settings chains into Languages on this same thread, which may chain again into
                // the portal message. So one call can issue up to three requests, and currentRequestUrl
                // is reset after each.
                statusValue = handleResponse(mHandler, url, "Languages");
                return statusValue;
            } else if (apiURLKey.equalsIgnoreCase("LogOut")) {
                return "LogOut_OK";
            } else if (apiURLKey.equalsIgnoreCase("AllGeoData")) {
                // For both geo keys the status string comes from PlacesParser itself, not from a
                // fixed value.
                statusValue = new PlacesParser(contextRef.get(), configStore).parseCategories(statusValue);
                return statusValue;
            } else if (apiURLKey.equalsIgnoreCase("GeoLocations")) {
                statusValue = new PlacesParser(contextRef.get(), configStore).parseInterestPlaces(statusValue);
                return statusValue;
            } else if (apiURLKey.equalsIgnoreCase("Notif_Count")) {
                new PushNotificationParser(statusValue, configStore);
                return "Notif_Count_OK";
            } else if (apiURLKey.equalsIgnoreCase("Docs_Notifs_Counts")) {
                new NotificationParser(contextRef.get(), configStore, statusValue);
                return "Notif_Count_OK";
            } else if (apiURLKey.equalsIgnoreCase("Pws_Policy")) {
                // The policy is parsed by AppUtils and stored in preferences. requestPolicy is the
                // usual caller of this key.
                configStore.storePasswordPolicy(AppUtils.parsePasswordPolicy(statusValue));
                return "PWS_Policy_OK";
            }
        } catch (Throwable e) {
            // Any failure, parsing errors included, is reported at HIGH priority and mapped to
            // CONN_KO.
            CmapApplication.reportCrash(e, CrashReport.Priority.HIGH);
            AppUtils.logInfo("[HTTP-GET]", "Error -->" + e.getMessage());
            return "CONN_KO";
        } finally {
            CmapApplication.currentRequestUrl = null;
        }
        return "CONN_KO";
    }

    /**
     * Decides the outcome for a reply that contains "cmd:authenticate" or "cmd:login". The order
     * matters: PushToken fails quietly without any UI, a "cmd:login" reply opens StartManager with
     * the LogIn extra, Connection fails as CONN_KO, and every other key starts the session-expired
     * flow.
     */
    private String handleRedirect(String apiURLKey, String response, Handler mHandler) {
        AppUtils.logInfo("[Session]", "--> REDIRECT");
        // When isWebCacheBuilding is set, every redirect ends as CONN_KO and nothing is launched.
        if (!CmapApplication.isWebCacheBuilding) {
            if (apiURLKey.equalsIgnoreCase("PushToken")) {
                return "CONN_KO";
            } else if (response.contains("cmd:login")) {
                Intent intent = new Intent(contextRef.get(), StartManager.class);
                intent.putExtra("LogIn", true);
                AppUtils.startActivityIfResolvable(contextRef.get(), intent);
                return "LOGIN-WEB";
            } else if (apiURLKey.equalsIgnoreCase("Connection")) {
                return "CONN_KO";
            } else {
                HttpRequestManager.handleSessionExpired(contextRef.get(), mHandler);
                return "SESSION";
            }
        } else {
            return "CONN_KO";
        }
    }

    /**
     * Builds a HIGH-priority request with the default retry policy and a Keep-Alive header. The
     * app's User-Agent and the CMAP.UserAgent header are added only when the URL is on the same
     * host as the configured portal, so other hosts do not receive them. An empty cookie adds no
     * Cookie header, and a null listener is simply not set.
     */
    public static RequestBuilder buildRequest(Context context, AppPrefs configStore, String url, Uri referrer, String cookie,
                                              DownloadListener2 listener) {
        RequestBuilder requestBuilder = new RequestBuilder(Uri
                .parse(url))
                .setReferrer(referrer)
                .setPriority(RequestBuilder.Priority.HIGH)
                .setRetryPolicy(new DefaultRetryPolicy())
                .addHeader("Connection", "Keep-Alive");

        // Set user agent
        if (WebCacheBuilder.isSameHost(context, configStore, url)) {
            requestBuilder.addHeader("User-Agent", WebCacheBuilder.buildUserAgent(context, null));
            requestBuilder.addHeader("CMAP.UserAgent", "bws_apmobility");
        }

        if (!AppUtils.isNullOrEmpty(cookie)) {
            requestBuilder.addHeader("Cookie", cookie);
        }
        if (listener != null) {
            requestBuilder.setListener(listener);
        }
        return requestBuilder;
    }

    /**
     * Stores the Context used by the session-expired flow in a static field. clearContexts sets it
     * back to null.
     */
    public static void setAppContext(Context context) {
        CmapApplication.sessionExpiredContext = context;
    }

    /**
     * isReconnectAllowed works as a one-shot gate. The first call clears it, saves the handler and opens
     * StartManager. Later calls only set isCompleted, until isReconnectAllowed is set again. While isLoginFlowActive
     * is true, nothing happens at all.
     */
    public static void handleSessionExpired(Context context, Handler handler) {
        if (!CmapApplication.isLoginFlowActive) {
            if (CmapApplication.isReconnectAllowed) {
                CmapApplication.isReconnectAllowed = false;
                CmapApplication.mainHandler = handler;
                Intent backTologin = new Intent(context, StartManager.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("session_expired", true);
                backTologin.putExtras(bundle);
                AppUtils.startActivityIfResolvable(context, backTologin);
            } else {
                CmapApplication.isCompleted = true;
            }
        }
    }

    /**
     * The parameters shadow the static fields of the same names, so only the passed dialog and
     * view are finished, and the statics are left as they are. The toast text is the localized
     * "L_No_Conn_Text" string.
     */
    private void onConnectionFailed(Context context, PullToRefreshScrollView pullToRefreshView, LoadingDialog loadingDialog,
                                    boolean showToast) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (pullToRefreshView != null) {
            pullToRefreshView.onRefreshComplete();
        }
        if (showToast) {
            AppUtils.showMessageToast(context, AppUtils.getLocalizedString(context, configStore, "L_No_Conn_Text"));
        }
    }

    /**
     * The message is sent only while the Handler's Looper thread is alive, and otherwise it is
     * dropped without a log. A null Handler throws inside the try, and that is caught and logged
     * at verbose level, so callers never see an exception from this method.
     */
    public static void sendResponse(Handler mURLHandler, String response) {
        try {
            if (mURLHandler.getLooper().getThread().isAlive()) {
                Message msg = mURLHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putString("RESPONSE", response);
                msg.setData(b);
                mURLHandler.sendMessage(msg);
            }
        } catch (Throwable ex) {
            Log.v("[Error]", "", ex);
        }
    }

    /**
     * With a URL, it updates the splash text on the UI thread, starts the password-policy request
     * on its own background thread and then processes the catalog on the current thread. The
     * Context is cast to Activity in both calls, so a non-Activity Context throws
     * ClassCastException here. Without a URL, it uses the locally stored items: none gives
     * "Download_OK" at once, and otherwise WebCacheBuilder starts from them with "Download_OK" as
     * the final status.
     */
    private void downloadCatalog(String apiUrl, final Handler urlHandler) {
        WebCacheBuilder cacheBuilder = new WebCacheBuilder(contextRef.get(), configStore);
        if (apiUrl != null) {
            AppUtils.runOnUiThread(new Runnable() {
                public void run() {
                    TextView splashtext = (TextView) ((Activity) contextRef.get()).findViewById(AppResources.ViewIds.splashtext);
                    if (splashtext != null) {
                        // Each call appends to the current text, so "Loading" becomes "Loading
                        // 2%".
                        splashtext.setText(splashtext.getText() + " 2%");
                    }
                }
            }, (Activity) contextRef.get());
            // Request password policy
            requestPolicy();
            processCatalog(apiUrl, urlHandler, cacheBuilder);
        } else {// no URL: load the locally stored items
            CatalogStore catalogStore = new CatalogStore(contextRef.get());
            ArrayList<Item> catalogs = catalogStore.loadOfflineItems((ArrayList) null);
            if (AppUtils.isListEmpty(catalogs)) {
                sendResponse(urlHandler, "Download_OK");
            } else {
                cacheBuilder.startWithItems(urlHandler, catalogs, "Download_OK");
            }
        }
    }

    /**
     * Shares the failure mapping used by handleResponse. Only a usable reply is handed to
     * CatalogParser, which receives this manager, the cache builder and the handler and reports
     * the final status itself, so this method sends no response on that path. The return inside
     * the try still runs the finally block.
     */
    private void processCatalog(String apiUrl, Handler urlHandler, WebCacheBuilder cacheBuilder) {
        String response = "";
        try {
            String statusValue = HttpHelper.postForString(apiUrl, null);
            AppUtils.logWithLevel("[HTTP_GET]", ": " + statusValue, Log.DEBUG);

            if (AppUtils.isNullOrEmpty(statusValue)) {
                response = "CONN_KO";
            } else if (statusValue.contains("SSL : Handshake Error")) {
                response = "SSL_Handshake";
            } else if (checkSessionExpired(statusValue, urlHandler)) {
                response = "SESSION";
            } else if (AppUtils.isErrorResponse(statusValue)) {
                ServerErrorParser parser = new ServerErrorParser(contextRef.get(), configStore, statusValue);
                String error_message = parser.getStatus();
                response = "Server-Error";
                if (AppUtils.isNullOrEmpty(error_message)) {
                    response = "CONN_KO";
                }
            } else {
                new CatalogParser(contextRef.get(), configStore, this, cacheBuilder, urlHandler).parseCatalog(statusValue);
                return;
            }
            sendResponse(urlHandler, response);
        } catch (Throwable e) {
            CmapApplication.reportCrash(e, CrashReport.Priority.HIGH);
            AppUtils.logInfo("[Get-CatalogItem]", "Error -->" + e.getMessage());
            sendResponse(urlHandler, "CONN_KO");
        } finally {
            CmapApplication.currentRequestUrl = null;
        }
    }

    /**
     * Parses a Cookie header, or the WebView cookies for baseUrl when the header is empty. Each
     * pair is registered in HttpHelper's cookie store for baseUrl, and the pairs come back as
     * "name=value;" text. Splitting with a limit of 2 keeps '=' inside values: " a=1; b=x=y" gives
     * "a=1;b=x=y;". If a pair throws, for example a blank segment from "a=1; " that yields an
     * empty cookie name, the loop stops and the pairs built so far are returned.
     */
    public static String parseCookies(Context context, AppPrefs configStore, String cookieHeader) {
        String allCookies = "";
        String[] parsedCookies;
        try {
            // getBaseUrl's result is unused. It is called only when baseUrl is empty, before baseUrl
            // is read below.
            if (AppUtils.isNullOrEmpty(CmapApplication.baseUrl)) {
                if (configStore == null) {
                    configStore = AppPrefs.create(context);
                }
                configStore.getBaseUrl();
            }

            // A non-empty header is used as given. Otherwise the WebView cookies for baseUrl are
            // read instead. If the read fails, the original header is returned unchanged.
            if (!AppUtils.isNullOrEmpty(cookieHeader)) {
                parsedCookies = cookieHeader.split(";");
            } else {
                CookieSyncManager.createInstance(context);
                String rawCookies = CookieManager.getInstance().getCookie(CmapApplication.baseUrl);
                // If the WebView has no cookie for baseUrl, the null result throws here and the
                // catch returns the empty header that was passed in.
                parsedCookies = rawCookies.split(";");
            }
        } catch (Exception e) {
            return cookieHeader;
        }
        try {
            for (String cookie : parsedCookies) {
                String cookieKey = "";
                String cookieValue = "";
                String[] cookieArray = cookie.split("=", 2);

                // Non-breaking spaces (U+00A0) are removed from names and values, because trim()
                // only removes characters up to U+0020.
                cookieKey = cookieArray[0].trim().replaceAll("[\\u00A0]", "");
                if (cookieArray.length > 1) {
                    cookieValue = cookieArray[1].trim().replaceAll("[\\u00A0]", "");
                }
                AppUtils.logWithLevel("[COOKIE]", cookieKey, Log.ERROR);
                HttpCookie newCookie = new HttpCookie(cookieKey, cookieValue);
                newCookie.setDomain(CmapApplication.baseUrl);
                HttpHelper.addCookie(newCookie, new URI(CmapApplication.baseUrl));
                allCookies += (newCookie.getName() + "=" + newCookie.getValue() + ";");
            }
        } catch (Exception e) {
        }
        return allCookies;
    }

    /**
     * Applies the selected language only for the "DataLanguage" key with a non-empty object. Any
     * other key, or an empty key or object, is "XML_OK". Once the language is applied, a stored
     * language gives "XML_OK", and otherwise the portal message is fetched and its status
     * returned.
     */
    private String handleDataLanguage(Handler mHandler, String apiURLKey, String requestObject) {
        String status;
        if (AppUtils.isNullOrEmpty(apiURLKey) || AppUtils.isNullOrEmpty(requestObject)) {
            status = "XML_OK";
        } else if (apiURLKey.equalsIgnoreCase("DataLanguage")) {
            LanguageParser.applySelectedLanguage(contextRef.get(), configStore, requestObject);
            if (configStore.isLanguageStored())
                status = "XML_OK";
            else
                status = requestPortalMessage(mHandler);
        } else
            status = "XML_OK";

        return status;
    }

    /**
     * Posts the body and maps the reply to a status by key. An empty reply counts as success only
     * for User_Tag. Login or authenticate markers go to handleRedirect before error parsing, so a
     * login page is never read as a server error. Keys with no branch, and any exception, end as
     * CONN_KO.
     */
    private String handlePostResponse(Handler mHandler, String apiURLKey, String apiUrl, RequestBody body,
                                      String requestObject, String registrationId) {
        String status = "";
        try {
            String response = HttpHelper.postForString(apiUrl, body);
            AppUtils.logWithLevel("[HTTP_POST]", ": " + response, Log.DEBUG);

            if (AppUtils.isNullOrEmpty(response)) {
                if (apiURLKey.equalsIgnoreCase("User_Tag")) {
                    return "User_Tags_OK";
                } else
                    return "CONN_KO";
            } else if (response.contains("SSL : Handshake Error")) {
                return "SSL_Handshake";
            } else if (response.contains("cmd:authenticate") || response.contains("cmd:login")) {
                return handleRedirect(apiURLKey, response, mHandler);
            } else if (AppUtils.isErrorResponse(response)) {
                // While isWebCacheBuilding is set, a server error is not parsed and maps to CONN_KO.
                if (!CmapApplication.isWebCacheBuilding) {
                    ServerErrorParser parser = new ServerErrorParser(contextRef.get(), configStore, response);
                    String error_message = parser.getStatus();
                    status = "Server-Error";
                    if (AppUtils.isNullOrEmpty(error_message)) {
                        status = "CONN_KO";
                    }
                } else
                    status = "CONN_KO";

            } else if (apiURLKey.equalsIgnoreCase("ChangePass")) {
                // Succeeds when "OK" appears anywhere in the reply text. The whole reply is not
                // compared.
                if (response.contains("OK")) {
                    status = "OK";
                } else {
                    status = "KO";
                }
            } else if (apiURLKey.equalsIgnoreCase("Cmd:Media") || apiURLKey.equalsIgnoreCase("Cmd:PostData")
                    || apiURLKey.equalsIgnoreCase("Cmd:QR_Scanner")) {
                status = "Post_OK";
            } else if (apiURLKey.equalsIgnoreCase("PushToken")) {
                status = "GCM_OK";
            } else if (apiURLKey.equalsIgnoreCase("Push_Notifs")) {
                status = "PUSH_OK";
            } else if (apiURLKey.equalsIgnoreCase("Report")) {
                // A reply that is an empty <CriterionList/>, or has no CriterionList element at
                // all, ends the report sequence as "END_REPORT".
                if (response.trim().equals("<CriterionList/>") || !response.trim().contains("<CriterionList")) {
                    status = "END_REPORT";
                } else {
                    // While the web cache is being built, criteria are not parsed and the caller
                    // gets "DO-NOT-LOAD".
                    if (CmapApplication.isWebCacheBuilding) {
                        status = "DO-NOT-LOAD";
                    } else {
                        status = new CriterionParser().parseCriterion(response);
                    }
                }
            } else if (apiURLKey.equalsIgnoreCase("Connection")) {
                return handleConnectionResponse(response, mHandler);
            } else if (apiURLKey.equalsIgnoreCase("Settings")) {
                // The arguments move by one place: requestObject is passed as handleDataLanguage's
                // key and registrationId as its object. So a Settings post applies a language only
                // when requestObject is "DataLanguage".
                status = handleDataLanguage(mHandler, requestObject, registrationId);
            } else if (apiURLKey.equalsIgnoreCase("User_Tag")) {
                new TagRulesParser(contextRef.get(), configStore, response);
                status = "User_Tags_OK";
            } else
                status = "CONN_KO";
        } catch (Throwable e) {
            CmapApplication.reportCrash(e, CrashReport.Priority.HIGH);
            AppUtils.logInfo("[HTTP-POST]", "Error -->" + e.getMessage());
            status = "CONN_KO";
        } finally {
            CmapApplication.currentRequestUrl = null;
        }
        return status;
    }

    /**
     * Clears HttpHelper's cookie store first and then the WebView cookies, so neither store can
     * copy old cookies back into the other afterwards.
     */
    public static void clearAllSessions(Context context) {
        clearHttpClient(context);
        clearCookies(context);
    }

    /**
     * Callers pass the reply text or status message, not a URL. A "cmd:authenticate" marker
     * anywhere in it counts as an expired session and starts the session-expired flow on
     * urlHandler.
     */
    private boolean checkSessionExpired(String apiUrl, Handler urlHandler) {
        if (apiUrl.contains("cmd:authenticate")) {
            AppUtils.logWithLevel("", "Session expired", Log.ERROR);
            HttpRequestManager.handleSessionExpired(contextRef.get(), urlHandler);
            return true;
        } else
            return false;

    }

    /**
     * Parses the user context and then, when isAuthReady reports that data is missing, fetches it
     * on this thread. An anonymous session fetches only the language list, and a named session
     * fetches Settings, which chains into Languages. The status of that chain is returned; if
     * nothing is missing the result is "AUTH_OK".
     */
    private String handleConnectionResponse(String response, Handler mHandler) {
        // isLoginValidated is set before parsing and is never cleared in this class.
        CmapApplication.isLoginValidated = true;
        new UserContextParser(contextRef.get(), configStore, response);
        if (isAuthReady()) {
            String url;
            String apiURLKey;
            if (SessionManager.isAnonymousSession()) {
                url = CmapApplication.baseUrl + "MobilitySetting.asp?cmd=languagelist";
                apiURLKey = "Languages";
            } else {
                url = CmapApplication.baseUrl + "MobilitySetting.asp";
                apiURLKey = "Settings";
            }
            return handleResponse(mHandler, url, apiURLKey);
        }
        return "AUTH_OK";

    }

    /**
     * Drops the static pending Intent and the session-expired Context, so that neither keeps a
     * reference to an old screen.
     */
    public static void clearContexts() {
        CmapApplication.pendingIntent = null;
        CmapApplication.sessionExpiredContext = null;
    }

    /**
     * Builds a fresh AppPrefs and calls getKeyChains before HttpHelper's cookie store is cleared.
     */
    public static void clearHttpClient(Context context) {
        AppPrefs configStore = AppPrefs.create(context);
        configStore.getKeyChains();
        HttpHelper.clearCookies();
        AppUtils.logInfo("[HttpClient]", "CLEAR ALL");
    }

    /**
     * Clears the cached list and the saved session extras held on CmapApplication.
     */
    public static void clearCachedLists() {
        CmapApplication.cachedList = null;
        CmapApplication.savedSessionExtras = null;
    }

    /**
     * Removes every WebView cookie and then syncs, so the removal is written to storage rather
     * than only held in memory.
     */
    public static void clearCookies(
            Context mContext
    ) {
        CookieSyncManager.createInstance(mContext);
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        AppUtils.logInfo("[Cookies Manager]", "CLEAR ALL");
    }

    /**
     * Copies each cookie from HttpHelper's store into the WebView under that cookie's own domain
     * and returns them as "name=value;" text. The sync runs only when at least one cookie was
     * copied. An exception stops the copy, and the text built so far is returned.
     */
    public static String syncCookiesToWebView(Context context) {
        String allCookies = "";
        try {
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            CookieStore cookieStore = HttpHelper.getCookieStore();

            if (cookieStore != null) {
                List<HttpCookie> cookies = cookieStore.getCookies();
                if (cookies != null && !cookies.isEmpty()) {
                    for (HttpCookie cookie : cookies) {
                        String data = cookie.getName() + "=" + cookie.getValue() + ";";
                        AppUtils.logWithLevel("[COOKIE]", cookie.getName(), Log.ERROR);
                        allCookies += data;
                        cookieManager.setCookie(cookie.getDomain(), data);
                    }
                    CookieSyncManager.getInstance().sync();
                }
            }
        } catch (Exception e) {
        }
        return allCookies;
    }

    /**
     * Uses the configured provider URL when it is set, or "MobilityProvider.asp" otherwise.
     * AppUtils.toAbsoluteUrl then makes the chosen value absolute.
     */
    public static String buildProviderUrl() {
        String providerName = (!TextUtils.isEmpty(CmapApplication.appConfig.getMobilityProviderUrl())) ?
                CmapApplication.appConfig.getMobilityProviderUrl()
                : "MobilityProvider.asp";
        return AppUtils.toAbsoluteUrl(providerName);
    }

    /**
     * True only when an active network exists and is both available and connected. Any exception,
     * such as a null Context, gives false.
     */
    public static boolean isNetworkAvailable(Context mContext) {
        boolean isAvailable = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()
                    && activeNetworkInfo.isConnected()) {
                isAvailable = true;
            } else {
                isAvailable = false;
            }
        } catch (Exception ex) {
            AppUtils.logDebug("connectivity", ex.toString());
            return false;
        }
        return isAvailable;
    }

    /**
     * Despite the name, true means data is missing and must be fetched: a forced refresh, a named
     * session whose settings did not load, or an empty language list. getSettings and getLanguages
     * are called first so that the CmapApplication fields they fill can be checked.
     */
    private boolean isAuthReady() {
        if (CmapApplication.needsDataRefresh) {
            return true;
        }
        if (!SessionManager.isAnonymousSession()) {
            configStore.getSettings();
            if (CmapApplication.settings == null) {
                return true;
            }
        }
        configStore.getLanguages();
        return AppUtils.isListEmpty(CmapApplication.languages);
    }

    /**
     * Adds to the caller's list in place, creating a new list when it is null. For "Connection" it
     * adds userLanguage (the current language's CCO_ID) and the push-token parameter when they
     * apply. The form token is always added last. If anything throws, including an
     * ExceptionInInitializerError, the remaining parameters are skipped but a body is still built
     * from what is already in the list.
     */
    public RequestBody buildParamBody(String apiURLKey, ArrayList<NameValuePair> bodyParams) {
        RequestBody body = null;
        try {
            if (bodyParams == null) {
                bodyParams = new ArrayList<>();
            }
            configStore.getConfig();
            if (apiURLKey.equalsIgnoreCase("Connection")) {
                configStore.getLanguage();
                if (CmapApplication.currentLanguage != null && !AppUtils.isNullOrEmpty(CmapApplication.currentLanguage.getCCO_ID())) {
                    NameValuePair param = new NameValuePair("userLanguage", CmapApplication.currentLanguage.getCCO_ID());
                    bodyParams.add(param);
                }
                if (!SessionManager.isAnonymousSession() && PushReceiverHelper.hasPushToken(contextRef.get())) {
                    // The push-token parameter's value is CmapApplication.pushToken. It is added
                    // only for a non-anonymous session with a stored push token.
                    NameValuePair param = new NameValuePair("mobilitypushtoken", CmapApplication.pushToken);
                    bodyParams.add(param);
                }
            }
            // Adding form token
            NameValuePair param = new NameValuePair(CmapApplication.appConfig.getFormTokenName(),
                    CmapApplication.appConfig.getFormTokenValue());
            bodyParams.add(param);
        } catch (ExceptionInInitializerError|Exception e) {
        }
        body = HttpHelper.createFormBody(bodyParams);
        return body;
    }

    /**
     * "Download_OK" is also the result for an empty URL, a null response and any exception, so
     * only a bodyless response whose message shows an SSL failure or an expired session changes
     * the outcome. When there is a body, the status comes from AppUtils.downloadFile, which
     * receives retryCount.
     */
    public String downloadFile(Handler mhandler, String requestUrl, String outDirectory, int retryCount) {
        String statusValue = "Download_OK";
        if (AppUtils.isNullOrEmpty(requestUrl)) {
            return "Download_OK";
        }
        try {
            Response responseHttps = HttpHelper.get(requestUrl);
            if (responseHttps == null) {
                return statusValue;
            }
            if (responseHttps.body() != null) {
                statusValue = AppUtils.downloadFile(contextRef.get(), configStore,
                        responseHttps.body(), outDirectory, retryCount);
            } else {
                String status = responseHttps.message();
                if (!AppUtils.isNullOrEmpty(status)) {
                    if (status.contains("SSL : Handshake Error")) {
                        statusValue = "SSL_Handshake";
                    } else if (checkSessionExpired(status, mhandler)) {
                        statusValue = "SESSION";
                    }
                }
            }
        } catch (Exception e) {
            Log.e("[FILE DOWNLOAD]", "" + e.getMessage());
            statusValue = "Download_OK";
        }
        return statusValue;
    }

    /**
     * Returns this manager's AppPrefs instance, not a copy.
     */
    public AppPrefs getSettings() {
        return configStore;
    }

    /**
     * Removes every callback and message still queued on the handler before the new request
     * starts, so an earlier reply that has not been handled yet is discarded. For "CatalogItems"
     * the body is ignored and downloadCatalog sends its own replies. For every other key, exactly
     * one status is sent when the request finishes. The thread is returned after postTask is
     * called.
     */
    public BackgroundLooperThread postAsync(final Handler handler, final String apiKey, final String apiUrl,
                                            final RequestBody body, final String requestObject, final String registrationId) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        final BackgroundLooperThread thread = new BackgroundLooperThread(new Runnable() {

            @Override
            public void run() {
                String response = "";
                if (apiKey.equalsIgnoreCase("CatalogItems")) {
                    downloadCatalog(apiUrl, handler);
                } else {
                    if (body == null) {
                        response = handleResponse(handler, apiUrl, apiKey);
                    } else {
                        response = handlePostResponse(handler, apiKey, apiUrl, body, requestObject, registrationId);
                    }
                    sendResponse(handler, response);
                }
            }
        });
        thread.postTask();
        return thread;
    }

    /**
     * Stores the dialog and view statically so notifsHandler can finish them when the count
     * arrives. If the network is down the failure path shows the no-connection toast, and if only
     * the side menu is disabled it finishes the UI without a toast. An exception finishes the UI
     * without a toast.
     */
    public void refreshNotifications(PullToRefreshScrollView pullToRefreshView, LoadingDialog loadingDialog) {
        try {
            if (isNetworkAvailable(contextRef.get()) && CmapApplication.appConfig.isActivateSideMenu()) {
                HttpRequestManager.loadingDialog = loadingDialog;
                HttpRequestManager.pullRefreshView = pullToRefreshView;
                postAsync(notifsHandler, "Docs_Notifs_Counts",
                        CmapApplication.baseUrl + "MobilityCatalogNotif.asp", null, null, null);
            } else {
                onConnectionFailed(contextRef.get(), pullToRefreshView, loadingDialog, !isNetworkAvailable(contextRef.get()));
            }
        } catch (Exception ex) {
            onConnectionFailed(contextRef.get(), pullToRefreshView, loadingDialog, false);
        }
    }

    /**
     * Fetched asynchronously. The reply is stored by the "Pws_Policy" branch of handleResponse,
     * and responseHandler only logs the status.
     */
    public void requestPolicy() {
        String url = CmapApplication.baseUrl + "MobilityProvider.asp?cmd=getpolicies";
        postAsync(responseHandler, "Pws_Policy", url, null, null, null);
    }

    /**
     * Does nothing when notifications are hidden in the app config. Otherwise
     * PushNotificationParser stores the count and responseHandler logs the status.
     */
    public void requestNotifCount() {
        if (!CmapApplication.appConfig.isNotificationHidden()) {
            String url = CmapApplication.baseUrl + "MobilityProvider.asp?cmd=getNotificationCount";
            postAsync(responseHandler, "Notif_Count", url, null, null, null);
        }
    }

}
