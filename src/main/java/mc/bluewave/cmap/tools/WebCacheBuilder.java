/*
 * Builds an offline cache for a list of catalog items and provides static helpers for URLs, cache
 * keys, WebView setup and file downloads. startWithItems stores the items and result handler,
 * startCaching marks the build as running, and processNextItem walks the list by index, choosing a
 * path by item type. Pages are fetched by PageFetchTask and written to the WebCache folder, SQLv
 * items first post a report request, and video or PDF items are handed to HttpRequestManager. The
 * paths shown here call processNextItem again when their step ends or fails. completeCache runs
 * once per build: it persists the connected flag and offline items, clears the static flags,
 * releases the WebView and worker, and sends "Download_OK" to the handler.
 */
package mc.bluewave.cmap.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mc.bluewave.cmap.R;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.dispatch.ItemDispatcher;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.models.NameValuePair;
import mc.bluewave.cmap.tools.browser.BrowserWebViewClient;
import mc.bluewave.cmap.tools.browser.QuotaChromeClient;
import mc.bluewave.cmap.tools.http.DownloadListener2;
import mc.bluewave.cmap.tools.http.DownloadQueue;
import mc.bluewave.cmap.tools.http.HttpHelper;
import mc.bluewave.cmap.ui.dialogs.LoadingDialog;

public class WebCacheBuilder {
	private HttpRequestManager downloader;
	private AppPrefs appState;
	private Handler resultHandler;
	/**
	 * items is the queue walked by index; cachedItems collects each item that has been processed
	 * and is passed to updateOfflineItems when the build ends.
	 */
	private ArrayList<Item> items, cachedItems;
	private Context context;
	/**
	 * Static, so it is shared by every instance; buildUserAgent falls back to this stored value
	 * when no agent is passed in.
	 */
	private static String userAgent;
	private String cacheDir;
	private WebView webView;
	/**
	 * Guards completeCache so it runs only once per build; startCaching resets it.
	 */
	private boolean finished = false;
	public static boolean caching;
	/**
	 * Cleared on any network failure during the build and passed to storeWebCache.
	 */
	private boolean connected = true;
	private TextView tv;
	private String creatingMessage = "Creating Cache ...";
	private Item currentItem = null;
	private String currentUrl = "";
	private String currentVersion = "";
	/**
	 * Position of the next item to process; it is incremented before the progress text is built,
	 * so the percentage counts the item being started.
	 */
	private int index = 0;
	/**
	 * Looper thread returned by the report request, kept so releaseResources can quit it.
	 */
	private BackgroundLooperThread worker=null;

	public WebCacheBuilder(Context context, AppPrefs appState) {
		this.context = context;
		this.appState = appState;
	}


	public static DownloadListener createDownloadListener(final Context context, final AppPrefs appPrefs, final WebView webView) {
		return new DownloadListener() {
			
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				
				// With no mime type, the type is guessed from the text after the last dot, e.g.
				// ".../report.pdf" gives ".pdf".
				if (AppUtils.isNullOrEmpty(mimetype) && url.contains("."))
					mimetype = AppUtils.getMimeTypeForFile(url.substring(url.lastIndexOf('.')));
				AppUtils.logInfo("[Download URL]", url + " : type --> " + mimetype);
				
				String nameFile = AppUtils.buildDownloadFileName(url, mimetype);
				File file = AppUtils.getDocumentFile(context, nameFile);
				// A file that already exists is opened without checking the network; when no
				// viewer accepts it, it falls back to openFileExternally.
				if (file.exists()) {
					if (!AppUtils.openFileWithViewer(context, appPrefs, file , mimetype)) openFileExternally(context, appPrefs, url, file);
				} else if (HttpRequestManager.isNetworkAvailable(context)) {
					startDownload(url, file, mimetype);
				} else {
					AppUtils.showErrorOrNoConn(context, appPrefs);
				}
			}
			
			private void startDownload(final String url, final File file, final String mimetype) {
				// Each download gets its own queue of size 1, and the loading dialog shows its
				// progress until completion or failure dismisses it.
				final DownloadQueue downloadQueue = new DownloadQueue(1);
				
				final LoadingDialog dialog = new LoadingDialog(context, appPrefs);
				dialog.show();
				downloadQueue.add(HttpRequestManager.buildRequest(context, appPrefs, url, Uri.fromFile(file),
						HttpRequestManager.readCookies(context, url), new DownloadListener2() {
							
							@Override
							public void onDownloadFailed(int downloadId, int errorCode, String errorMessage) {
								dialog.dismiss();
								// A failure message containing "cmd:authenticate" is treated as an
								// expired session and gets no toast.
								if (errorMessage.contains("cmd:authenticate")) {
									HttpRequestManager.handleSessionExpired(context, null);
									return;
								}
								AppUtils.showMessageToast(context, "Download Manager:\n" + errorMessage + "\n" + "code: (" + errorCode + ")");
							}
							
							@Override
							public void onProgressUpdate(int downloadId, long totalBytes, long downloadedBytes, int progress) {
								dialog.setProgress(progress);
							}
							
							@Override
							public void onDownloadComplete(int downloadId, Uri fileUri) {
								// The file is rebuilt from the Uri reported by the queue rather
								// than taken from the requested file.
								File file = new File(fileUri.getPath());
								if (!AppUtils.openFileWithViewer(context, appPrefs, file , mimetype)) openFileExternally(context, appPrefs, url, file);

								dialog.dismiss();
							}
						}));

			}
		};
	}

	/**
	 * The agent is the first non-empty of: the given string, the stored static value, the WebView
	 * default, the http.agent property, then "Android". Any existing marker is removed before one
	 * is appended, so repeated calls do not stack it: "X bws_apmobility" becomes "X", then "X
	 * bws_apmobility".
	 */
	static public String buildUserAgent(Context context, String userAgent0) {
		if (!TextUtils.isEmpty(userAgent0))
			userAgent = userAgent0;
		if (TextUtils.isEmpty(userAgent))
			userAgent = WebSettings.getDefaultUserAgent(context);
		if (TextUtils.isEmpty(userAgent))
			userAgent = System.getProperty("http.agent");
		if (TextUtils.isEmpty(userAgent))
			userAgent = "Android";
		userAgent = userAgent.replaceAll("bws_apmobility", "").trim() + " bws_apmobility";
		AppUtils.logInfo("[User Agent]", userAgent);
		return userAgent;
	}

	public static String resolveUrl(Context context, AppPrefs appState, String url) {
		String urlN = url;
		if (!urlN.startsWith("http")) {
			if (AppUtils.isNullOrEmpty(CmapApplication.baseUrl))
				appState.getBaseUrl();
				
			urlN = CmapApplication.baseUrl + (urlN.startsWith("/") ? urlN.substring(1) : urlN);
		}
		AppUtils.logInfo("[URL]", "" + urlN);
		return urlN;
	}

	/*
	 * Returns the query parameter name as it appears in the url, matching
	 * paramName case-insensitively (e.g. documentid vs documentId)
	 */
	private static String findQueryParamName(Uri uri, String paramName) {
		// Returns paramName unchanged when the uri is null, the name is empty or no parameter
		// matches.
		if (uri == null || TextUtils.isEmpty(paramName))
			return paramName;
		for (String name : uri.getQueryParameterNames())
			if (paramName.equalsIgnoreCase(name))
				return name;
		return paramName;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	public static void configureWebView(Context context, WebView view, boolean skipUserAgent, boolean zoomable) {
		if (context == null || view == null)
			return;
		try {
			WebSettings ws = view.getSettings();
			if (ws == null)
				return;
			if (!skipUserAgent)
				ws.setUserAgentString(buildUserAgent(context, ws.getUserAgentString()));
			ws.setDefaultTextEncodingName("utf-8");
			ws.setPluginState(WebSettings.PluginState.ON_DEMAND);
			ws.setJavaScriptEnabled(true);
			if (!zoomable)
				view.setWillNotDraw(true);
			else {
				ws.setLoadWithOverviewMode(true);
				view.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				view.setScrollbarFadingEnabled(false);
				ws.setSupportZoom(true);
				ws.setBuiltInZoomControls(true);
				ws.setDisplayZoomControls(false);
				ws.setAllowFileAccess(true);
				ws.setAllowContentAccess(true);
				ws.setJavaScriptCanOpenWindowsAutomatically(true); // for window.open
			}
			ws.setAppCacheEnabled(true);
			ws.setDomStorageEnabled(true);
			ws.setAppCacheMaxSize(10 * 1024 * 1024);
			// The cache mode is fixed when this runs: offline at that moment means LOAD_CACHE_ONLY
			// until the WebView is configured again.
			ws.setCacheMode(HttpRequestManager.isNetworkAvailable(context) ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ONLY);
			ws.setSaveFormData(true);
			ws.setDatabaseEnabled(true);
			ws.setDomStorageEnabled(true);
		} catch (Exception e) {
		}
	}

	/**
	 * The task does no background work; it exists so cookies are synced to the WebView in
	 * onPreExecute before onPostExecute runs the callback or loads the url. onComplete takes
	 * precedence over url, and when both are absent nothing is loaded.
	 */
	public static void prepareAndLoad(final Context context, final WebView view, final String url, final Runnable onComplete) {
		if (view == null || context == null)
			return;
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				HttpRequestManager.syncCookiesToWebView(context);
				super.onPreExecute();
			}

			protected Boolean doInBackground(Void... params) {
				return false;
			}

			protected void onPostExecute(Boolean result) {
				if (onComplete != null)
					onComplete.run();
				else if (!TextUtils.isEmpty(url))
					view.loadUrl(url);
			};
		}.execute();
	}

	public static void showCachedHtml(Context context, AppPrefs appPrefs, WebView webView, String url) {
		/* web cache - load html from cache */
		try {
			webView.stopLoading();
			// The url argument is used as the key of a localized string that is wrapped in message
			// HTML; empty HTML falls back to the error page.
			String html = AppUtils.buildMessageHtml(context, appPrefs, AppUtils.getLocalizedString(context, appPrefs, url));
			webView.loadData(AppUtils.isNullOrEmpty(html) ? AppUtils.getErrorHtml(context, appPrefs) : html, "text/html; charset=utf-8", "UTF-8");
		} catch (Exception e) {
		}
	}
	
	/*
	 * Launches the catalog item referenced by a dcview.asp/dashboard.asp link
	 */
	public static boolean handleDashboardLink(Context context, AppPrefs appState, CatalogStore store, String url0, String referrer) {
		String url = url0; 
		if (url.contains("dcview.asp") || url.contains("dashboard.asp")) {
			NameValuePair kv = extractQueryPair(url, new String[] { "documentid", "dashboardid" });
			if (kv != null) {
				AppUtils.logInfo("[HTML UrlSuffix]", "" + kv.value);
				Item itemToLaunch = store.findItemByUrlSuffix(kv.value);
				if (!AppUtils.isItemEmpty(itemToLaunch)) {
					if (store.isVisible(itemToLaunch)) { // check visibility
						itemToLaunch.setURLQueryString(removeQueryParam(url, kv.name));
						AppUtils.logInfo("[HTML]", "Launch Item");
						new ItemDispatcher(context, appState, store).handleItemClick(null, itemToLaunch, referrer);
					} else
						AppUtils.showMessageToast(context, context.getString(R.string._invisibledoc));
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Keys are tried in order and the first non-empty value wins, with the name as spelled in the
	 * url: "dcview.asp?DocumentID=42" with {"documentid","dashboardid"} gives ("DocumentID","42").
	 * Returns null when nothing matches or parsing fails.
	 */
	public static NameValuePair extractQueryPair(String url, String[] keys) {
		try {
			Uri u = Uri.parse(url);
			for (String key : keys) {
				key = findQueryParamName(u, key);
				String value = u.getQueryParameter(findQueryParamName(u, key));
				if (!TextUtils.isEmpty(value)) {
					return new NameValuePair(key, value);
				}
			}
		} catch (Exception e0) {
			AppUtils.logInfo("getQueryString()", " " + e0.getMessage());
		}
		return null;
	}

	/**
	 * Online, the catalog request runs on the returned looper thread; offline or on error,
	 * "Download_OK" is sent at once so the caller continues with what it has. When sync is
	 * cancelled, null is returned and nothing is sent.
	 */
	public static BackgroundLooperThread loadCatalogItems(Handler handler, Context context) {
		if (CmapApplication.isCatalogSyncCancelled)return null;
		try {
			if (HttpRequestManager.isNetworkAvailable(context)) return new HttpRequestManager(context).postAsync(handler, "CatalogItems", null, null,null, null);
			HttpRequestManager.sendResponse(handler,"Download_OK");
		} catch (Exception e) {
			HttpRequestManager.sendResponse(handler,"Download_OK");
		}
		return null;
	}

	/**
	 * The download reports to resultHandler, and the queue moves on without waiting for it; a
	 * failure to start it also moves on.
	 */
	private void downloadItemFile(Item item) {
		try {
			String url = ItemDispatcher.resolveUrl(item);
			if (downloader == null)
				downloader = new HttpRequestManager(context);
			downloader.downloadFile(resultHandler, url, AppUtils.buildItemFileName(item, url), 1);

			processNextItem();
		} catch (Exception e) {
			processNextItem();
		}
	}

	public static boolean isSameHost(Context context, AppPrefs appState, String url1) {
		if (AppUtils.isNullOrEmpty(url1))
			return false;
		if (context != null && appState != null && AppUtils.isNullOrEmpty(CmapApplication.baseUrl))
			appState.getBaseUrl();
		if (AppUtils.isNullOrEmpty(CmapApplication.baseUrl)) 
			return false;
		return getHost(url1).equalsIgnoreCase(getHost(CmapApplication.baseUrl));
	}

	private String getCacheDirectory() {
		if (AppUtils.isNullOrEmpty(cacheDir))
			cacheDir = AppUtils.getOrCreateFolder(context, "WebCache");
		return cacheDir;
	}
	
	public static String getHost(String url) {
		try {
			// Any exception, including a url with no host, makes the method return the input
			// unchanged.
			String host = new URI(url).getHost();
			return host.startsWith("www.") ? host.substring(4) : host;
		} catch (Exception e) {
		}
		return url;
	}
	
	/*
	 * Cache key of a url: dcview/dashboard pages get a name built from the
	 * full url and version, any other url its path without scheme and query
	 */
	public static String buildCacheKey(String url,String version) {
		String stripped = stripQuery(url);
		if (url.contains("dcview")) {
			return buildCacheFileName(url,"_dcview.asp_", version);
		} else if (url.contains("dashboard")) {
			return buildCacheFileName(url,"_dashboard.asp_", version);
		}
		return stripped;
	}


	/**
	 * Body of the report post; a null suffix becomes the text "null" through string concatenation.
	 */
	private ArrayList<NameValuePair> buildReportParams(Item item) {
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new NameValuePair("Cmd", "3"));
		nameValuePairs.add(new NameValuePair("URLSuffix", "" + item.getURLSuffix()));
		nameValuePairs.add(new NameValuePair("DocumentQualifier", "DOCQ1_MOBILITY"));
		return nameValuePairs;
	}
	
	

	public static String stripQuery(String uri) {
		uri = removeScheme(uri);
		int pos = uri.indexOf("?");
		if (pos > -1)
			uri = uri.substring(0, pos);
		return uri;
	}

	public static String removeScheme(String uri) {
		return uri.substring(uri.indexOf("/") + 2);
	}

	public static String ensureHttpPrefix(String url) {
		if (!AppUtils.isNullOrEmpty(url)) {
			try {
				new URL(url).toURI();
			} catch (MalformedURLException | URISyntaxException e) {
				url = "http://" + url;
			}
		}
		return url;
	}

	/**
	 * Returns only the rebuilt query, without the path or "?", and with the names and values
	 * re-encoded: "a.asp?documentid=7&lang=en" without "documentid" gives "lang=en". The name must
	 * match exactly, each name keeps only its first value, and a parse error gives an empty
	 * string.
	 */
	public static String removeQueryParam(String url, String paramName) {
	    String newQuery = "";
	    try {
	        Uri uri= Uri.parse(url);
	        Set<String> params = uri.getQueryParameterNames();
	        for (String  param : params) {
	            if (!param.equals(paramName))
	            	newQuery = newQuery + (TextUtils.isEmpty(newQuery)?"":"&") + Uri.encode(param) + "=" + Uri.encode(uri.getQueryParameter(param));
	        }
	    } catch (Exception e) {
	        AppUtils.logInfo("getQueryString()"," " + e.getMessage());
	    }
	    return newQuery;
	}

	/**
	 * Shows the no-app toast and, when online, opens the remote url in an online document viewer
	 * rather than the local file.
	 */
	private static void openFileExternally(Context context, AppPrefs appPrefs, String url, File file) {
		AppUtils.showMessageToast(context, context.getString(R.string.fm__noapp_dialog_message));

		if (HttpRequestManager.isNetworkAvailable(context)) {
			String link = "https://docs.google.com/gview?embedded=true&url=" + url;
			AppUtils.openExternalWebPage(context, link, true, AppUtils.fileNameToTitle(file.getName()), "", false);
		} else
			AppUtils.showErrorOrNoConn(context, appPrefs);
	}

	/**
	 * The name is the encoded url, then the marker, the version when not null, and "_" plus the
	 * currentLanguage ID when currentLanguage is set. The same url with another version or ID therefore gets a
	 * separate file.
	 */
	public static String buildCacheFileName(String url, String addBefore, String version) {
		String fmdName = (AppUtils.sanitizeFileNameLower(url) + addBefore);
		if (version != null)
			fmdName = fmdName + version;
		fmdName = CmapApplication.currentLanguage == null ? fmdName : (fmdName + "_" + CmapApplication.currentLanguage.getID());
		return fmdName;
	}

	/**
	 * Ends the whole build with connected false; remaining items are not processed.
	 */
	private void stopWithError() {
		AppUtils.showErrorOrNoConn(context, appState);
		connected = false;
		completeCache();
	}

	private String cacheKeyFor(String url, String version) {
		return buildCacheKey(url,version);
	}

	private void attachWebClients() {
		// The client receives this builder and the current url and version as they stand when the
		// WebView is created.
		webView.setWebViewClient(new BrowserWebViewClient(context,null,null,currentUrl,this.currentVersion,null,this,true,true,"","",false,false,false,null));
		webView.setWebChromeClient(new QuotaChromeClient());
	}


	/**
	 * Posted to the UI thread, so the context must be an Activity and tv must already have been
	 * found by startCaching. The "100%" text is replaced by a final message: the plain creating
	 * text for a single item, otherwise the localized dashboard text.
	 */
	private void updateProgressText(final String text) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (text.contains("100")) {
					if (!AppUtils.isListEmpty(items) && items.size() == 1) {
						tv.setText(creatingMessage + " ");
					} else {
						tv.setText(AppUtils.getLocalizedString(context, appState, "L_CreatingDashboard_Text"));
					}
				} else {
					tv.setText(creatingMessage + " " + text); // Creating Cache... 33%
				}
			}
		});
	}

	private void loadCreatingMessage() {
		// The English default is kept when no localized text exists.
		String lblText = AppUtils.getLocalizedString(context, appState, "L_CreatingCache_Text"); // Creating Cache...
		if (!AppUtils.isNullOrEmpty(lblText)) {
			creatingMessage = lblText;
		}
	}

	/**
	 * Creation is posted to the UI thread and processNextItem does not wait; the page load and
	 * report request are posted to the same thread later, so they run after the WebView exists.
	 */
	private void initWebView() {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				webView = new WebView(context);
				if (webView != null) {
					configureWebView(context, webView, false, false);
					attachWebClients();
				}
				AppUtils.logDebug("[WebCache:Init]", "Done");
			}
		});
	}

	private void recordCurrentItem() {
		// Created on the first call; the contains check keeps an item from being added twice.
		if (cachedItems == null) {
			cachedItems = new ArrayList<Item>();
		}
		if (currentItem != null && !cachedItems.contains(currentItem)) {
			cachedItems.add(currentItem);
		}
	}

	/**
	 * The Handler is created on the UI thread, so responses are handled there. "END_REPORT" loads
	 * the page for the current item and does not advance; any other response, including "CONN_KO"
	 * (which also clears connected) or an empty one, moves to the next item.
	 */
	private void requestReport() {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						String response = msg.getData().getString("RESPONSE");
						boolean stop = false;
						if (!AppUtils.isNullOrEmpty(response)) {
							AppUtils.logInfo("[Report's Response]", "" + response);
							if (response.equalsIgnoreCase("END_REPORT")) {
								stop = true;
								loadCurrentHtml();
							} else if (response.equalsIgnoreCase("CONN_KO")) {
								connected = false;
							}
						}
						if (!stop) {
							processNextItem();
						}
					}
				};

				HttpRequestManager httpRequestManager = new HttpRequestManager(context);
				worker = httpRequestManager.postAsync(handler, "Report", CmapApplication.baseUrl + "ExecuteMobilityReport.asp",httpRequestManager.buildParamBody("Report",buildReportParams(currentItem)), null, null);
			}
		});
	}

	/**
	 * Used by loadHtmlInto, outside the item queue; it also overwrites the shared currentUrl.
	 * Online it shows the posted page and saves a copy, offline it reads that copy back under the
	 * same key with an empty version.
	 */
	private class HtmlLoadTask extends AsyncTask<String, Void, Void> {
		private final WebView view;
		private String content = "";

		HtmlLoadTask(WebView view) {
			this.view = view;
		}

		@Override
		protected Void doInBackground(String... params) {
			currentUrl = params[0];
			AppUtils.logInfo("[" + "text/html" + "]", "" + currentUrl);
			try {
				if (HttpRequestManager.isNetworkAvailable(context)) {
					Response response = HttpHelper.post(currentUrl, null);
					if (response != null && response.body() != null) {
						try {
							this.content = AppUtils.readStreamToString(response.body().byteStream());
							saveStreamToCache(AppUtils.openAssetStream(this.content), false, AppUtils.buildDownloadFileName(currentUrl, "text/html"),"");
						} catch (IOException e) {
						} finally {
							response.body().close();
						}
					}
				} else {
					content = readCachedText(AppUtils.buildDownloadFileName(currentUrl,"text/html"),"");
					// Form tokens are replaced only in the offline copy read from the cache.
					content = AppUtils.replaceFormTokens(content);
				}
			} catch (Exception e) {
				Log.e("[WebFile:Error]", "Cache", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!TextUtils.isEmpty(content))
				view.loadDataWithBaseURL(currentUrl, content, "text/html", "UTF-8", null);
			else {
				showCachedHtml(context, appState, view, "");
			}
		}
	}

	/**
	 * Fetches currentUrl in the background; onPostExecute then saves and shows text pages in the
	 * WebView, stores other content, or stops the build when offline.
	 */
	private class PageFetchTask extends AsyncTask<Void, Void, Boolean> {
		String contentType = "text/html";
		InputStream is = null;
		String str = "";

		@Override
		protected Boolean doInBackground(Void... voids) {
			AppUtils.logInfo("[" + "text/html" + "]", "" + currentUrl);

			Response response = HttpHelper.post(currentUrl, null);

			try {
				if (response != null && response.body() != null) {
					is = response.body().byteStream();
					if (is != null) {
						try {
							// A missing content type throws here and leaves the "text/html"
							// default.
							contentType = response.body().contentType().toString();
						} catch (Exception e) {
						}

						if (contentType.startsWith("text")) {
							str = AppUtils.readStreamToString(is);
							// base url is carried in front of the content, split off in loadFetchedContent
							String prefixURL = HttpRequestManager.extractResponseText(context, response);
							if (!AppUtils.isNullOrEmpty(prefixURL))
								str = prefixURL + "_CMAP-BASE-URL_" + str;
						} else
							is = new ByteArrayInputStream(response.body().bytes());
					}
				}
			} catch (Exception e) {
				Log.e("[WebFile:Error]", "Save", e);
			} finally {
				if (response != null && response.body() != null) {
					HttpHelper.closeBody(response.body());
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (HttpRequestManager.isNetworkAvailable(context)) {
				if (is != null) {
					if (contentType.startsWith("text")) {
						if (!AppUtils.isNullOrEmpty(str)) {
							// Offline-resource-only items are shown but not saved; the cache flag
							// is set for last-cached and home items, which registers the file path
							// in saveStreamToCache.
							if (!currentItem.isOffLineResourceOnly()) {
								try {
									saveStreamToCache(AppUtils.openAssetStream(str), currentItem.isOffLineLastCached() || currentItem.isHomeItem(), currentUrl, currentItem.getItemVersion());
								} catch (UnsupportedEncodingException e) {
								}
							}
							loadFetchedContent();
							// Returning here skips processNextItem, because the page is now
							// loading in the WebView.
							return;
						}
					} else {
						saveStreamToCache(is, false, currentUrl, currentItem.getItemVersion());
					}
				}
				// Reached for non-text content, empty text or a null stream, so those items move
				// straight to the next one.
				processNextItem();
			} else {
				stopWithError();
			}
		}

		private void loadFetchedContent() {
			String url = currentUrl;
			if (str.contains("_CMAP-BASE-URL_")) {
				try {
					url = str.substring(0, str.indexOf("_CMAP-BASE-URL_"));
					str = str.substring(str.indexOf("_CMAP-BASE-URL_") + "_CMAP-BASE-URL_".length());
				} catch (IndexOutOfBoundsException e) {
					str = "";
				}
			}
			if (AppUtils.isNullOrEmpty(str))
				processNextItem();
			else
				webView.loadDataWithBaseURL(url, str, "text/html", "UTF-8", null);
		}
	}

	private void loadCurrentHtml() {
		/* load html NB dcview.asp, dashboard.asp, not report.asp */
		if (HttpRequestManager.isNetworkAvailable(context)) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					prepareAndLoad(webView.getContext(), webView, null, new Runnable() {
						@Override
						public void run() {
							new PageFetchTask().execute();
						}
					});
				}
			});
		} else {
			stopWithError();
		}
	}

	private void completeCache() {
		// The order matters: the connected flag and offline items are stored before the static
		// flags are cleared, and the handler is notified last. Clearing isCatalogSyncCancelled
		// lets a later build start again.
		if (!finished) {
			appState.storeWebCache(connected);
			CatalogStore catalogStore = new CatalogStore(context);
			catalogStore.saveCacheFilesToDelete();
			catalogStore.updateOfflineItems(cachedItems);
			finished = true;
			caching=false;
			CmapApplication.isWebCacheBuilding=false;
			CmapApplication.isCatalogSyncCancelled=false;
			releaseResources();
			HttpRequestManager.sendResponse(resultHandler,"Download_OK");
			AppUtils.logVerbose("[Resources Res]", "Download_OK");
		}
	}

	private void releaseResources(){
		if(items!=null) {
			// With items null, a later processNextItem throws in items.size() and lands in
			// completeCache, which does nothing because finished is set.
			items.clear();
			items=null;
		}
		if(worker!=null) {
			// quitSafely lets messages already due be handled before the looper stops.
			worker.quitSafely();
			worker=null;
		}
		destroyWebView();
	}
	
	private void destroyWebView() {
		try {
			// The null check happens before posting, and the field is cleared on the UI thread.
			if (webView != null) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.destroy();
						webView = null;
					}
				});
			}
		} catch (Exception e) {
		}
	}


	private String getProgressPercent() {
		String percentValue = "100";
		try {
			// Integer division floors: index 1 of 3 gives "33%". Null or empty items throw and
			// leave "100%".
			percentValue = "" + ((index * 100) / items.size());
		} catch (Exception e) {
		}
		return percentValue + "%";
	}


	public File getCachedFile(String url, String version) {
		// The url and version must be the ones used when saving, because the key includes the
		// version and, for dcview or dashboard pages, the language. Returns null when no file
		// exists.
		String key = buildCacheKey(url, version);
		File file = new File(getCacheDirectory() + "/" + key);
		if (file.exists()) {
			AppUtils.logDebug("[WebFile:Saved]", " " + file.getPath());
			return file;
		}
		AppUtils.logDebug("[WebFile:Saved]", "error");
		return null;
	}

	
	/**
	 * Each call writes on its own single-thread executor, which shutdown lets finish. The file may
	 * not exist yet when this returns, and errors are only logged.
	 */
	public void saveStreamToCache(final InputStream is, final boolean cache, final String url, final String version) {
		ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
		saveExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String strF = getCacheDirectory() + "/" + cacheKeyFor(url, version);
					File file = new File(strF);
					AppUtils.saveStreamToFile(file, is);
					if (cache)
						CmapApplication.addUniqueString(strF);
					AppUtils.logWarning("[WebFile:Saved]", " " + file.getPath());
				} catch (Throwable t) {
					AppUtils.logInfo("[WebFile:Error]", ":" + t.getMessage());
				}
			}
		});
		saveExecutor.shutdown();
	}
	
	
	public void loadHtmlInto(String url, WebView webview) {
		new HtmlLoadTask(webview).execute(url);
	}

	
	/**
	 * Rebuilds the dashboard or dcview url with the item's version, so a home item with suffix 12
	 * is looked up as baseUrl + "dashboard.asp?dashboardid=12"; a new version reports false.
	 */
	public boolean hasCachedItem(Item item) {
		return getCachedFile(
				CmapApplication.baseUrl + (item.isHomeItem() ? "dashboard.asp?dashboardid=" : "dcview.asp?documentid=")
						+ item.getURLSuffix(), item.getItemVersion()) != null;

	}

	public String readCachedText(String url,String version) {
		// Returns an empty string when the file is missing or cannot be read.
		String content = "";
		try {
			File file = getCachedFile(url,version);
			if (file != null) {
				content = new String(AppUtils.readFileBytes(file), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
		} 
		return content;
	}


	public void processNextItem() {
		// While isCatalogSyncCancelled is set, the queue stops advancing.
		if (CmapApplication.isCatalogSyncCancelled) return;
		
		AppUtils.logInfo("[WebCache:Count]", "" + index);
		try {
			// Past the end, the last item is recorded and the build finishes.
			if ((index < 0) || (index >= items.size())) {
				recordCurrentItem();
				completeCache();
			} else {
				recordCurrentItem();
				currentItem = items.get(index);
				currentVersion = currentItem.getItemVersion();
				index++; //Before progress text setting
				this.updateProgressText(getProgressPercent());
				// Both page and SQLv items need the WebView, since a finished report loads the
				// item's page.
				if (currentItem.getItemType().equalsIgnoreCase("text/html") || currentItem.getItemType().equalsIgnoreCase("SQLv")) {
					if (webView == null) {
						initWebView();
					}
					if (currentItem.getItemType().equalsIgnoreCase("text/html")) {
						currentUrl = ItemDispatcher.buildItemUrl(this.currentItem);
						loadCurrentHtml();
						
					} else if (currentItem.getItemType().equalsIgnoreCase("SQLv")) {
						currentUrl = ItemDispatcher.buildMobilityUrl(this.currentItem);
						requestReport();
					}
				} else if (currentItem.getItemType().startsWith("video") || currentItem.getItemType().equalsIgnoreCase("application/pdf")) {
					downloadItemFile(currentItem);
				} else {
					// Items of any other type are skipped by moving straight to the next one.
					processNextItem();
				}
				}
		} catch (Exception e) {
			// Any exception ends the build with connected false.
			connected = false;
			completeCache();
		}
	}
	
	
	public void startWithItems(Handler resultHandler, ArrayList<Item> items,String resOK) {
		if(!CmapApplication.isCatalogSyncCancelled) {
			this.resultHandler = resultHandler;
			// Only the exact result "Download_OK" with a non-empty list starts a build; otherwise
			// completeCache finishes at once and reports "Download_OK" if this builder has not
			// already finished.
			if (resOK.equals("Download_OK") && !AppUtils.isListEmpty(items)) {
				this.items = items;
				index = 0;
				startCaching();
				processNextItem();
				return;
			}
		}
		completeCache();
	}

	public void startCaching() {
		// Resetting finished allows completeCache to run for this build; the splash text view must
		// be in the Activity's layout.
		finished = false;
		CmapApplication.isWebCacheBuilding=true;
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				tv = (TextView) ((Activity) context).findViewById(R.id.splashtext);
				loadCreatingMessage();
			}
		});
	}
}
