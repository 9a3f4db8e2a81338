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

/**
 * Application subclass whose state is all static, so it lasts only as long as the process and
 * returns to these initial values when the process is recreated.
 */
public class CmapApplication extends Application
{

    public static int homeMenuId = AppResources.Drawable2.home;
    public static int dashboardMenuId = AppResources.Drawable2.dashbord;
    public static ErrorDialog contentController;
    public static boolean isReady = false;
    public static String serverUrl;
    public static String apiKey;
    public static ApplicationConfig appConfig;
    public static User currentUser;
    public static SettingList settings;
    public static ArrayList<Language> languages;
    public static SelectCountryScreenType countryScreenType = SelectCountryScreenType.LIST;
    public static LN_Key lnKey;
    public static CatalogItem firstCatalogItem;
    public static CatalogItem secondCatalogItem;
    public static CatalogItem thirdCatalogItem;
    public static CatalogItem fourthCatalogItem;
    public static CatalogItem fifthCatalogItem;
    public static CatalogItem sixthCatalogItem;
    public static CatalogItem seventhCatalogItem;
    public static android.support.v4.util.LruCache<String, Bitmap> bitmapCache;
    public static ArrayList<String> uniqueStrings;
    public static ArrayList<String> stringList;
    public static ArrayList<GetStartedDocument> getStartedDocuments;
    public static String cachedLocale;
    public static String cachedToken;
    public static  Intent pendingIntent;
    /**
     * Created on first use; contains() does a linear scan, so each add costs O(n) and duplicates
     * by equals() are dropped.
     */
    public static void addUniqueString(String s) {
        if (uniqueStrings == null) uniqueStrings = new ArrayList<>();
        if (!uniqueStrings.contains(s)) {
            uniqueStrings.add(s);
        }
    }
    public static ErrorCallback crashReporter;
    protected void initialize() {
    }
    public static boolean skipCrashHandler;
    /**
     * Does nothing while no crashReporter is set, so callers need no null check.
     */
    public static void reportCrash(Throwable ex, CrashReport.Priority priority) {
        if (crashReporter != null) {
            crashReporter.reportCrash(ex, priority);
        }
    }

    /**
     * Flags of 0 ask only for the basic package fields; a missing package surfaces as
     * NameNotFoundException.
     */
    public PackageInfo getPackageInfo2() throws PackageManager.NameNotFoundException {
        Context context = getApplicationContext();
        return context.getPackageManager().getPackageInfo(getPackageName(), 0);
    }

    public static Context appContext;
    public static ArrayList<KeyChainsStore> keyChains;

    /**
     * Entries are matched with KeyChainsStore.equals; a matching store takes in the new
     * certificates instead of being added a second time.
     */
    public static void addKeyChain(KeyChainsStore ks) {
    // Created on first use, so the list stays null until a key chain is added.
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
    public static String deviceId;
    public static ApplicationForm applicationForm;
    public static LatLng homeLocation = null;
    public static LatLng currentLocation = null;
    public static ArrayList<Categorie> categories = null;
    public static GeoCommand geoCommand = null;
    public static ArrayList<Location> locations = null;
    public static ArrayList<License> licenses;
    public static String countryCode;
    public static String languageCode;
    public static int pageIndex;
    public static Drawable placeholderDrawable;
    public static String authToken;

    public static String userName;
    public static String userEmail;

    public static String lastError;

    @Override
    public File getCacheDir() {
        // Cached data is kept in the files directory
        return getFilesDir();
    }

    @Override
    public void onCreate() {
        // A registered crashReporter takes priority; the default uncaught handler is installed
        // only when none is set and skipCrashHandler is false.
        if (crashReporter != null) {
            crashReporter.onApplicationCreated(this);
        } else if (!skipCrashHandler) {

            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread inError, Throwable inThrowable) {
                    AppUtils.restartAfterCrash(CmapApplication.this);
                }
            });
        }
        // Set before the cache setup and initialize(), so code running in them can already reach
        // the instance.
        instance = this;
        // Because getCacheDir() returns the files directory, responses are stored under it rather
        // than in the system cache directory.
        File responseCacheDir = new File(getCacheDir(), "responses");
        boolean result = true;
        if (!responseCacheDir.exists()) {
            // mkdir() creates only the last level, which works here because the files directory is
            // the parent.
            result &= responseCacheDir.mkdir();
        }
        // When the folder cannot be made, HttpHelper.cacheDirectory keeps whatever value it
        // already had.
        if (!result) {
            AppUtils.logError("cache dir err", "Folder cannot be created.");
        } else {
            HttpHelper.cacheDirectory = responseCacheDir.getPath();
        }

        // Runs before super.onCreate(); subclasses override initialize(), which does nothing here.
        initialize();
        super.onCreate();
    }

    public static String lastPath = "";
    public static String currentPath = "";
    public static boolean isEnabled = true;
    public static boolean isVisible;
    public static boolean isExpanded;
    public static boolean isSelected;
    public static boolean isChecked;
    public static boolean isLocked;
    public static boolean isAnimating;
    public static boolean isScrolling;
    public static boolean isAttached;
    public static boolean isActive = true;
    public static String lastTitle = "";
    public static String currentTitle = "";

    public static Item selectedItem;
    public static boolean isInitialized;
    public static boolean isRegistered;
    public static boolean isPending;
    public static boolean isRunning;
    public static boolean isCancelled;
    public static boolean isHidden;
    public static boolean isSubmitted;
    public static boolean isAllowed = true;
    public static boolean isCompleted;
    public static int retryCount;
    public static CmapApplication instance = null;
    public static boolean isStarted;
    public static boolean isConnected;
    public static boolean isLoaded;
    public static boolean isDownloading;
    public static int selectedIndex = -1;
    /**
     * Copies the value at class load, so it starts at -1 and does not follow later changes to
     * selectedIndex.
     */
    public static int savedIndex = selectedIndex;
    public static boolean isLoggedIn = false;
    public static int primaryColor = TitleBarStyler.parseColorSafe("#F5821E");
    /**
     * An int snapshot of the starting colour, which is kept when primaryColor is changed later.
     */
    public static int primaryColorCopy = primaryColor;
    public static int darkColor = TitleBarStyler.parseColorSafe("#242324");
    /**
     * An int snapshot of the starting colour, which is kept when darkColor is changed later.
     */
    public static int darkColorCopy = darkColor;
    public static int whiteColor = Color.WHITE;
    public static int borderColor = TitleBarStyler.parseColorSafe("#404041");
    public static int dividerColor = TitleBarStyler.parseColorSafe("#404041");
    public static int highlightColor = TitleBarStyler.parseColorSafe("#FF8000");
    public static int selectedColor = TitleBarStyler.parseColorSafe("#FF8000");
    public static int textDarkColor = TitleBarStyler.parseColorSafe("#333333");
    public static int hintColor = TitleBarStyler.parseColorSafe("#a8a5a1");
    public static Typeface defaultTypeface = Typeface.SANS_SERIF;
    public static int textSize = 20;
    public static int emptyColor = Color.WHITE;
    public static int columnCount = 3;
    /**
     * Color.parseColor throws IllegalArgumentException on a malformed string, and this happens
     * during class initialization.
     */
    public static int iconColor = Color.parseColor("#FF8000");
    public static String pendingAction = "";
    public static String pendingData = "";
    public static boolean isOffline = false;
    public static boolean isRefreshing = false;
    public static boolean isPaused = false;
    public static String searchQuery = "";
    public static String sortOrder = "";
    public static String filterText = "";
    public static String searchHint = "";
    public static Bundle savedState = null;
    public static boolean isFirstLaunch = false;
    public static boolean isNetworkReady = false;
    public static boolean hasLocation = false;
    public static boolean isSyncing = false;
    public static boolean isDirty = false;
    public static boolean isBusy = false;
    public static ActionsContentView actionsContentView;
    public static ImageButton actionButton;
    public static String cookies = "";
    public static boolean contextChanged;
    public static boolean userSwitched;
    public static boolean userDataSynced;
    public static boolean tagRulesChanged;
    public static ArrayList<String> cachedList;
}
