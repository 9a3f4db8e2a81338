/*
 * Holds the process-wide state of the app in public static fields: configuration, session and
 * login flags, catalogs, caches, map data, colors and shared UI references, which other code reads
 * and writes directly without synchronization. onCreate installs crash handling, records the
 * instance, creates a "responses" folder under getCacheDir() and gives its path to HttpHelper,
 * then runs the initialize() hook before super.onCreate(). crashReporter and isDebugMode are only
 * checked inside onCreate, so they take effect only if they are set before it runs.
 */
package mc.bluewave.cmap.activities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.e.ErrorCallback;
import mc.bluewave.cmap.models.ApplicationConfig;
import mc.bluewave.cmap.models.ApplicationForm;
import mc.bluewave.cmap.models.CatalogItem;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.models.GetStartedDocument;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.models.KeyChainsStore;
import mc.bluewave.cmap.models.LN_Key;
import mc.bluewave.cmap.models.Language;
import mc.bluewave.cmap.models.License;
import mc.bluewave.cmap.models.SelectCountryScreenType;
import mc.bluewave.cmap.models.SettingList;
import mc.bluewave.cmap.models.User;
import mc.bluewave.cmap.models.location.Categorie;
import mc.bluewave.cmap.models.location.GeoCommand;
import mc.bluewave.cmap.models.location.Location;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.http.HttpHelper;
import mc.bluewave.cmap.ui.actionscontentview.ActionsContentView;
import mc.bluewave.cmap.ui.dialogs.ErrorDialog;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

public class CmapApplication extends Application
{

    public static int homeIconResId = AppResources.Drawable2.home;
    public static int launcherIconResId = AppResources.Drawable2.dashbord;
    public static ErrorDialog pendingErrorDialog;
    public static boolean showSpinnerHeader = false;
    public static String environmentLabel;
    public static String baseUrl;
    public static ApplicationConfig appConfig;
    public static User currentUser;
    public static SettingList settings;
    public static ArrayList<Language> languages;
    public static SelectCountryScreenType countryScreenType = SelectCountryScreenType.LIST;
    public static LN_Key currentLanguage;
    public static CatalogItem mobilityCatalog;
    public static CatalogItem categoriesCatalog;
    public static CatalogItem launcherCatalog;
    public static CatalogItem launcherUserShortcuts;
    public static CatalogItem fastBarCatalog;
    public static CatalogItem fastBarUserShortcuts;
    public static CatalogItem homeCatalog;
    /**
     * Declared but not created in this class; it stays null until other code assigns a cache.
     */
    public static android.support.v4.util.LruCache<String, Bitmap> bitmapCache;
    public static ArrayList<String> cacheFilesToDelete;
    public static ArrayList<String> cachedImagePaths;
    public static ArrayList<GetStartedDocument> getStartedDocuments;
    public static String fastBarScrollTargetSuffix;
    public static String currentRequestUrl;
    public static  Intent pendingIntent;
    /**
     * Creates the list on first use and skips strings already present by equals(). For example,
     * adding "a.tmp" twice leaves a single entry.
     */
    public static void addUniqueString(String s) {
        if (cacheFilesToDelete == null) cacheFilesToDelete = new ArrayList<>();
        if (!cacheFilesToDelete.contains(s)) {
            cacheFilesToDelete.add(s);
        }
    }
    /**
     * When non-null, it receives every reportCrash call and the onApplicationCreated callback, and
     * the default uncaught-exception handler is not installed.
     */
    public static ErrorCallback crashReporter;
    /**
     * Hook for subclasses, called at the end of onCreate after instance and the HTTP cache path
     * are set, so overrides can rely on both.
     */
    protected void initialize() {
    }
    public static boolean isDebugMode;
    /**
     * With no crashReporter registered, the throwable and priority are dropped without being
     * logged.
     */
    public static void reportCrash(Throwable ex, CrashReport.Priority priority) {
        if (crashReporter != null) {
            crashReporter.reportCrash(ex, priority);
        }
    }

    /**
     * Flags 0 ask for the basic package fields only. The exception propagates if the package
     * manager cannot find the app's own package name.
     */
    public PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        Context context = getApplicationContext();
        return context.getPackageManager().getPackageInfo(getPackageName(), 0);
    }

    public static Context sessionExpiredContext;
    public static ArrayList<KeyChainsStore> keyChains;

    /**
     * Merges stores by equals(). If an equal store is already listed, that stored object receives
     * the new store's certificates and ks itself is not kept. Otherwise ks is appended. For
     * example, with [A] and an A2 equal to A, the list stays at size 1 and A gains A2's
     * certificates.
     */
    public static void addKeyChain(KeyChainsStore ks) {
    if (keyChains == null)
        keyChains = new ArrayList<>();

    if (keyChains.contains(ks)) {
        int i = keyChains.indexOf(ks);
        KeyChainsStore chains = keyChains.get(i);
        chains.addCertificates(ks.mCertificates());
    } else {
        keyChains.add(ks);
    }
}

    public static Handler mainHandler;
    public static String cipherTransformation;
    public static ApplicationForm applicationForm;
    public static LatLng searchCenter = null;
    public static LatLng currentLocation = null;
    public static ArrayList<Categorie> categories = null;
    public static GeoCommand geoCommand = null;
    public static ArrayList<Location> locations = null;
    public static ArrayList<License> licenses;
    public static String keyFactoryAlgorithm;
    public static String countryListUrl;
    public static int splashResId;
    public static Drawable splashDrawable;
    public static String countryScreenTitle;

    public static String countryTitleFont;
    public static String userEmail;

    public static String doneButtonFont;

    /**
     * Every call on this Application, including the one in onCreate, gets the files directory
     * instead of the platform cache directory.
     */
    @Override
    public File getCacheDir() {
        // Cached data is kept in the files directory
        return getFilesDir();
    }

    @Override
    public void onCreate() {
        // A registered crashReporter takes priority; the default uncaught handler is installed
        // only when none is set and isDebugMode is false.
        if (crashReporter != null) {
            crashReporter.onApplicationCreated(this);
        } else if (!isDebugMode) {

            // Replaces any previously installed default handler. The throwable is not passed on or
            // logged here; the app is only restarted through AppUtils.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread inError, Throwable inThrowable) {
                    AppUtils.restartAfterCrash(CmapApplication.this);
                }
            });
        }
        // Set before initialize() so subclass setup can already reach the application through the
        // static field.
        instance = this;
        File responseCacheDir = new File(getCacheDir(), "responses");
        // result stays true when the folder already exists. It is false only when mkdir() fails,
        // and mkdir() creates just the last path segment.
        boolean result = true;
        if (!responseCacheDir.exists()) {
            result &= responseCacheDir.mkdir();
        }
        if (!result) {
            // On failure HttpHelper.cacheDirectory is left at whatever value it already had.
            AppUtils.logError("cache dir err", "Folder cannot be created.");
        } else {
            HttpHelper.cacheDirectory = responseCacheDir.getPath();
        }

        initialize();
        // super.onCreate() runs last, after crash handling, the cache folder and initialize() are
        // done.
        super.onCreate();
    }

    /**
     * Push fields start as empty strings rather than null, so they can be compared or concatenated
     * before registration fills them.
     */
    public static String gcmSenderId = "";
    public static String pushToken = "";
    public static boolean isPushEnabled = true;
    public static boolean needsDataRefresh;
    public static boolean appVersionIncreased;
    public static boolean isCatalogSyncCancelled;
    public static boolean isWebCacheBuilding;
    public static boolean launcherShortcutsChanged;
    public static boolean fastBarShortcutsChanged;
    public static boolean fastBarNeedsRebuild;
    public static boolean sessionRedirected;
    /**
     * Starts true, unlike most flags here, so the first pass looks up a pending auth item unless
     * other code clears it.
     */
    public static boolean lookUpPendingAuthItem = true;
    public static String lastTitle = "";
    public static String pendingAuthItemTitle = "";

    public static Item pendingAuthItem;
    public static boolean itemAuthSucceeded;
    public static boolean skipNextItemAuth;
    public static boolean isPending;
    public static boolean isExitRequested;
    public static boolean isCancelled;
    public static boolean isReconnecting;
    public static boolean sessionReconnected;
    /**
     * Starts true, so reconnecting is permitted until other code turns it off.
     */
    public static boolean isReconnectAllowed = true;
    public static boolean isCompleted;
    public static int notificationCount;
    public static CmapApplication instance = null;
    public static boolean isStarted;
    public static boolean isConnected;
    public static boolean trackerNeedsRebuild;
    public static boolean isHomeTracked;
    /**
     * -1 is the default until a logo resource is assigned.
     */
    public static int logoResId = -1;
    /**
     * Copies the value at class load, so it starts at -1 and does not follow later changes to
     * logoResId.
     */
    public static int lightHeaderLogoResId = logoResId;
    public static boolean preselectCountry = false;
    /**
     * Colors are parsed once at class load through TitleBarStyler.parseColorSafe.
     */
    public static int primaryColor = TitleBarStyler.parseColorSafe("#F5821E");
    /**
     * Copies primaryColor's value at class load, so a later change to primaryColor does not change
     * countryTitleColor.
     */
    public static int countryTitleColor = primaryColor;
    public static int darkColor = TitleBarStyler.parseColorSafe("#242324");
    /**
     * Same one-time copy as above: it takes darkColor's initial value and does not track later
     * assignments.
     */
    public static int countryScreenBackgroundColor = darkColor;
    public static int countryBackgroundResId = Color.WHITE;
    public static int borderColor = TitleBarStyler.parseColorSafe("#404041");
    public static int dividerColor = TitleBarStyler.parseColorSafe("#404041");
    public static int highlightColor = TitleBarStyler.parseColorSafe("#FF8000");
    public static int selectedColor = TitleBarStyler.parseColorSafe("#FF8000");
    public static int textDarkColor = TitleBarStyler.parseColorSafe("#333333");
    public static int loadingTextColor = TitleBarStyler.parseColorSafe("#a8a5a1");
    public static Typeface defaultTypeface = Typeface.SANS_SERIF;
    public static int fallbackButtonTextSize = 20;
    public static int fallbackButtonTextColor = Color.WHITE;
    public static int fallbackButtonFontStyle = 3;
    /**
     * Parsed with Color.parseColor directly, unlike the neighbouring colors, which go through
     * parseColorSafe.
     */
    public static int fallbackButtonBackgroundColor = Color.parseColor("#FF8000");
    public static String searchSuggestionAuthority = "";
    public static String fileProviderAuthority = "";
    public static boolean openedOtherActivity = false;
    public static boolean forcePageReload = false;
    public static boolean sideMenuReady = false;
    public static String loginName = "";
    public static String loginPassword = "";
    public static String enteredLoginName = "";
    public static String searchHint = "";
    /**
     * Null until a session stores its extras here.
     */
    public static Bundle savedSessionExtras = null;
    public static boolean isClassicLogin = false;
    public static boolean isExternalLogin = false;
    public static boolean isWebLogin = false;
    public static boolean isLoginValidated = false;
    public static boolean isLoginFlowActive = false;
    public static boolean launchedFromPush = false;
    /**
     * These hold view objects in static fields, so they keep the views reachable until they are
     * cleared or reassigned.
     */
    public static ActionsContentView actionsContentView;
    public static ImageButton sideMenuButton;
    public static String cookies = "";
    public static boolean contextChanged;
    public static boolean userSwitched;
    public static boolean userDataSynced;
    public static boolean tagRulesChanged;
    public static ArrayList<String> cachedList;
}
