/*
 * Parses an XML configuration asset into a fresh ApplicationConfig stored in the static
 * CmapApplication.appConfig, then returns a status string telling the caller what to do next.
 * parse first remembers the reset and publish keys of the previous config, replaces the config,
 * and fills it through parseNodes. It then checks the reset key and whether an update is required,
 * applies derived settings, compares publish key and version code to raise the global refresh
 * flags, and queues downloads for images whose cached copies need replacing. The keys must be
 * captured before the config is replaced, and the flag checks must run before prepareImages,
 * because cacheImage reads those flags.
 */
package mc.bluewave.cmap.parsers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.ApplicationConfig;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.models.LN_Key;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.WebCacheBuilder;
import mc.bluewave.cmap.tools.http.DownloadListener2;
import mc.bluewave.cmap.tools.http.DownloadQueue;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigParser {

	/**
	 * Each name here is used twice by prepareImages: appended to the image folder URL as the
	 * remote file, and as the local cache file name under getFilesDir.
	 */
	private final static String[] iconFileNames = {"phone.png", "mobile.png", "email.png", "web.png", "maps.png"};
	/**
	 * Publish key of the config that was loaded before this parse. It stays "" when there was
	 * none, so on a first install any non-empty new publish key makes checkPublishKey raise
	 * needsDataRefresh.
	 */
	private String lastPublishKey = "";
	/**
	 * Reset key of the previous config, or the "firstAppInstall" marker set in parse, which
	 * shouldResetApp checks before comparing anything.
	 */
	private String lastResetKey = "";
	/**
	 * Assigned by parse; cacheImage, checkAppVersion and downloadCachedImages read it, so they
	 * only work after parse has set it.
	 */
	private Context context;
	/**
	 * Assigned by parse and shared by the helpers for reading and persisting preferences.
	 */
	private AppPrefs settings;
	/**
	 * Maps each remote image URL to the local file Uri it should be written to. cacheImage creates
	 * it on the first entry; it stays null when no image needs fetching, and prepareImages uses
	 * that null to skip the download step.
	 */
	private HashMap<String, Uri> imageUris;

	/**
	 * Returns "_ResetApp" when the reset key changed, "_UpdateVersion" when an update is required,
	 * "_LabelList" when labels must be reloaded, and "XML_OK" otherwise, including after any
	 * failure.
	 */
	public String parse(Context context, AppPrefs settings, String xml) {
		try {
			this.context = new WeakReference<Context>(context).get();
			this.settings = settings;
			// The return value is ignored; the previous keys are read from
			// CmapApplication.appConfig right after this call.
			settings.getConfig();
			ApplicationConfig config = CmapApplication.appConfig;
			if (config != null) {
				lastResetKey = config.getResetKey();
				lastPublishKey = config.getPublishKey();
			} else {
				// Marker for a first install, which never triggers a reset
				lastResetKey = "firstAppInstall";
			}

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// The xml argument names an asset opened through AppUtils.openAssetStream, not XML
			// text.
			Document doc = dBuilder.parse(AppUtils.openAssetStream(xml));
			// Normalising merges adjacent text nodes, so parseNodes sees one node per run of text
			// between elements.
			doc.getDocumentElement().normalize();
			NodeList n = doc.getElementsByTagName("Configuration");
			n = n.item(0).getChildNodes();

			// A fresh object means that keys missing from the XML take ApplicationConfig's own
			// defaults rather than keeping the values of the previous config.
			CmapApplication.appConfig = new ApplicationConfig();
			parseNodes(n);

			// Checked before anything is applied. On a reset, settings are not stored, the flags
			// are not touched and no images are queued, although appConfig already holds the new
			// values in memory.
			if (shouldResetApp()) {
				return "_ResetApp";
			}

			// Also checked before applyConfig, so when it returns early nothing from the new
			// config is persisted.
			if (AppUtils.isUpdateRequired(this.context)) {
				return "_UpdateVersion";
			}

			// applyConfig persists the config before the publish key and version are compared.
			// Those two checks only raise static flags; they never roll anything back.
			applyConfig();
			checkPublishKey();
			checkAppVersion();

			// Must follow checkPublishKey and checkAppVersion, because cacheImage forces a
			// re-download when appVersionIncreased or needsDataRefresh has been set.
			prepareImages();

			// A version increase or a changed publish key both set needsDataRefresh, so either
			// one, or a missing stored language, sends the caller to reload the label list.
			if (CmapApplication.appVersionIncreased ||
					CmapApplication.needsDataRefresh ||
					!settings.isLanguageStored()) {
				return "_LabelList";
			}
		} catch (Throwable e) {

			// Any Throwable lands here, including XML parse errors, a missing Configuration
			// element or a null getter result. After reporting, control falls through to "XML_OK".
			CmapApplication.reportCrash(e, CrashReport.Priority.HIGH);

			AppUtils.logInfo("[Admin-Config Parser]", "Error -->" + e.getMessage());
		}
		// Reached both on the normal path and after a caught failure, so callers cannot tell the
		// two apart from the return value.
		return "XML_OK";
	}

	/**
	 * Post-processes the freshly parsed config and then persists it. Derived flags are adjusted
	 * here rather than in parseNodes so that they do not depend on the order of keys in the XML.
	 */
	private void applyConfig() {
		if (CmapApplication.appConfig != null) {
			applyDefaultLanguage();

			// Turning off password saving also clears any stored "stay connected" choice, so an
			// earlier login is not kept silently.
			if (!CmapApplication.appConfig.isActivateSavePassword()) {
				settings.storeStayConnected(false);
			}

			// StartMode only ever switches a flag on. For example, StartMode "index" forces
			// indexActivated true even if IndexActivated was "false", but it never turns launcher
			// off.
			if (CmapApplication.appConfig.getStartMode().equalsIgnoreCase("index")) {
				CmapApplication.appConfig.setIndexActivated(true);
			}

			if (CmapApplication.appConfig.getStartMode().equalsIgnoreCase("launcher")) {
				CmapApplication.appConfig.setLauncherActivated(true);
			}

			// Runs after the StartMode adjustments, so a "launcher" start mode keeps customization
			// enabled even when FastBarActivated is false.
			if (!CmapApplication.appConfig.isFastBarActivated() && !CmapApplication.appConfig.isLauncherActivated()) {
				CmapApplication.appConfig.setCustomizationActivated(false);
			}
			applyAnalyticsSettings();

			// Stored last, so the persisted config includes the derived flag changes and the
			// analytics adjustment.
			settings.storeConfig();
		}
	}

	/**
	 * Queues an image for download when the app version increased, data must be refreshed, or the
	 * local file is missing or cannot be decoded as a bitmap. For example, with neither flag set
	 * and an existing files/logo.png that decodes, nothing is queued for the logo.
	 */
	private void cacheImage(String imageId, String fileName) {
		if (AppUtils.isNullOrEmpty(imageId)) {
			return;
		}
		// The cache lives in the app's private files directory under the fixed name given by the
		// caller.
		File cachedFile = new File(context.getFilesDir().getPath(), fileName);
		if (CmapApplication.appVersionIncreased || CmapApplication.needsDataRefresh || !cachedFile.exists() ||
				BitmapFactory.decodeFile(cachedFile.getPath()) == null) {
			if (imageUris == null) {
				imageUris = new HashMap<String, Uri>();
			}
			// The URL is the key, so a URL recorded twice keeps only the last file. If DefaultIcon
			// is "phone.png", the folder URL plus "phone.png" is first mapped to default_icon.png
			// and then to phone.png by the icon loop, and only phone.png is downloaded.
			imageUris.put(imageId, Uri.fromFile(cachedFile));
		}
	}

	/**
	 * Walks the nodes in document order, skipping non-element nodes such as text and comments.
	 * Each "Add" element assigns one config property chosen by its key attribute, compared
	 * case-insensitively; unknown keys are ignored, and when a key repeats, the last occurrence
	 * wins.
	 */
	private void parseNodes (NodeList nList) {

		String key;  	
		String value;
		for (int i = 0; i < nList.getLength(); i++) {
			Node nNode = nList.item(i);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
				if (nNode.getNodeName().equalsIgnoreCase("Add")) {
					// For an absent attribute, DOM getAttribute returns an empty string rather
					// than null, so the setters below receive "" for a missing value.
					key=eElement.getAttribute("key");
					value=eElement.getAttribute("value");
					if (key.equalsIgnoreCase("AddressFontColor")) {
						CmapApplication.appConfig.setAddressFontColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("AddressFontName")) {
						CmapApplication.appConfig.setAddressFontName(value);
					} else if (key.equalsIgnoreCase("AddressFontSize")) {
						// Building the anonymous object is what applies the value: the
						// IntValueSetter constructor parses the string and calls apply, and the
						// object itself is then discarded.
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setAddressFontSize(val);
							}
						};
					} else if (key.equalsIgnoreCase("BackgroundColor")) {
						CmapApplication.appConfig.setBackgroundColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("ButtonBackgroundColor")) {
						CmapApplication.appConfig.setButtonBackgroundColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("ButtonBackgroundColor2")) {
						CmapApplication.appConfig.setButtonBackgroundColor2(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("ButtonBackgroundColorClicked")) {
						CmapApplication.appConfig.setButtonBackgroundColorClicked(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("ButtonBackgroundColorClicked2")) {
						CmapApplication.appConfig.setButtonBackgroundColor2Clicked(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("ButtonBackgroundColorTabUnselected")) {
						CmapApplication.appConfig.setButtonBackgroundColorTabUnselected(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("ButtonBackgroundColorTabUnselected2")) {
						CmapApplication.appConfig.setButtonBackgroundColor2TabUnselected(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("ButtonFontColor")) {
						CmapApplication.appConfig.setButtonFontColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("ButtonFontColorClicked")) {
						CmapApplication.appConfig.setButtonFontColorClicked(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("NotificationFontBackgroundColor")) {
						CmapApplication.appConfig.setNotificationFontBackgroundColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("NotificationFontColor")) {
						CmapApplication.appConfig.setNotificationFontColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("ButtonFontColorTabUnselected")) {
						CmapApplication.appConfig.setButtonFontColorTabUnselected(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("DescriptionFontColor")) {
						CmapApplication.appConfig.setDescriptionFontColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("DescriptionFontName")) {
						CmapApplication.appConfig.setDescriptionFontName(value);
					} else if (key.equalsIgnoreCase("DescriptionFontSize")) {
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setDescriptionFontSize(val);
							}
						};
					} else if (key.equalsIgnoreCase("DescriptionFontStyle")) {
						CmapApplication.appConfig.setDescriptionFontStyle(TitleBarStyler.fontStyleFromName(value));
					} else if (key.equalsIgnoreCase("FontColor")) {
						CmapApplication.appConfig.setFontColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("FontName")) {
						CmapApplication.appConfig.setFontName(value);
					} else if (key.equalsIgnoreCase("FontSize")) {
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setFontSize(val);
							}
						};
					} else if (key.equalsIgnoreCase("FontStyle")) {
						CmapApplication.appConfig.setFontStyle(TitleBarStyler.fontStyleFromName(value));
					} else if (key.equalsIgnoreCase("HeaderColor")) {
						CmapApplication.appConfig.setHeaderColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("HeaderFontName")) {
						CmapApplication.appConfig.setHeaderFontName(value);
					} else if (key.equalsIgnoreCase("HeaderFontSize")) {
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setHeaderFontSize(val);
							}
						};
					} else if (key.equalsIgnoreCase("HeaderFontStyle")) {
						CmapApplication.appConfig.setHeaderFontStyle(TitleBarStyler.fontStyleFromName(value));
					} else if (key.equalsIgnoreCase("HeaderBackgroundColor")) {
						CmapApplication.appConfig.setHeaderBackgroundColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("HeaderBackgroundColor2")) {
						CmapApplication.appConfig.setHeaderBackgroundColor2(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("MenuBackgroundColor")) {
						CmapApplication.appConfig.setMenuBackgroundColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("MenuBackgroundColorSelected")) {
						CmapApplication.appConfig.setMenuBackgroundColorSelected(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("MenuBorderColor")) {
						CmapApplication.appConfig.setMenuBorderColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("MenuFontColor")) {
						CmapApplication.appConfig.setMenuFontColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("MenuFontColorSelected")) {
						CmapApplication.appConfig.setMenuFontColorSelected(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("MenuFontName")) {
						CmapApplication.appConfig.setMenuFontName(value);
					} else if (key.equalsIgnoreCase("MenuFontSize")) {
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setMenuFontSize(val);
							}
						};
					} else if (key.equalsIgnoreCase("MenuFontStyle")) {
						CmapApplication.appConfig.setMenuFontStyle(TitleBarStyler.fontStyleFromName(value));
					} else if (key.equalsIgnoreCase("MenuFontNameSelected")) {
						CmapApplication.appConfig.setMenuFontNameSelected(value);
					} else if (key.equalsIgnoreCase("MenuFontSizeSelected")) {
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setMenuFontSizeSelected(val);
							}
						};
					} else if (key.equalsIgnoreCase("MenuFontStyleSelected")) {
						CmapApplication.appConfig.setMenuFontStyleSelected(TitleBarStyler.fontStyleFromName(value));
					} else if (key.equalsIgnoreCase("MenuMargin")) {
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setMenuMargin(val);
							}
						};
					} else if (key.equalsIgnoreCase("NavigationColor")) {
						CmapApplication.appConfig.setNavigationColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("NavigationFontColor")) {
						CmapApplication.appConfig.setNavigationFontColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("NavigationFontName")) {
						CmapApplication.appConfig.setNavigationFontName(value);
					} else if (key.equalsIgnoreCase("NavigationFontStyle")) {
						CmapApplication.appConfig.setNavigationFontStyle(TitleBarStyler.fontStyleFromName(value));
					} else if (key.equalsIgnoreCase("NavigationFontSize")) {
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setNavigationFontSize(val);
							}
						};
					} else if (key.equalsIgnoreCase("SelectedPagerLineColor")) {
						CmapApplication.appConfig.setSelectedPagerLineColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("UnSelectedPagerLineColor")) {
						CmapApplication.appConfig.setUnSelectedPagerLineColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("SliderBackgroundColor")) {
						CmapApplication.appConfig.setSliderBackgroundColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("SliderBackgroundColor2")) {
						CmapApplication.appConfig.setSliderBackgroundColor2(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("SliderBackgroundColorActive")) {
						CmapApplication.appConfig.setSliderBackgroundColorActive(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("SliderBackgroundColorActive2")) {
						CmapApplication.appConfig.setSliderBackgroundColorActive2(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("TitleFontColor")) {
						CmapApplication.appConfig.setTitleFontColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("TitleFontName")) {
						CmapApplication.appConfig.setTitleFontName(value);
					} else if (key.equalsIgnoreCase("TitleFontSize")) {
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setTitleFontSize(val);
							}
						};
					} else if (key.equalsIgnoreCase("TitleFontStyle")) {
						CmapApplication.appConfig.setTitleFontStyle(TitleBarStyler.fontStyleFromName(value));
					} else if (key.equalsIgnoreCase("ItemListBackgroundColorSelected")) {
						CmapApplication.appConfig.setItemSelectedBackgroundColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("ItemListTitleFontColorSelected")) {
						CmapApplication.appConfig.setItemSelectedFontColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("ItemListBackgroundColor")) {
						CmapApplication.appConfig.setItemListBackgroundColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("ItemListMargin")) {
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setItemListMargin(val);
							}
						};
					} else if (key.equalsIgnoreCase("ItemListBorderColor")) {
						CmapApplication.appConfig.setItemListBorderColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("ItemListTitleFontColor")) {
						CmapApplication.appConfig.setItemListTitleFontColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("ItemListTitleFontName")) {
						CmapApplication.appConfig.setItemListTitleFontName(value);
					} else if (key.equalsIgnoreCase("ItemListTitleFontSize")) {
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setItemListTitleFontSize(val);
							}
						};
					} else if (key.equalsIgnoreCase("ItemListTitleFontStyle")) {
						CmapApplication.appConfig.setItemListTitleFontStyle(TitleBarStyler.fontStyleFromName(value));
					} else if (key.equalsIgnoreCase("ItemListDescriptionFontColor")) {
						CmapApplication.appConfig.setItemListDescriptionFontColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("ItemListDescriptionFontName")) {
						CmapApplication.appConfig.setItemListDescriptionFontName(value);
					} else if (key.equalsIgnoreCase("ItemListDescriptionFontSize")) {
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setItemListDescriptionFontSize(val);
							}
						};
					} else if (key.equalsIgnoreCase("ItemListDescriptionFontStyle")) {
						CmapApplication.appConfig.setItemListDescriptionFontStyle(TitleBarStyler.fontStyleFromName(value));
					} else if (key.equalsIgnoreCase("ItemListDescriptionFontColorSelected")) {
						CmapApplication.appConfig.setItemListDescriptionFontColorSelected(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("ItemListIcon")) {
						// The second argument to parseBooleanString varies by key. It is true for
						// TitleActivated, LauncherActivated, the SideMenuDisplay keys and
						// CheckCertificatePinning, and false elsewhere.
						CmapApplication.appConfig.setItemListIcon(AppUtils.parseBooleanString(value, false));
					} else if (key.equalsIgnoreCase("ItemListDescription")) {
						CmapApplication.appConfig.setItemListDescription(AppUtils.parseBooleanString(value, false));
					} else if (key.equalsIgnoreCase("MapPathColor")) {
						CmapApplication.appConfig.setMapPathColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("MapPathWidth")) {
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setMapPathWidth(val);
							}
						};
					} else if (key.equalsIgnoreCase("ImageFolderUrl")) {
						CmapApplication.appConfig.setImageFolderUrl(value);
					} else if (key.equalsIgnoreCase("SplashScreen")) {
						CmapApplication.appConfig.setSplashUrl(value);
					} else if (key.equalsIgnoreCase("DefaultIcon")) {
						CmapApplication.appConfig.setDefaultIconUrl(value);
					} else if (key.equalsIgnoreCase("HeaderBackgroundImage")) {
						CmapApplication.appConfig.setLogoUrl(value);
					} else if (key.equalsIgnoreCase("ItemListImage")) {
						CmapApplication.appConfig.setListUrl(value);
					} else if (key.equalsIgnoreCase("ItemListImageActive")) {
						CmapApplication.appConfig.setListActivUrl(value);
					} else if (key.equalsIgnoreCase("MenuImageExclusive")) {
						CmapApplication.appConfig.setSingleListUrl(value);
					} else if (key.equalsIgnoreCase("MenuImageExclusiveActive")) {
						CmapApplication.appConfig.setSingleListActivUrl(value);
					} else if (key.equalsIgnoreCase("MenuImageMultiple")) {
						CmapApplication.appConfig.setMultipleListUrl(value);
					} else if (key.equalsIgnoreCase("MenuImageMultipleActive")) {
						CmapApplication.appConfig.setMultipleListActivUrl(value);
					} else if (key.equalsIgnoreCase("GeolocationCurrentLocationDefaultLatitude")) {
						CmapApplication.appConfig.setGeolocationCurrentLocationDefaultLatitude(value);
					} else if (key.equalsIgnoreCase("GeolocationCurrentLocationDefaultLongitude")) {
						CmapApplication.appConfig.setGeolocationCurrentLocationDefaultLongitude(value);
					} else if (key.equalsIgnoreCase("GeolocationDistanceMinimumValue")) {
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setGeolocationDistanceMinimumValue(val);
							}
						};
					} else if (key.equalsIgnoreCase("GeolocationDistanceMaximumValue")) {
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setGeolocationDistanceMaximumValue(val);
							}
						};
					} else if (key.equalsIgnoreCase("AuthenticationType")) {
						CmapApplication.appConfig.setAuthenticationType(value);
					} else if (key.equalsIgnoreCase("AuthenticationMode")) {
						CmapApplication.appConfig.setAuthenticationMode(value);
					} else if (key.equalsIgnoreCase("AuthenticationURLSuffix")) {
						CmapApplication.appConfig.setAuthenticationURLSuffix(value);
					} else if (key.equalsIgnoreCase("FormTokenName")) {
						CmapApplication.appConfig.setFormTokenName(value);
					} else if (key.equalsIgnoreCase("FormTokenValue")) {
						CmapApplication.appConfig.setFormTokenValue(value);
					} else if (key.equalsIgnoreCase("MobilityProviderUrl")) {
						CmapApplication.appConfig.setMobilityProviderUrl(value);
					} else if (key.equalsIgnoreCase("PublishKey")) {
						CmapApplication.appConfig.setPublishKey(value);
					} else if (key.equalsIgnoreCase("ResetKey")) {
						CmapApplication.appConfig.setResetKey(value);
					} else if (key.equalsIgnoreCase("TitleActivated")) {
						CmapApplication.appConfig.setTitleActivated(AppUtils.parseBooleanString(value, true));
					} else if (key.equalsIgnoreCase("FastBarActivated")) {
						CmapApplication.appConfig.setFastBarActivated(AppUtils.parseBooleanString(value, false));
					} else if (key.equalsIgnoreCase("IndexActivated")) {
						CmapApplication.appConfig.setIndexActivated(AppUtils.parseBooleanString(value, false));
					} else if (key.equalsIgnoreCase("LauncherActivated")) {
						CmapApplication.appConfig.setLauncherActivated(AppUtils.parseBooleanString(value, true));
					} else if (key.equalsIgnoreCase("CustomizationActivated")) {
						CmapApplication.appConfig.setCustomizationActivated(AppUtils.parseBooleanString(value, false));
					} else if (key.equalsIgnoreCase("StartMode")) {
						CmapApplication.appConfig.setStartMode(value);
					} else if (key.equalsIgnoreCase("DefaultLanguage")) {
						CmapApplication.appConfig.setDefaultLanguage(value);
					} else if (key.equalsIgnoreCase("ActivateSavePassword")) {
						// Only the exact string "0" disables password saving. Any other value,
						// including "false", leaves ApplicationConfig's default, which applyConfig
						// then consults.
						if (value.equals("0")) {
							CmapApplication.appConfig.setActivateSavePassword(false);
						}
					} else if (key.equalsIgnoreCase("ActivateChangeSetting")) {
						// Same exact "0" rule as ActivateSavePassword: any other value leaves the
						// default unchanged.
						if (value.equals("0")) {
							CmapApplication.appConfig.setActivateChangeSetting(false);
						}
					} else if (key.equalsIgnoreCase("NotificationHidden")) {
						CmapApplication.appConfig.setNotificationHidden(AppUtils.parseBooleanString(value, false));
					} else if (key.equalsIgnoreCase("HiddenUnitSetting")) {
						CmapApplication.appConfig.setHiddenUnitSetting(AppUtils.parseBooleanString(value, false));
					} else if (key.equalsIgnoreCase("HiddenCurrencySetting")) {
						CmapApplication.appConfig.setHiddenCurrencySetting(AppUtils.parseBooleanString(value, false));
					} else if (key.equalsIgnoreCase("HiddenDateFormatSetting")) {
						CmapApplication.appConfig.setHiddenDateFormatSetting(AppUtils.parseBooleanString(value, false));
					} else if (key.equalsIgnoreCase("HiddenLanguageSetting")) {
						CmapApplication.appConfig.setHiddenLanguageSetting(AppUtils.parseBooleanString(value, false));
					} else if (key.equalsIgnoreCase("HiddenSeparatorSetting")) {
						CmapApplication.appConfig.setHiddenSeparatorSetting(AppUtils.parseBooleanString(value, false));
					} else if (key.equalsIgnoreCase("HiddenPopoverLanguage")) {
						CmapApplication.appConfig.setHiddenPopoverLanguage(value);
					} else if (key.equalsIgnoreCase("HiddenLostPasswordButton")) {
						CmapApplication.appConfig.setHiddenLostPasswordButton(AppUtils.parseBooleanString(value, false));
					} else if (key.equalsIgnoreCase("HiddenLoginButtonHeader")) {
						CmapApplication.appConfig.setHiddenLoginButtonHeader(AppUtils.parseBooleanString(value, false));
					} else if (key.equalsIgnoreCase("HiddenChangePassword")) {
						CmapApplication.appConfig.setHiddenChangePassword(AppUtils.parseBooleanString(value, false));
					} else if (key.equalsIgnoreCase("HiddenGoToHomeMenu")) {
						CmapApplication.appConfig.setHiddenGoToHomeMenu(AppUtils.parseBooleanString(value, false));
					} else if (key.equalsIgnoreCase("HiddenGoToLauncherMenu")) {
						CmapApplication.appConfig.setHiddenGoToLauncherMenu(AppUtils.parseBooleanString(value, false));
					} else if (key.equalsIgnoreCase("HiddenGoToIndexMenu")) {
						CmapApplication.appConfig.setHiddenGoToIndexMenu(AppUtils.parseBooleanString(value, false));
					} else if (key.equalsIgnoreCase("HiddenLogginOutMenu")) {
						CmapApplication.appConfig.setHiddenLogginOutMenu(AppUtils.parseBooleanString(value, false));
					} else if (key.equalsIgnoreCase("ActivateSideMenu")) {
						CmapApplication.appConfig.setActivateSideMenu(AppUtils.parseBooleanString(value, false));
					} else if (key.equalsIgnoreCase("SideMenuDisplayUser")) {
						CmapApplication.appConfig.setSideMenuDisplayUser(AppUtils.parseBooleanString(value, true));
					} else if (key.equalsIgnoreCase("SideMenuDisplayUserPicture")) {
						CmapApplication.appConfig.setSideMenuDisplayUserPicture(AppUtils.parseBooleanString(value, true));
					} else if (key.equalsIgnoreCase("SideMenuDisplayHomePage")) {
						CmapApplication.appConfig.setSideMenuDisplayHomePage(AppUtils.parseBooleanString(value, true));
					} else if (key.equalsIgnoreCase("SideMenuBackgroundColor")) {
						CmapApplication.appConfig.setSideMenuBackgroundColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("SideMenuUserBackgroundColor")) {
						CmapApplication.appConfig.setSideMenuUserBackgroundColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("SideMenuUserFontColor")) {
						CmapApplication.appConfig.setSideMenuUserFontColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("SideMenuHomeTopBackgroundColor")) {
						CmapApplication.appConfig.setSideMenuHomeTopBackgroundColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("SideMenuHomeBottomBackgroundColor")) {
						CmapApplication.appConfig.setSideMenuHomeBottomBackgroundColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("SideMenuHomeFontColor")) {
						CmapApplication.appConfig.setSideMenuHomeFontColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("SideMenuCategoryBackgroundColor")) {
						CmapApplication.appConfig.setSideMenuCategoryBackgroundColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("SideMenuCategoryFontColor")) {
						CmapApplication.appConfig.setSideMenuCategoryFontColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("SideMenuItemTopBackgroundColor")) {
						CmapApplication.appConfig.setSideMenuItemTopBackgroundColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("SideMenuItemBottomBackgroundColor")) {
						CmapApplication.appConfig.setSideMenuItemBottomBackgroundColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("SideMenuItemFontColor")) {
						CmapApplication.appConfig.setSideMenuItemFontColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("SideMenuNotifBackgroundColor")) {
						CmapApplication.appConfig.setSideMenuNotifBackgroundColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("SideMenuNotifRefreshFontColor")) {
						// Unlike the other color keys, this value is stored as the raw string
						// without going through parseColorSafe.
						CmapApplication.appConfig.setSideMenuNotifRefreshFontColor(value);
					} else if (key.equalsIgnoreCase("SideMenuNotifFontColor")) {
						CmapApplication.appConfig.setSideMenuNotifFontColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("SideMenuTopBorderColor")) {
						CmapApplication.appConfig.setSideMenuTopBorderColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("SideMenuBottomBorderColor")) {
						CmapApplication.appConfig.setSideMenuBottomBorderColor(TitleBarStyler.parseColorSafe(value));
					} else if (key.equalsIgnoreCase("SideMenuUserFontName")) {
						CmapApplication.appConfig.setSideMenuUserFontName(value);
					} else if (key.equalsIgnoreCase("SideMenuHomeFontName")) {
						CmapApplication.appConfig.setSideMenuHomeFontName(value);
					} else if (key.equalsIgnoreCase("SideMenuCategoryFontName")) {
						CmapApplication.appConfig.setSideMenuCategoryFontName(value);
					} else if (key.equalsIgnoreCase("SideMenuItemFontName")) {
						CmapApplication.appConfig.setSideMenuItemFontName(value);
					} else if (key.equalsIgnoreCase("SideMenuNotifFontName")) {
						CmapApplication.appConfig.setSideMenuNotifFontName(value);
					} else if (key.equalsIgnoreCase("SideMenuUserFontStyle")) {
						CmapApplication.appConfig.setSideMenuUserFontStyle(TitleBarStyler.fontStyleFromName(value));
					} else if (key.equalsIgnoreCase("SideMenuHomeFontStyle")) {
						CmapApplication.appConfig.setSideMenuHomeFontStyle(TitleBarStyler.fontStyleFromName(value));
					} else if (key.equalsIgnoreCase("SideMenuCategoryFontStyle")) {
						CmapApplication.appConfig.setSideMenuCategoryFontStyle(TitleBarStyler.fontStyleFromName(value));
					} else if (key.equalsIgnoreCase("SideMenuItemFontStyle")) {
						CmapApplication.appConfig.setSideMenuItemFontStyle(TitleBarStyler.fontStyleFromName(value));
					} else if (key.equalsIgnoreCase("SideMenuNotifFontStyle")) {
						CmapApplication.appConfig.setSideMenuNotifFontStyle(TitleBarStyler.fontStyleFromName(value));
					} else if (key.equalsIgnoreCase("SideMenuUserFontSize")) {
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setSideMenuUserFontSize(val);
							}
						};
					} else if (key.equalsIgnoreCase("SideMenuHomeFontSize")) {
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setSideMenuHomeFontSize(val);
							}
						};
					} else if (key.equalsIgnoreCase("SideMenuCategoryFontSize")) {
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setSideMenuCategoryFontSize(val);
							}
						};
					} else if (key.equalsIgnoreCase("SideMenuItemFontSize")) {
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setSideMenuItemFontSize(val);
							}
						};
					} else if (key.equalsIgnoreCase("SideMenuNotifFontSize")) {
						new IntValueSetter(value) {
							public void apply(int val) {
								CmapApplication.appConfig.setSideMenuNotifFontSize(val);
							}
						};
					} else if (key.equalsIgnoreCase("HeaderAboutURLSuffix")) {
						CmapApplication.appConfig.setHeaderAboutURLSuffix(value);
					} else if (key.equalsIgnoreCase("GetStartedURLSuffix")) {
						CmapApplication.appConfig.setGetStartedURLSuffix(value);
					} else if (key.equalsIgnoreCase("Version")) {
						// The "Version" key is stored as the minimum version.
						CmapApplication.appConfig.setMinVersion(value);
					} else if (key.equalsIgnoreCase("ApplicationURLDownload")) {
						CmapApplication.appConfig.setUrlDownload(value);
					} else if (key.equalsIgnoreCase("AnalyticsProvider")) {
						CmapApplication.appConfig.setAnalyticsProvider(value);
					} else if (key.equalsIgnoreCase("AnalyticsClientKey")) {
						CmapApplication.appConfig.setAnalyticsClientKey(value);
					} else if (key.equalsIgnoreCase("AnalyticsSubDomain")) {
						CmapApplication.appConfig.setAnalyticsSubDomain(value);
					} else if (key.equalsIgnoreCase("CheckCertificatePinning")) {
						CmapApplication.appConfig.setCheckCertificatePinning(AppUtils.parseBooleanString(value, true));
					} else if (key.equalsIgnoreCase("LogoutUrl")) {
						CmapApplication.appConfig.setLogoutUrl(value);
					}
				} else if (nNode.getNodeName().equalsIgnoreCase("Android")) {
					key=eElement.getAttribute("PRS_URL");
					CmapApplication.appConfig.setPRS_URL(key);
					parseNodes(eElement.getChildNodes());
				}
			}
		}
	}

	/**
	 * apply is invoked from the superclass constructor, before any subclass field initialisers
	 * would run. The anonymous subclasses above declare no fields and write only to the static
	 * config. Because -1 signals a failed parse, a real value of -1 (for example MenuMargin="-1")
	 * is never applied and the default remains.
	 */
	abstract class IntValueSetter {
		// Applies the parsed value unless parsing failed (-1)
		public IntValueSetter(String value) {
			int newVal = AppUtils.parseIntOrDefault(value);
			if (newVal != -1) {
				apply(newVal);
			}
		}
		public abstract void apply(int val);
	}

	/**
	 * Compares the installed versionCode with the stored one. For example, stored 11 and installed
	 * 12 sets both flags and then stores 12; stored 12 and installed 12 leaves the flags as they
	 * are, which may already be true from checkPublishKey. If the package lookup throws, nothing
	 * is stored and the flags are unchanged.
	 */
	private void checkAppVersion() {
		try {
			int lastVersion = settings.getVersionCode();
			if (AppUtils.getPackageInfo(context).versionCode > lastVersion) {
				CmapApplication.appVersionIncreased = true;
				CmapApplication.needsDataRefresh = true;
			}
			// The current code is stored every time, so the increase is reported only on the first
			// parse after an upgrade.
			settings.storeVersionCode(AppUtils.getPackageInfo(context).versionCode);
		} catch (PackageManager.NameNotFoundException e) {}
	}

	/**
	 * Raises needsDataRefresh when the new publish key differs from the previous one, ignoring
	 * case. It never clears the flag. On a first install, lastPublishKey is "", so any non-empty
	 * key triggers a refresh.
	 */
	private void checkPublishKey() {
		String newPublishKey = CmapApplication.appConfig.getPublishKey();
		AppUtils.logInfo("[publish_key]", " " + lastPublishKey + "/" + newPublishKey);
		if (!newPublishKey.equalsIgnoreCase(lastPublishKey)) CmapApplication.needsDataRefresh = true;
	}

	/**
	 * Returns true only when there was a previous config, the new reset key is non-empty, and the
	 * two keys differ ignoring case. For example, "A1" to "a1" gives false, "A1" to "B2" gives
	 * true, and "A1" to "" gives false.
	 */
	private boolean shouldResetApp () {
		if (lastResetKey.equals("firstAppInstall")) {
			return false;
		}
		String newResetKey = CmapApplication.appConfig.getResetKey();
		// Logged at ERROR level so the key comparison shows up even when lower log levels are
		// filtered.
		AppUtils.logWithLevel("[reset_key]", " " + lastResetKey + "/" + newResetKey, Log.ERROR);
		if (!AppUtils.isNullOrEmpty(newResetKey) && !newResetKey.equalsIgnoreCase(lastResetKey)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The configured default language is applied only while no user is stored in settings, so once
	 * a user exists, their language is not overwritten by the config.
	 */
	private void applyDefaultLanguage() {
		if (CmapApplication.appConfig.getDefaultLanguage() != null && settings.getUser() == null) {
			CmapApplication.currentLanguage = new LN_Key(CmapApplication.appConfig.getDefaultLanguage());
			settings.storeLanguage();
		}
	}

	/**
	 * Analytics is forced off when provider, client key or subdomain is missing. Otherwise the
	 * flag keeps whatever ApplicationConfig holds, since nothing here enables it.
	 */
	private void applyAnalyticsSettings() {
		if (AppUtils.isNullOrEmpty(CmapApplication.appConfig.getAnalyticsProvider()) ||
			AppUtils.isNullOrEmpty(CmapApplication.appConfig.getAnalyticsClientKey()) ||
			AppUtils.isNullOrEmpty(CmapApplication.appConfig.getAnalyticsSubDomain())) {

			CmapApplication.appConfig.setAnalyticsEnabled(false);
		}
		// Set unconditionally, so the tracker is rebuilt after every successful applyConfig,
		// whether or not analytics changed.
		CmapApplication.trackerNeedsRebuild = true;
	}

	/**
	 * The splash URL is used as given, while every other image is the image folder URL plus a
	 * relative name. When the folder URL is empty, only the splash is considered. Images with
	 * empty names are skipped.
	 */
	private void prepareImages() {
		if (!AppUtils.isNullOrEmpty(CmapApplication.appConfig.getSplashUrl())) {
			// The in-memory splash drawable is dropped whenever a splash URL is configured, even
			// when the cached file turns out to be current and is not re-downloaded.
			CmapApplication.splashDrawable = null;
			cacheImage(CmapApplication.appConfig.getSplashUrl(), "splash.png");
		}
		if (!AppUtils.isNullOrEmpty(CmapApplication.appConfig.getImageFolderUrl())) {
			if (!AppUtils.isNullOrEmpty(CmapApplication.appConfig.getLogoUrl())) {
				cacheImage(CmapApplication.appConfig.getImageFolderUrl() + CmapApplication.appConfig.getLogoUrl(), "logo.png");
			}
			if (!AppUtils.isNullOrEmpty(CmapApplication.appConfig.getDefaultIconUrl())) {
				cacheImage(CmapApplication.appConfig.getImageFolderUrl() + CmapApplication.appConfig.getDefaultIconUrl(), "default_icon.png");
			}
			if (!AppUtils.isNullOrEmpty(CmapApplication.appConfig.getListUrl())) {
				cacheImage(
						CmapApplication.appConfig.getImageFolderUrl() + CmapApplication.appConfig.getListUrl(),
						"lst_ic.png");
			}
			if (!AppUtils.isNullOrEmpty(CmapApplication.appConfig.getListActivUrl())) {
				cacheImage(
						CmapApplication.appConfig.getImageFolderUrl() + CmapApplication.appConfig.getListActivUrl(),
						"lst_ac_ic.png");
			}
			if (!AppUtils.isNullOrEmpty(CmapApplication.appConfig.getSingleListUrl())) {
				cacheImage(
						CmapApplication.appConfig.getImageFolderUrl() + CmapApplication.appConfig.getSingleListUrl(), "s_lst_ic.png");
			}
			if (!AppUtils.isNullOrEmpty(CmapApplication.appConfig.getSingleListActivUrl())) {
				cacheImage(
						CmapApplication.appConfig.getImageFolderUrl() + CmapApplication.appConfig.getSingleListActivUrl(), "s_lst_ac_ic.png");
			}
			if (!AppUtils.isNullOrEmpty(CmapApplication.appConfig.getMultipleListUrl())) {
				cacheImage(
						CmapApplication.appConfig.getImageFolderUrl() + CmapApplication.appConfig.getMultipleListUrl(), "m_lst_ic.png");
			}
			if (!AppUtils.isNullOrEmpty(CmapApplication.appConfig.getMultipleListActivUrl())) {
				cacheImage(
						CmapApplication.appConfig.getImageFolderUrl() + CmapApplication.appConfig.getMultipleListActivUrl(), "m_lst_ac_ic.png");
			}
			// The fixed icon files are considered on every parse, but each is queued only when
			// cacheImage's conditions hold.
			for (String filename : iconFileNames) {
				if (!AppUtils.isNullOrEmpty(filename)) {
					cacheImage(CmapApplication.appConfig.getImageFolderUrl() + filename, filename);
				}
			}
		}
		if (imageUris != null) {
			try {
				// Download failures are swallowed so that they cannot change the status string
				// that parse returns.
				downloadCachedImages();
			} catch (Throwable t) {}
		}
	}

	/**
	 * Does nothing without network. A queue sized to the number of entries receives one request
	 * per distinct URL, each resolved through WebCacheBuilder.resolveUrl and written to its mapped
	 * file Uri. Failed downloads are ignored; cacheImage queues the image again on a later parse
	 * only if a flag is set or the file is still missing or undecodable.
	 */
	private void downloadCachedImages() {
		if (HttpRequestManager.isNetworkAvailable(context)) {
			int itemsCount = imageUris.keySet().size();
			DownloadQueue queue = new DownloadQueue(itemsCount);

			for (String url : imageUris.keySet()) {
				queue.add(
					HttpRequestManager.buildRequest(
						context,
						settings,
						WebCacheBuilder.resolveUrl(context, settings, url),
						imageUris.get(url),
						null,
						new DownloadListener2() {
							@Override
							public void onDownloadFailed(int id, int status, String message) {}
							@Override
							public void onProgressUpdate(int id, long loaded, long total, int encoding) {}
							@Override
							public void onDownloadComplete(int id, Uri fileUri) {
								// Only the file named splash.png gets a follow-up: the splash
								// background is re-applied, and only when the context passed to
								// parse is an Activity. With an application context, the new
								// splash appears only the next time it is loaded elsewhere.
								if (fileUri.getPath().endsWith("splash.png") &&
										context instanceof Activity) {
									AppUtils.applySplashBackground((Activity) context);
								}
							}
						}
					)
				);
			}
		}
	}
}
