/*
 * Sends HTTP requests through two lazily built shared OkHttp clients: a cookie-aware, disk-cached
 * one for the application's own host and configuration URLs, and a plain one for other URLs. get,
 * post, fetchText and the postFor helpers go through sendRequest, which picks the client and
 * headers, then executeRequest, which sets pinning for the URL, runs the call and turns cmd
 * redirects and SSL failures into local 200 responses whose message holds the text. One static
 * CookieManager exists only after getCookieClient runs; clearCookies empties it and drops both
 * clients so they are rebuilt.
 */
package mc.bluewave.cmap.tools.http;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.CertificatePinner;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.TlsVersion;
import com.squareup.okhttp.internal.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.models.KeyChainsStore;
import mc.bluewave.cmap.models.NameValuePair;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.WebCacheBuilder;
import mc.bluewave.cmap.tools.http.pinning.CertificatePinLookup;
import mc.bluewave.cmap.tools.http.ssl.TlsSocketFactory;

public class HttpHelper {

    /**
     * Must be set to a writable directory before the first getCookieClient call, since the cache
     * is built from it and a null path makes new File throw.
     */
    public static String cacheDirectory = null;
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Created only inside getCookieClient, so the cookie helpers below see null until the cookie
     * client exists.
     */
    private static CookieManager cookieManager;
    private static volatile OkHttpClient cookieClient;
    private static volatile OkHttpClient plainClient;

    /**
     * Double-checked locking on the volatile field builds the client once; the cookie manager is
     * created in the same block so it backs the client built with it.
     */
    public static OkHttpClient getCookieClient() {
        if (cookieClient == null) {
            synchronized (OkHttpClient.class) {
                if (cookieClient == null) {
                    cookieManager = new CookieManager();
                    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                    cookieClient = new OkHttpClient();
                    cookieClient.setConnectTimeout(60L, TimeUnit.SECONDS);
                    cookieClient.setWriteTimeout(60L, TimeUnit.SECONDS);
                    cookieClient.setReadTimeout(120L, TimeUnit.SECONDS);
                    // A 10 MiB response cache: 10 * 1024 * 1024 = 10485760 bytes.
                    cookieClient.setCache(new Cache(new File(cacheDirectory), 10 * 1024 * 1024));
                    cookieClient.setCookieHandler(cookieManager);
                    // Added as a network interceptor so it runs after the cookie handler has
                    // filled the Cookie header.
                    cookieClient.networkInterceptors().add(new CookieInterceptor());
                    applyTlsSettings(cookieClient);
                }
            }
        }
        return cookieClient;
    }

    /**
     * Internal requests get the caller's headers plus the two fixed agent headers; any other
     * request gets only the system WebView user agent, and caller headers are dropped.
     */
    private static Request buildRequest(String url, ArrayList<NameValuePair> headers, RequestBody body, boolean isInternal) {
        Request.Builder builder = new Request.Builder().url(url);
        if (isInternal) {
            if (!AppUtils.isListEmpty(headers)) {
                Iterator<NameValuePair> it = headers.iterator();
                while (it.hasNext()) {
                    NameValuePair pair = it.next();
                    builder.header(pair.name, pair.value);
                }
            }
            builder.header("User-Agent", WebCacheBuilder.buildUserAgent((Context) null, (String) null));
            builder.header("CMAP.UserAgent", "bws_apmobility");
        } else {
            builder.header("User-Agent", WebSettings.getDefaultUserAgent(CmapApplication.instance));
        }
        // A body makes the request a POST; without one it stays a GET.
        if (body != null) {
            builder.post(body);
        }
        return builder.build();
    }

    /**
     * The reported length comes from available(), falling back to 0 when that throws. Writing
     * drains the stream and closes it, so the body can be written once.
     */
    public static RequestBody createStreamBody(MediaType mediaType, final InputStream stream) {
        return new RequestBody() {
            public MediaType contentType() {
                return mediaType;
            }

            public long contentLength() {
                try {
                    return (long) stream.available();
                } catch (IOException e) {
                    return 0;
                }
            }

            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    source = Okio.source(stream);
                    sink.writeAll(source);
                } finally {
                    Util.closeQuietly(source);
                }
            }
        };
    }

    /**
     * Only field names are logged, not values. The list must not be null, or the loop throws.
     */
    public static RequestBody createFormBody(ArrayList<NameValuePair> nameValuePairList) {
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        for (NameValuePair pair : nameValuePairList) {
            AppUtils.logInfo("[Form]", new StringBuilder().append(pair.name).toString());
            formBuilder.add(pair.name, pair.value);
        }
        return formBuilder.build();
    }

    /**
     * stripCmdScheme is true only for internal requests, so external redirects are returned as
     * they are.
     */
    private static Response executeRequest(OkHttpClient client, Request request, boolean stripCmdScheme) {
        Response response = null;
        if (request == null) {
            return null;
        }
        // Replaces the shared client's pinner for this URL before every call, so the pinner in
        // force is the one set for the latest request.
        applyCertificatePinning(request.url(), client);
        try {
            response = client.newCall(request).execute();
            AppUtils.logInfo("[Request]", new StringBuilder().append("").append(response.toString()).toString());
            // Non-redirects, and any redirect when stripping is off, go back unchanged.
            if (!response.isRedirect() || !stripCmdScheme) {
                return response;
            }
            // A redirect to a cmd location is handed back as a local response carrying that location
            String location = response.header("Location");
            if (TextUtils.isEmpty(location) || !location.contains("cmd")) {
                return response;
            }
            return buildLocalResponse(request, location);
        } catch (SSLException sslException) {
            AppUtils.logInfo("[Request]", sslException.getMessage());
            CmapApplication.reportCrash(sslException, CrashReport.Priority.HIGH);
            return buildLocalResponse(request, "SSL : Handshake Error");
        } catch (IOException ioException) {
            AppUtils.logInfo("[Exception Request]", ioException.getMessage());
            // An unfollowable cmd redirect ("Unknown protocol: cmd") does not carry its location here;
            // OkHttp 2.7 hands such a redirect back as a response, handled above
            return response;
        } catch (Exception e) {
            // Other failures are reported as crashes; response is null unless execute had already
            // returned.
            CmapApplication.reportCrash(e, CrashReport.Priority.HIGH);
            AppUtils.logInfo("[Request]", e.getMessage());
            return response;
        }
    }

    // Builds a 200 response whose message carries the given text
    private static Response buildLocalResponse(Request catchCmdErrorRequest, String message) {
        // No body is set, so body() is null; fetchText and postForString rely on that to return
        // the message instead.
        return new Response.Builder().protocol(Protocol.HTTP_1_1).request(catchCmdErrorRequest).code(200).message(message).build();
    }

    /**
     * Neither get nor post passes headers, so internal requests carry only the fixed agent
     * headers.
     */
    public static Response get(String url) {
        return forwardRequest(url, null, null);
    }

    public static Response post(String url, RequestBody requestBody) {
        return forwardRequest(url, null, requestBody);
    }

    private static Response sendRequest(String url, ArrayList<NameValuePair> headers,
                                        RequestBody body) {
        // An empty or null URL returns null without any request.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        AppUtils.logInfo("[Request]", new StringBuilder().append("").append(url).toString());
        OkHttpClient client;
        Request request;
        boolean stripCmdScheme;
        // Same-host URLs, and any URL containing mobilityconfig in any case, use the cookie
        // client, and the URL is recorded as the current request URL.
        if (WebCacheBuilder.isSameHost(null, null, url) || url.toLowerCase().contains("mobilityconfig")) {
            CmapApplication.currentRequestUrl = url;
            client = getCookieClient();
            request = buildRequest(url, headers, body, true);
            stripCmdScheme = true;
        } else {
            client = getPlainClient();
            request = buildRequest(url, headers, body, false);
            stripCmdScheme = false;
        }
        return executeRequest(client, request, stripCmdScheme);
    }

    /**
     * Returns an empty string when the response is not a redirect, has no Location, or is null,
     * since the null dereference is caught.
     */
    public static String getRedirectLocation(Response response) {
        String redirectUrl = "";
        try {
            if (response.isRedirect()) {
                redirectUrl = response.header("Location", "");
            }
            AppUtils.logDebug("[Request]", new StringBuilder().append("redirect : ").append(redirectUrl).toString());
        } catch (Exception e) {
        }
        return redirectUrl;
    }

    /**
     * Returns a local response's message when the body is null, the body text for 2xx codes, and
     * an empty string for other codes or a null response.
     */
    public static String fetchText(String url, AppPrefs prefs,
                                       Context context) throws IOException {
        String content = "";
        Response response = sendRequest(url, null, null);
        if (response != null) {
            try {
                if (response.body() == null && !AppUtils.isNullOrEmpty(response.message())) {
                    content = response.message();
                } else if (response.isSuccessful()) {
                    content = response.body().string();
                }
            } finally {
                closeBody(response.body());
            }
        }
        return content;
    }

    /**
     * Enables TLS 1.2, 1.1 and 1.0 on the client's sockets; if the factory can't be built the
     * client keeps its default SSL socket factory.
     */
    private static void applyTlsSettings(OkHttpClient client) {
        try {
            client.setSslSocketFactory(new TlsSocketFactory(new String[]{TlsVersion.TLS_1_2.javaName(), TlsVersion.TLS_1_1.javaName(), TlsVersion.TLS_1_0.javaName()}));
        } catch (KeyManagementException e) {
        } catch (NoSuchAlgorithmException e2) {
        }
    }

    /**
     * Accepts null and swallows close errors, so it can sit in finally blocks.
     */
    public static void closeBody(ResponseBody body) {
        try {
            if (body != null) {
                body.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Has no effect until getCookieClient has created the cookie manager.
     */
    public static void addCookie(HttpCookie cookie, URI uri) {
        if (cookieManager != null) {
            cookieManager.getCookieStore().add(uri, cookie);
        }
    }

    // Pins the known public keys of the host; otherwise falls back to the default pinner
    private static void applyCertificatePinning(URL url, OkHttpClient client) {
        boolean noPins = true;
        KeyChainsStore keyChains;
        try {
            // Only https URLs are looked up, by host and path; pins are registered under the host
            // name the lookup returns, not the URL's host.
            if (url.getProtocol().equals("https")) {
                keyChains = CertificatePinLookup.lookup(url.getHost(), url.getPath());
                if (keyChains != null && !AppUtils.isListEmpty((List) keyChains.mPublicKeys())) {
                    CertificatePinner.Builder builder = new CertificatePinner.Builder();
                    Iterator<String> it = keyChains.mPublicKeys().iterator();
                    while (it.hasNext()) {
                        builder.add(keyChains.mHostName(), it.next());
                    }
                    client.setCertificatePinner(builder.build());
                    noPins = false;
                }
            }
        } catch (Exception e) {
        }
        // Any lookup failure or empty key list leaves noPins set, so the default pinner replaces
        // one left by an earlier request.
        if (noPins) {
            client.setCertificatePinner(CertificatePinner.DEFAULT);
        }
    }

    /**
     * Same timeouts and TLS setup as the cookie client, but no cache, cookie handler or
     * interceptor.
     */
    public static OkHttpClient getPlainClient() {
        if (plainClient == null) {
            synchronized (OkHttpClient.class) {
                if (plainClient == null) {
                    plainClient = new OkHttpClient();
                    plainClient.setConnectTimeout(60L, TimeUnit.SECONDS);
                    plainClient.setWriteTimeout(60L, TimeUnit.SECONDS);
                    plainClient.setReadTimeout(120L, TimeUnit.SECONDS);
                    applyTlsSettings(plainClient);
                }
            }
        }
        return plainClient;
    }

    private static Response forwardRequest(String url, ArrayList<NameValuePair> headers,
                                           RequestBody requestBody) {
        return sendRequest(url, headers, requestBody);
    }

    /**
     * Unlike fetchText, returns the body text whatever the status code.
     */
    public static String postForString(String url, RequestBody requestBody) throws IOException {
        String content = "";
        Response response = sendRequest(url, null, requestBody);
        if (response != null) {
            try {
                if (response.body() == null && !AppUtils.isNullOrEmpty(response.message())) {
                    content = response.message();
                } else {
                    content = response.body().string();
                }
            } finally {
                if (response.body() != null) {
                    response.body().close();
                }
            }
        }
        return content;
    }

    /**
     * The response is left open; the caller owns the returned stream and must close it to free the
     * connection.
     */
    public static InputStream postForStream(String url, RequestBody requestBody) throws IOException {
        Response response = sendRequest(url, null, requestBody);
        if (response != null && response.body() != null) {
            return response.body().byteStream();
        }
        return null;
    }

    /**
     * False before the cookie client exists.
     */
    public static boolean hasCookies() {
        if (cookieManager == null || cookieManager.getCookieStore().getCookies().isEmpty()) {
            return false;
        }
        return true;
    }

    public static CookieStore getCookieStore() {
        return cookieManager != null ? cookieManager.getCookieStore() : null;
    }

    /**
     * Empties stored cookies and drops both clients so the next getter builds fresh ones with a
     * new cookie manager. If the manager was never created, the null access is caught and the
     * clients are kept.
     */
    public static void clearCookies() {
        try {
            cookieManager.getCookieStore().removeAll();
            cookieClient = null;
            plainClient = null;
        } catch (Exception e) {
        }
    }

    // Appends the application's extra cookies to the outgoing Cookie header
    private static class CookieInterceptor implements Interceptor {
        private CookieInterceptor() {
        }

        /**
         * Example: Cookie a=1 with extra b=2 gives a=1;b=2; with no Cookie header it builds ;b=2,
         * whose leading semicolon is cut to give b=2. Empty extras leave the request unchanged.
         */
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String sessionCookie = request.header("Cookie");
            if (AppUtils.isNullOrEmpty(sessionCookie)) {
                sessionCookie = "";
            }
            String extraCookies = CmapApplication.cookies;
            if (!AppUtils.isNullOrEmpty(extraCookies)) {
                if (!sessionCookie.endsWith(";")) {
                    sessionCookie = new StringBuilder().append(sessionCookie).append(";").toString();
                }
                sessionCookie = new StringBuilder().append(sessionCookie).append(extraCookies)
                        .toString();
                if (sessionCookie.startsWith(";")) {
                    sessionCookie = sessionCookie.substring(sessionCookie.indexOf(";") + 1);
                }
                request = request.newBuilder().header("Cookie", sessionCookie).build();
            }
            AppUtils.logDebug("[Cookie Request]", new StringBuilder().append("").append(sessionCookie).toString());
            return chain.proceed(request);
        }
    }
}
