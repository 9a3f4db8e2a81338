package mc.bluewave.cmap.dispatch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.activities.UserAccount_Activity;
import mc.bluewave.cmap.analytics.AnalyticsTracker;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.fragments.AlbumFragment;
import mc.bluewave.cmap.fragments.AlbumViewerFragment;
import mc.bluewave.cmap.fragments.DashboardFragment;
import mc.bluewave.cmap.fragments.FlipViewFragment;
import mc.bluewave.cmap.fragments.HtmlFragment;
import mc.bluewave.cmap.fragments.ItemListFragment;
import mc.bluewave.cmap.fragments.SqlViewFragment;
import mc.bluewave.cmap.fragments.VideoFragment;
import mc.bluewave.cmap.fragments.details.GoogleMapFragment;
import mc.bluewave.cmap.fragments.details.MapDataListFragment;
import mc.bluewave.cmap.fragments.details.MapDataTabFragment;
import mc.bluewave.cmap.fragments.details.MapDispatchFragment;
import mc.bluewave.cmap.models.CatalogItem;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.models.location.GeoCommand;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.ui.dialogs.LoadingDialog;
import mc.bluewave.cmap.ui.dialogs.ShortcutDialog;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 * Dispatches catalog items to the correct viewer based on their type.
 * Handles downloads, authentication, caching, and analytics tracking.
 *
 * Usage:
 *   ItemDispatcher dispatcher = new ItemDispatcher(context, session, catalog);
 *   dispatcher.openCurrentItem();
 *   dispatcher.bindCatalogListeners(fragment);
 */
public class ItemDispatcher {

	private Context context;
	private AppPrefs session;
	private CatalogStore catalog;
	private LoadingDialog loadingDialog;

	private boolean embedded = false;
	public static String dashboardPath = "dashboard.asp?dashboardid=";
	public static String documentPath = "dcview.asp?documentid=";
	private boolean sideMenuVisible = false;

	// ── Construction ──────────────────────────────────────────────────

	public ItemDispatcher(Context ctx, AppPrefs s, CatalogStore cat) {
		this.context = new WeakReference<Context>(ctx).get();
		// A null session or catalog is replaced by a default built from the context.
		this.session = s == null ? AppPrefs.create(this.context) : s;
		this.session.getConfig();
		this.catalog = cat == null ? new CatalogStore(this.context) : cat;
	}

	// ── URL Builders ──────────────────────────────────────────────────

	/** Returns the full URL to open a catalog item in a webview or viewer. */
	public static String buildItemUrl(Item item) {
		String urlBuilder = CmapApplication.baseUrl;
		// Home items and dashboards use the dashboard path. Example: suffix "42" with query "a=1"
		// on a document gives baseUrl + "dcview.asp?documentid=42&a=1".
		if (!item.isHomeItem() && !item.isDashboard())
			urlBuilder += documentPath;
		else
			urlBuilder += dashboardPath;
		urlBuilder += item.getURLSuffix();
		urlBuilder += AppUtils.isNullOrEmpty(item.getURLQueryString()) ? "" : "&" + item.getURLQueryString();
		return urlBuilder;
	}

	/** Returns the full mobility-view URL for an item. */
	public static String buildMobilityUrl(Item item) {
		String urlBuilder = CmapApplication.baseUrl;
		// Unlike buildItemUrl, only home items take the dashboard path here. Dashboards use the
		// document path.
		urlBuilder += item.isHomeItem() ? dashboardPath : documentPath;
		urlBuilder += item.getURLSuffix();
		urlBuilder += "&DocQualifier=DOCQ1_MOBILITY";
		urlBuilder += AppUtils.isNullOrEmpty(item.getURLQueryString()) ? "" : "&" + item.getURLQueryString();
		return urlBuilder;
	}

	/** Returns the download URL for an item; suffixes starting with "http" are used as they are. */
	public static String resolveUrl(Item item) {
		// Absolute URLs are returned as they are. Anything else is treated as a document id under
		// the API base.
		if (item.getURLSuffix().startsWith("http"))
			return item.getURLSuffix();
		return CmapApplication.baseUrl + documentPath + item.getURLSuffix();
	}

	// ── Loading Dialog ────────────────────────────────────────────────

	private void showLoading() {
		if (loadingDialog == null)
			loadingDialog = new LoadingDialog(context, session);
		loadingDialog.show();
	}

	private void hideLoading() {
		// Does nothing if the dialog was never created or is already dismissed.
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}

	// ── Fragment Factory ──────────────────────────────────────────────

	/**
	 * Creates the appropriate fragment for the given catalog item type.
	 * Returns null if no fragment supports the item type.
	 */
	public static Fragment createFragment(String itemType) {
		// The checks are substring matches and the first hit wins, so a longer type name has to be
		// tested before any shorter name it contains: "imagesv" before "image", and the "mapdata…"
		// names before "map".
		if (AppUtils.isNullOrEmpty(itemType))
			return null;
		if (AppUtils.containsOptionalCase(itemType, "launcher", true))
			return new DashboardFragment();
		if (AppUtils.containsOptionalCase(itemType, "list", true) && !AppUtils.containsOptionalCase(itemType, "mapdatalist", true))
			return new ItemListFragment();
		if (AppUtils.containsOptionalCase(itemType, "imagesv", true))
			return new AlbumFragment();
		if (AppUtils.containsOptionalCase(itemType, "image", true))
			return new AlbumViewerFragment();
		if (AppUtils.containsOptionalCase(itemType, "video", true))
			return new VideoFragment();
		if (AppUtils.containsOptionalCase(itemType, "html", true))
			return new HtmlFragment();
		if (AppUtils.containsOptionalCase(itemType, "sqlv", true))
			return new SqlViewFragment();
		if (AppUtils.containsOptionalCase(itemType, "flipv", true))
			return new FlipViewFragment();
		if (AppUtils.containsOptionalCase(itemType, "mapdatacontroller", true))
			return new GoogleMapFragment();
		if (AppUtils.containsOptionalCase(itemType, "mapdatatab", true))
			return new MapDataTabFragment();
		if (AppUtils.containsOptionalCase(itemType, "mapdatalist", true))
			return new MapDataListFragment();
		if (AppUtils.containsOptionalCase(itemType, "map", true))
			return new MapDispatchFragment();
		return null;
	}

	/**
	 * Creates and opens the appropriate fragment for the given item type.
	 */
	public static void openFragment(Context ctx, String itemType, Bundle args) {
		Fragment fragment = createFragment(itemType);
		if (fragment == null) return;
		if (args != null) fragment.setArguments(args);
		AppUtils.showFragment(ctx, fragment);
	}

	// ── Catalog Binding ───────────────────────────────────────────────

	/**
	 * Sets click and long-click listeners on all items in the launcher catalog.
	 */
	public void bindCatalogListeners(final Fragment fragmentInstance) {
		final CatalogItem items = catalog.loadLauncherCatalog();
		if (items == null) return;

		for (final Item item : items.getItems()) {
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleItemClick(v, item, "");
				}
			});

			if (CmapApplication.appConfig.isCustomizationActivated()) {
				item.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						new ShortcutDialog(context, fragmentInstance, session, catalog, ItemDispatcher.this, item);
						return true;
					}
				});
			}
		}
	}

	/**
	 * Binds click and long-click listeners to a single item.
	 */
	public void bindItemListeners(final Item item, final Fragment fragmentInstance) {
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleItemClick(v, item, "");
			}
		});

		if (CmapApplication.appConfig.isCustomizationActivated()) {
			item.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					new ShortcutDialog(context, fragmentInstance, session, catalog, ItemDispatcher.this, item);
					return true;
				}
			});
		}
	}

	// ── Item Click Handling ───────────────────────────────────────────

	/**
	 * Main dispatch method — called when a user taps on any item.
	 */
	public void handleItemClick(View v, final Item item, final String analytics) {

		// The tapped view is disabled for 250 ms, so repeated taps in that window don't start a
		// second open or download.
		if (v != null) {
			v.setEnabled(false);
			Handler delayHandler = new Handler();
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() { v.setEnabled(true); }
			}, 250);
		}

		boolean openHandled = false;
		// Embedded opens skip the authentication check. Otherwise skipNextItemAuth works as a one-shot
		// pass: when set, it lets exactly one open through without the check and is cleared here.
		if (!embedded) {
			if (!CmapApplication.skipNextItemAuth)
				openHandled = tryAuthenticate(item, analytics);
			else
				CmapApplication.skipNextItemAuth = false;
		}

		if (!openHandled) {
			// A null analytics tag is passed on as an empty string.
			final String shortcutTag = (analytics == null ? "" : analytics);
			// The type chooses the open path: lists and images may need their media downloaded
			// first, html, SQLv and the map types open straight away, and video and pdf go through
			// the cache. Any other type opens nothing, though the title bar is still refreshed.
			if (item.getItemType().equalsIgnoreCase("list")
					|| item.getItemType().equalsIgnoreCase("RichList")
					|| item.getItemType().equalsIgnoreCase("FlipView")
					|| item.getItemType().equalsIgnoreCase("ImagesView")
					|| item.getItemType().startsWith("image")) {
				openListItem(item, shortcutTag);
			} else if (item.getItemType().equalsIgnoreCase("text/html")
					|| item.getItemType().equalsIgnoreCase("SQLv")) {
				openItem(item, shortcutTag);
			} else if (AppUtils.containsOptionalCase(item.getItemType(), "map", true)) {
				// The map shows the places of the last geolocation command; with none yet, it
				// starts from an empty one, as cmd:geolocation does.
				if (session.getGeoCommand() == null)
					CmapApplication.geoCommand = new GeoCommand();
				openItem(item, shortcutTag);
			} else if (item.getItemType().startsWith("video")
					|| item.getItemType().equalsIgnoreCase("application/pdf")) {
				openWithCache(item, shortcutTag);
			}
		}
		TitleBarStyler.refresh();
	}

	/**
	 * Tries to authenticate the item if it has authentication rules.
	 * Returns true if authentication was started, false otherwise.
	 */
	private boolean tryAuthenticate(Item item, String tag) {
		try {
			String authAct = "authenticate";
			// No "authenticate" rule means the item opens normally. An exception is treated the
			// same way.
			if (item.getRuleByAction(authAct) == null) return false;
			startAuthentication(item, tag);
			return true;
		} catch (Exception e) { return false; }
	}

	/**
	 * Handles clicks on list-type items that contain sub-items.
	 * Downloads sub-items if needed, then opens the parent.
	 */
	private void openListItem(final Item item, final String tag) {
		final Handler loadingHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				hideLoading();
				switch (msg.what) {
				// Message 0 runs the sub-item check again, reusing this same handler as the
				// callback.
				case 0: queueMediaDownloads(item, this); break;
				case 1: openItem(item, tag); break;
				default: AppUtils.showErrorOrNoConn(context, session);
				}
			}
		};
		queueMediaDownloads(item, loadingHandler);
	}

	/**
	 * Queues sub-items for download, falling back to opening if all are cached.
	 */
	private void queueMediaDownloads(Item item, Handler callback) {
		CatalogItem list = new CatalogItem();
		for (Item e : item.getSubItems())
			if ((e.getItemType().startsWith("video") || e.getItemType().equalsIgnoreCase("application/pdf"))
			&& AppUtils.isNullOrEmpty(AppUtils.getCachedFilePath(context, AppUtils.buildItemFileNameFor(e))))
				list.add(e);
		if (!AppUtils.isListEmpty(list.getItems()))
			downloadFiles(list.getItems(), callback);
		else
			callback.sendEmptyMessage(1);
	}

	/**
	 * Downloads the item first when it has no cached copy, or when online and
	 * it must refresh its last cached copy. Otherwise opens the item directly.
	 */
	private void openWithCache(Item item, String tag) {
		String cacheDir = AppUtils.getCachedFilePath(context, AppUtils.buildItemFileNameFor(item));
		// A download happens when there is no cached copy, or when the device is online and the
		// item is flagged to refresh its last cached copy. Offline with a cached copy opens that
		// copy.
		if ((HttpRequestManager.isNetworkAvailable(context) && item.isOffLineLastCached())
				|| AppUtils.isNullOrEmpty(cacheDir)) {
			downloadAndOpen(item, tag);
		} else {
			openItem(item, tag);
		}
	}

	/**
	 * Opens an item — builds fragment, bundle, and opens it.
	 * For HTTP-prefixed URLs and PDFs, opens the downloaded file instead.
	 */
	private void openItem(Item item, String tag) {
		if (item == null) return;
		// Suffixes starting with "http", and PDFs (no fragment shows them), are opened from the
		// local cache file instead of in a fragment.
		if (item.getURLSuffix().startsWith("http") || item.getItemType().equalsIgnoreCase("application/pdf")) {
			openDownloadedFile(item);
		} else {
			Fragment fragment = createFragment(item.getItemType());
			if (fragment == null) return;
			Bundle bundle = createItemBundle(item, tag);
			if (bundle != null) { fragment.setArguments(bundle); AppUtils.showFragment(context, fragment); }
		}
	}

	/**
	 * Opens the current home/launcher item.
	 */
	public void openCurrentItem() {
		Item item = catalog.loadHomeItem();
		if (item != null)
			handleItemClick(null, item, "");
		else
			AppUtils.showErrorOrNoConn(context, session);
	}

	/**
	 * Opens a single downloaded item by resolving its local file path.
	 */
	private void openDownloadedFile(Item item) {
		String path = AppUtils.buildItemFileNameFor(item);
		File file = AppUtils.getDocumentFile(context, path);
		// If the cache file doesn't exist, nothing is opened and no error is shown.
		if (file.exists()) {
			if (!AppUtils.openFileWithViewer(context, session, file, item.getItemType()))
				AppUtils.showNoAppDialog(context);
		}
	}

	// ── Multithreaded Download ────────────────────────────────────────

	/**
	 * Downloads a list of items as files in a background thread.
	 * Sends handler messages: 0 = SESSION_NEXT, 1 = success, 2 = error.
	 */
	public void downloadFiles(final ArrayList<Item> list, final Handler callback) {
		showLoading();
		final HttpRequestManager dmngr = new HttpRequestManager(context);

		// A new single-thread executor is made on each call, so the items in one list download one
		// after another.
		ExecutorService task = Executors.newSingleThreadExecutor();
		task.execute(new Runnable() {
			@Override
			public void run() {
				try {
					boolean fine = false;
					boolean old = false;
					for (Item itm : list) {
						String url = resolveUrl(itm);
						String urlSuffix = AppUtils.buildItemFileName(itm, url);
						String code = dmngr.downloadFile(callback, url, urlSuffix, 1);
						if (code.equalsIgnoreCase("Download_OK")) fine = true;
						else if (code.equalsIgnoreCase("SESSION_NEXT")) old = true;
					}
					// Results across the list: one successful download is enough for message 1;
					// otherwise any SESSION_NEXT gives 0; otherwise 2. An empty list or an
					// exception also gives 2.
					if (fine) callback.sendEmptyMessage(1);
					else if (old) callback.sendEmptyMessage(0);
					else callback.sendEmptyMessage(2);
				} catch (Exception e) {
					Log.e("[FILE DOWNLOAD]", "Error", e);
					callback.sendEmptyMessage(2);
				}
			}
		});
		task.shutdown();
	}

	/**
	 * Downloads item files, then opens it once ready.
	 * Shows a loading spinner in the meantime.
	 */
	public void downloadAndOpen(final Item item, final String tag) {
		final Handler delayHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				hideLoading();
				switch (msg.what) {
				// Message 0 starts the whole download again for the same item, with no limit on
				// how many times this repeats.
				case 0: downloadAndOpen(item, tag); break;
				case 1: openItem(item, tag); break;
				default: AppUtils.showErrorOrNoConn(context, session);
				}
			}
		};

		ArrayList<Item> downloads = new ArrayList<Item>();
		downloads.add(item);
		downloadFiles(downloads, delayHandler);
	}

	// ── Image Viewer ──────────────────────────────────────────────────

	/** Opens the image album viewer at the given item. */
	public void openImages(Item item, String tag) {
		AlbumViewerFragment aviewer = new AlbumViewerFragment();
		Bundle b = buildImageBundle(item, tag);
		if (b != null) aviewer.setArguments(b);
		AppUtils.showFragment(context, aviewer);
	}

	/**
	 * Builds the bundle for an image item, resolving parent gallery context.
	 */
	private Bundle buildImageBundle(Item item, String tag) {
		Bundle bundle = createItemBundle(item, tag);
		try {
			Item target = catalog.findParentItem(item);
			// A parent with a null URL suffix gets "unknown", which fails the ImagesView check
			// below.
			String vtype = (target.getURLSuffix() == null) ? "unknown" : target.getItemType();
			// Throwing here skips the gallery keys. The same happens when there is no parent or it
			// isn't an ImagesView, and the bundle then keeps only the base keys.
			if (!vtype.equalsIgnoreCase("ImagesView")) throw new Exception();
			// The parent's caption replaces the item title only when the gallery holds more than
			// one image.
			if (target.getSubItems().size() > 1)
				bundle.putString("title", target.getItemCaption());
			bundle.putInt("currentIndex", item.getItemOrder());
			bundle.putString("Parent_URL_Suffix", item.getParentURLSuffix());
		} catch (Exception e) { }
		return bundle;
	}

	// ── Authentication ────────────────────────────────────────────────

	/**
	 * Opens the login screen for an item that requires authentication.
	 */
	public void startAuthentication(Item item, String title) {
		if (HttpRequestManager.isNetworkAvailable(context)) {
			// The login screen reads the item and title from these static fields, so they must be
			// set before the activity starts.
			CmapApplication.pendingAuthItem = item;
			CmapApplication.pendingAuthItemTitle = title;
			Intent intent = new Intent(context, UserAccount_Activity.class);
			intent.putExtra("Item_Auth", true);
			AppUtils.startActivityIfResolvable(context, intent);
			AppUtils.logInfo("[Item Authenticate]", "" + item.getURLSuffix());
		} else {
			AppUtils.showErrorOrNoConn(context, session);
		}
	}

	// ── Bundle Creation ───────────────────────────────────────────────

	/**
	 * Factory method that builds a fully configured Bundle for any catalog item.
	 * Centralizes the if/else chain for all item types (HTML, SQL, image, list, file).
	 */
	public Bundle createItemBundle(Item item, String tag) {
		Bundle b = new Bundle();

		b.putString("title", item.getItemCaption());
		b.putBoolean("HeaderVisible", item.isHeaderVisible());
		b.putBoolean("SideMenuVisible", sideMenuVisible);
		// Defaults to false and is overwritten below for home items.
		b.putBoolean("isHomeScreen", false);

		final String vtype = item.getItemType();
		b.putString("type", vtype);
		b.putString("analytic_tag", AnalyticsTracker.joinTag(tag, item.getItemCaption()));

		if ((vtype.equalsIgnoreCase("text/html")) || (vtype.equalsIgnoreCase("SQLv"))) {
			String Item_URL = "";
			final String url = item.getURLSuffix();
			if (vtype.equalsIgnoreCase("text/html")) Item_URL = buildItemUrl(item);
			else if (vtype.equalsIgnoreCase("SQLv")) {
				b.putInt("Cmd", 3);
				b.putString("xmlProps", "");
				Item_URL = buildMobilityUrl(item);
			}
			b.putString("Item_URL", Item_URL);
			b.putString("URL_Suffix", url);
			b.putBoolean("offline", item.isOffLine());
			b.putBoolean("resource_only", item.isOffLineResourceOnly());
			b.putBoolean("last_cached", item.isOffLineLastCached());
			b.putString("version", item.getItemVersion());
		} else if (vtype.startsWith("image")) {
			b.putBoolean("needConnection", false);
			b.putString("URL_Suffix", item.getURLSuffix());
		} else {
			b.putBoolean("needConnection", false);
			b.putString("URL_Suffix", item.getURLSuffix());
			if (vtype.equalsIgnoreCase("list")) b.putBoolean("simple_list", true);
		}

		if (embedded) AppUtils.setDefaultPageBundle(b);

		// This runs after the embedded flags, so a home item always ends with isHomeScreen and
		// Restart set to true.
		if (item.isHomeItem()) {
			b.putBoolean("isHomeScreen", true);
			b.putBoolean("Restart", true);
		}

		return b;
	}

	// ── Misc ──────────────────────────────────────────────────────────

	/**
	 * Sets whether items opened from now on show the side menu.
	 */
	public void setSideMenuVisible(boolean visible) {
		sideMenuVisible = visible;
	}

	/** Opens the item without the authentication check, with embedded bundle flags. */
	public void openSilently(Item item, String tag) {
		// The flag is true only while handleItemClick runs synchronously. Bundles built later, in
		// download callbacks, see embedded as false.
		embedded = true;
		handleItemClick(null, item, tag);
		embedded = false;
	}

}
