/*
 * Static helpers shared by the app's screens: they build and start intents to Main_Entry,
 * UserAccount_Activity, StartManager and outside apps, pick the start screen from the stored
 * catalogs, load and cache item bitmaps, download files into app storage, and show toasts and
 * prompt dialogs. Much of the code reads and writes static state on CmapApplication (appConfig,
 * currentUser, baseUrl, bitmapCache, the pending auth item, openedOtherActivity), so results
 * depend on what other screens stored there first. Navigation helpers first check whether the
 * context implements FragmentCallbacks and, if so, show a fragment in place. Otherwise they start
 * an activity through startActivityIfResolvable, which skips any intent no installed activity can
 * handle. Logging goes through logWithLevel, which is silent unless CmapApplication.isDebugMode is
 * set.
 */
package mc.bluewave.cmap.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.FileProvider;
import android.support.v4.util.LruCache;
import android.support.v4.util.Pair;
import android.support.v4.widget.TextViewCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.internal.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import mc.bluewave.cmap.R;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.activities.Main_Entry;
import mc.bluewave.cmap.activities.Setting;
import mc.bluewave.cmap.activities.Splash;
import mc.bluewave.cmap.activities.StartManager;
import mc.bluewave.cmap.activities.UserAccount_Activity;
import mc.bluewave.cmap.adapter.DataListAdapter;
import mc.bluewave.cmap.e.FragmentCallbacks;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.dispatch.FooterLoader;
import mc.bluewave.cmap.dispatch.ItemDispatcher;
import mc.bluewave.cmap.dispatch.LanguageSelector;
import mc.bluewave.cmap.dispatch.ListLoader;
import mc.bluewave.cmap.fragments.AuthDocFragment;
import mc.bluewave.cmap.fragments.DashboardFragment;
import mc.bluewave.cmap.fragments.HtmlFragment;
import mc.bluewave.cmap.fragments.ItemListFragment;
import mc.bluewave.cmap.fragments.details.MapDispatchFragment;
import mc.bluewave.cmap.hosting.EmbeddedActivityFragment;
import mc.bluewave.cmap.models.CatalogItem;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.models.Email;
import mc.bluewave.cmap.models.Environment;
import mc.bluewave.cmap.models.GetStartedDocument;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.models.MultipartFileEntity;
import mc.bluewave.cmap.models.Version;
import mc.bluewave.cmap.models.location.Categorie;
import mc.bluewave.cmap.tools.http.HttpHelper;
import mc.bluewave.cmap.tools.location.LocationUtils;
import mc.bluewave.cmap.tools.permission.TelephonePermission;
import mc.bluewave.cmap.tools.securestore.SharedPrefsBuilder;
import mc.bluewave.cmap.tools.cryptokeys.CryptoUtils;
import mc.bluewave.cmap.ui.BackgroundHelper;
import mc.bluewave.cmap.ui.dialogs.LoadingDialog;
import mc.bluewave.cmap.ui.dialogs.PromptDialog;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

import okio.BufferedSink;
import okio.Okio;

public class AppUtils {

    /**
     * Filled from the first activity passed to getDisplayMetrics and then returned as is, so
     * width, height and density are those of the display at the time of that first call.
     */
    private static DisplayMetrics cachedMetrics;

    /**
     * Clears the WebView database's saved HTTP auth credentials, saved form passwords and form
     * autofill data. A failure is only logged, so the caller goes on either way.
     */
    public static void clearWebViewDatabase(Context context) {
        try {
            WebViewDatabase database = WebViewDatabase.getInstance(context);
            database.clearHttpAuthUsernamePassword();
            database.clearUsernamePassword();
            database.clearFormData();
        } catch (Exception e) {
            logError("[WebCacheDB]", "Delete Error: " + e);
        }
    }

    /**
     * Reads the "android_id" secure setting, which Settings.Secure returns as null when it is
     * absent, and logs it at info level, so it is visible only in debug mode.
     */
    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        logInfo("[ANDROID ID]", ": " + androidId);
        return androidId;
    }

    /** A blank device id is logged and reported at low priority; the request goes on with "NULL". */
    public static void reportMissingDeviceId(Context context) {
        logError("[DEVICE ID]", "missing in " + context.getPackageName());
        CmapApplication.reportCrash(new IllegalStateException("Device id unavailable"), CrashReport.Priority.LOW);
    }

    /**
     * Listens for connectivity-change broadcasts, with the package name added as a category of the
     * filter.
     */
    public static IntentFilter createConnectivityFilter(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addCategory(context.getPackageName());
        return filter;
    }

    /**
     * Builds the UserAccount_Activity intent with getUserCxt set to true. Saved session extras are
     * sent along when present and are cleared at once, so they are handed over only one time. Any
     * exception while copying them is swallowed, and the intent is still returned.
     */
    private static Intent createUserAccountIntent(Context context) {
        Intent userAccountIntent = new Intent(context, UserAccount_Activity.class);
        try {
            if (CmapApplication.savedSessionExtras != null) {
                CmapApplication.savedSessionExtras.putBoolean("getUserCxt", true);
                userAccountIntent.putExtras(CmapApplication.savedSessionExtras);
                // Clearing here makes the next call start from a fresh bundle holding only
                // getUserCxt, instead of sending the same session extras again.
                CmapApplication.savedSessionExtras = null;
            } else {
                Bundle userBundle = new Bundle();
                userBundle.putBoolean("getUserCxt", true);
                userAccountIntent.putExtras(userBundle);
            }
        } catch (Exception ignored) {
        }
        return userAccountIntent;
    }

    /**
     * Converts dip to pixels with the display metrics. The cast truncates: 10 dip at density 1.5
     * gives 15, and 9 dip gives 13, because 13.5 is cut down.
     */
    public static int dipToPx(Resources resources, int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics());
    }

    /**
     * Maps an item type string to its built-in icon, testing in the order written. Most tests
     * compare whole strings ignoring case. The image and video tests are case-sensitive prefix
     * tests, so "image/png" and "video/mp4" match them. Home and launcher icons come from resource
     * ids stored on CmapApplication. An unknown type returns 0, meaning no resource, and a null
     * type throws.
     */
    public static int getResourceIdForType(String itemType) {
        if (itemType.equalsIgnoreCase("list")) {
            return R.drawable.open_dir;
        }
        if (itemType.equalsIgnoreCase("richList")) {
            return R.drawable.richlist;
        }
        if (itemType.equalsIgnoreCase("text/html")) {
            return R.drawable.htmldoc;
        }
        if (itemType.equalsIgnoreCase("dashboard")) {
            return R.drawable.dashbord;
        }
        if (itemType.equalsIgnoreCase("application/pdf")) {
            return R.drawable.pdf;
        }
        if (itemType.equalsIgnoreCase("home")) {
            return CmapApplication.homeIconResId;
        }
        if (itemType.startsWith("image")) {
            return R.drawable.image;
        }
        if (itemType.equalsIgnoreCase("imagesView")) {
            return R.drawable.images;
        }
        if (itemType.startsWith("video")) {
            return R.drawable.video;
        }
        if (itemType.equalsIgnoreCase("index")) {
            return R.drawable.webpart;
        }
        if (itemType.equalsIgnoreCase("sqlv")) {
            return R.drawable.sqlreport;
        }
        if (itemType.equalsIgnoreCase("launcher")) {
            return CmapApplication.launcherIconResId;
        }
        return 0;
    }

    /**
     * Intent to Main_Entry with every entry of bundle copied in as an extra.
     */
    public static Intent createMainEntryIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, Main_Entry.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * ACTION_SEND_MULTIPLE is used only when both command and email are given and the email's file
     * list is non-empty. The attached URIs come from command.getPost_Files(), not from the email's
     * own list, so the two must describe the same files.
     */
    public static Intent createEmailIntent(Command command, Email email) {
        String action = Intent.ACTION_SEND;
        if (command != null && email != null) {
            try {
                if (email.getmFileList() != null && email.getmFileList().size() > 0) {
                    action = Intent.ACTION_SEND_MULTIPLE;
                }
            } catch (Exception e) {
            }
        }
        Intent emailIntent = new Intent(action);
        // The message/rfc822 type limits the chooser to apps that handle mail messages.
        emailIntent.setType("message/rfc822");
        if (email != null) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, email.getmTo());
            emailIntent.putExtra(Intent.EXTRA_CC, email.getmCc());
            emailIntent.putExtra(Intent.EXTRA_BCC, email.getmBcc());
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, email.getmSubject());
            emailIntent.putExtra(Intent.EXTRA_TEXT, email.getmBody());
            // This repeats the file-list test used to choose the action, so EXTRA_STREAM is a URI
            // list exactly when the action is the multiple-send one.
            if (command != null && email.getmFileList() != null && email.getmFileList().size() > 0) {
                ArrayList<Uri> fileUris = new ArrayList<>();
                for (MultipartFileEntity file : command.getPost_Files()) {
                    fileUris.add(file.uri);
                }
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            }
        }
        return emailIntent;
    }

    /**
     * Returns encrypted SharedPreferences built with CryptoUtils.getSecret(context). With
     * usePackagePrefix, the file name becomes "<package>.session" for prefsName "session". Every
     * access to the same data must pass the same flag, or a different file is opened.
     */
    public static SharedPreferences getNamedPreferences(Context context, String prefsName, boolean usePackagePrefix) {
        SharedPrefsBuilder builder = new SharedPrefsBuilder().setApplication(CmapApplication.instance).setForceEncryption(true).setEncryptionEnabled(true).setPrefsName(usePackagePrefix ? context.getPackageName() + "." + prefsName : prefsName).setSecret(CryptoUtils.getSecret(context));
        return builder.build();
    }

    /**
     * BitmapFactory returns null when the resource cannot be decoded as a bitmap, for example an
     * XML drawable.
     */
    public static Bitmap decodeBitmapResource(Context context, int resourceId) {
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    /**
     * Creates the shared LRU cache the first time it is needed. A bitmap is loaded and stored only
     * when fileName has no entry yet. The return value is only a bitmap loaded by this call: an
     * entry already in the cache gives null. Callers therefore check getCachedBitmap first, as
     * loadItemIcon does.
     */
    public static Bitmap loadItemBitmapCached(Context context, Item item, String fileName) {
        if (CmapApplication.bitmapCache == null) {
            // Use an eighth of the available heap, measured in kilobytes
            int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024L) / 8;
            CmapApplication.bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Sizes are counted in kilobytes to match the kilobyte capacity above. A
                    // 200x200 ARGB_8888 bitmap holds 160,000 bytes and counts as 156.
                    return AppUtils.getBitmapByteSize(bitmap) / 1024;
                }
            };
        }
        Bitmap bitmap = null;
        // Entries are keyed by file name alone, so two items that produce the same fileName share
        // one entry.
        if (CmapApplication.bitmapCache.get(fileName) == null) {
            bitmap = loadItemBitmap(context, item, fileName);
            if (bitmap != null) {
                CmapApplication.bitmapCache.put(fileName, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * data holds Base64 text bytes. Invalid Base64 makes Base64.decode throw
     * IllegalArgumentException, and bytes that are not an image give null.
     */
    public static Bitmap decodeBase64Bitmap(byte[] data) {
        byte[] decoded = decodeBase64(data);
        return BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
    }

    /**
     * Arguments for an AuthDocFragment of type "Auth_Error", shown full screen. The title and URL
     * suffix come from item, so item must not be null. suffix is stored as the analytics tag.
     */
    public static Fragment createAuthErrorFragment(Context context, Item item, String suffix, String message, boolean showBack, String backText) {
        Fragment fragment = new AuthDocFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putBoolean("button", showBack);
        args.putString("buttonTxt", backText);
        args.putString("type", "Auth_Error");
        args.putBoolean("isFullScreenOnly", true);
        args.putString("title", item.getItemCaption());
        args.putString("URL_Suffix", item.getURLSuffix());
        args.putString("analytic_tag", suffix);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns (pageIndex, position) for the first environment of license pageIndex whose mCountry
     * equals environmentKey, ignoring case. With environments FR, MC and key "mc", the result is
     * (pageIndex, 1). A page index out of range, a missing list or no match all give null, because
     * the exceptions are swallowed.
     */
    public static Pair<Integer, Integer> findEnvironmentPosition(int pageIndex, String environmentKey) {
        try {
            ArrayList<Environment> envs = CmapApplication.licenses.get(pageIndex).getEnvironments();
            for (int i = 0; i < envs.size(); i++) {
                Environment env = envs.get(i);
                if (!isNullOrEmpty(env.mCountry) && env.mCountry.equalsIgnoreCase(environmentKey)) {
                    return new Pair<>(pageIndex, i);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * horizontal only picks the sign of the starting x offset, 1.0 against -1.0. The y values are
     * 0 in both cases and both animations end at x 0, so the view always slides sideways into
     * place with ease-in-out timing.
     */
    public static Animation createSlideAnimation(long duration, boolean horizontal) {
        Animation anim = horizontal ? new TranslateAnimation(1, 1.0f, 1, 0.0f, 1, 0.0f, 1, 0.0f) : new TranslateAnimation(1, -1.0f, 1, 0.0f, 1, 0.0f, 1, 0.0f);
        anim.setDuration(duration);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        return anim;
    }

    /**
     * The set shares the animation's interpolator. LayoutAnimationController takes delay as a
     * fraction of the duration between children, so setAdapterWithAnimation's 320 ms and 0.25
     * start each row 80 ms after the one before.
     */
    public static LayoutAnimationController createLayoutAnimation(Animation animation, float delay) {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(animation);
        return new LayoutAnimationController(set, delay);
    }

    /**
     * Fills the fast bar (R.id.sculiste) through a FooterLoader only when the fast-bar catalog has
     * items, the config enables the fast bar, and needsStartScreen reports more than a lone home
     * item. Otherwise the bar is emptied and hidden. Failures are only logged. The layout is still
     * returned, and it is null if the activity has no such view.
     */
    public static RelativeLayout initFastBar(Activity activity, Fragment fastBarFragment, AppPrefs prefs, ItemDispatcher dispatcher, CatalogStore catalogStore) {
        RelativeLayout fastBarLayout = null;
        try {
            logError("[FSB]", "init");
            fastBarLayout = (RelativeLayout) activity.findViewById(R.id.sculiste);
            if (!isCatalogEmpty(catalogStore.loadFastBarCatalog()) && CmapApplication.appConfig.isFastBarActivated() && needsStartScreen(prefs, catalogStore, true)) {
                // Old views are removed first, so a repeated init does not add a second set of
                // footer views.
                fastBarLayout.removeAllViews();
                TitleBarStyler.styleNavigationBackground(prefs, fastBarLayout);
                new FooterLoader(activity, fastBarFragment, prefs, catalogStore, dispatcher, fastBarLayout).run();
            } else {
                hideFastBar(activity, fastBarLayout);
            }
        } catch (Exception e) {
            Log.e("[FSB]", "Error: ", e);
        }
        return fastBarLayout;
    }

    /**
     * Throws UnsupportedEncodingException for an unknown charset name.
     */
    public static InputStream getStringStream(String text, String charset) throws UnsupportedEncodingException {
        return new ByteArrayInputStream(text.getBytes(charset));
    }

    /**
     * Full path of name inside the internal files directory, or "" when that file does not exist.
     * Callers test the result with isNullOrEmpty.
     */
    public static String getFilePathIfExists(Context context, String name) {
        File file = new File(context.getFilesDir().getPath(), name);
        return file.exists() ? file.getPath() : "";
    }

    /**
     * Writes the response body to the internal files directory when storageMode is 0, or to
     * Public_Directory for any other mode. It returns a status string: Download_OK, No_Space when
     * free space is short, or CONN_KO on any exception. The outer finally closes the body on every
     * path.
     */
    public static String downloadFile(Context context, AppPrefs prefs, ResponseBody body, String name, int storageMode) {
        try {
            File outputFile;
            long contentLength = body.contentLength();
            // A length of -1 (unknown) or 0 skips the space check. The requirement is given in
            // kilobytes, so a 5,242,880-byte body asks for 5120 K.
            boolean enoughSpace = contentLength > 0L ? hasEnoughFreeSpace(context, contentLength / 1024L) : true;
            if (enoughSpace) {
                if (storageMode == 0) {
                    outputFile = new File(context.getFilesDir(), name);
                } else {
                    outputFile = getDocumentFile(context, name);
                }
                logDebug("[FILE DOWNLOAD]", "File: " + outputFile.getPath());
                BufferedSink sink = Okio.buffer(Okio.sink(outputFile));
                try {
                    // writeAll drains the source into the file, and close flushes the buffer.
                    // closeQuietly then covers the path where writeAll threw before close ran.
                    sink.writeAll(body.source());
                    sink.close();
                } finally {
                    Util.closeQuietly(sink);
                }
                return "Download_OK";
            }
            // Reached only when the space check failed. The user sees the localized no-space text.
            showMessageToast(context, getLocalizedString(context, prefs, "L_No_Space_Text"));
            return "No_Space";
        } catch (Exception e) {
            logError("[FILE DOWNLOAD]", "Error" + e.getMessage());
            return "CONN_KO";
        } finally {
            HttpHelper.closeBody(body);
        }
    }

    /**
     * Looks for key first among the server-supplied localized texts, then as an Android string
     * resource with the same name. When prefs is null, a new AppPrefs is created for this call.
     * Literal "\n" sequences become real line breaks. A key found nowhere gives back what the
     * prefs lookup returned, whether null or empty.
     */
    public static String getLocalizedString(Context context, AppPrefs prefs, String key) {
        AppPrefs resolvedPrefs = prefs == null ? AppPrefs.create(context) : prefs;
        String text = resolvedPrefs.getLocalizedText(key);
        if (isNullOrEmpty(text)) {
            int resId = getStringResourceId(context, key);
            if (resId != 0) {
                text = context.getString(resId);
            }
        }
        return replaceNewlines(text);
    }

    /**
     * Reads the whole stream as UTF-8 in 1024-char chunks and closes it even when reading fails.
     * Any error, including running out of memory, is logged and gives "" instead of partial text.
     * A null stream also gives "".
     */
    public static String readStreamToString(InputStream inputStream) {
        String message = "";
        try {
            if (inputStream != null) {
                StringWriter writer = new StringWriter();
                char[] buffer = new char[1024];
                try {
                    Reader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    while (true) {
                        int read = reader.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        writer.write(buffer, 0, read);
                    }
                } finally {
                    inputStream.close();
                }
                message = writer.toString();
            }
        } catch (OutOfMemoryError e) {
            logError("[Error Time Out]", e.getMessage());
        } catch (Exception e2) {
            logError("[Error]", e2.getMessage());
        }
        return message;
    }

    /**
     * Draws length characters uniformly from alphabet using java.util.Random. A length of 0 gives
     * "", and an empty alphabet makes nextInt throw.
     */
    public static String randomString(String alphabet, int length) {
        StringBuilder builder = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            builder.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return builder.toString();
    }

    /**
     * Text between the first occurrence of open and the next close after it: ("a[b]c[d]", "[",
     * "]") gives "b". A null argument, a missing open or a missing close gives null.
     */
    public static String substringBetween(String source, String open, String close) {
        int openIndex;
        if (source == null || open == null || close == null || (openIndex = source.indexOf(open)) == -1) {
            return null;
        }
        // The search for close starts past the end of open, so equal markers work: ("x'y'z", "'",
        // "'") gives "y". replaceFormTokens depends on this.
        int closeIndex = source.indexOf(close, open.length() + openIndex);
        return closeIndex != -1 ? source.substring(openIndex + open.length(), closeIndex) : null;
    }

    /**
     * Starts from the configured start mode and lets chooseStartMode apply the user's own setting
     * and the catalog fallbacks. The result is logged at error level.
     */
    public static String resolveStartMode(AppPrefs prefs, CatalogStore catalogStore) {
        prefs.getConfig();
        String startMode = chooseStartMode(prefs, catalogStore, CmapApplication.appConfig.getStartMode());
        logError("[Start Mode]", "" + startMode);
        return startMode;
    }

    /**
     * The current user's mobility start mode, when set, replaces currentMode. Modes then fall back
     * along the chain home, launcher, index: home needs a home item, launcher needs a non-empty
     * launcher catalog, index is always accepted, and any other text becomes launcher. For a user
     * with no start mode of their own, mode "home" with no home item and an empty launcher catalog
     * gives "index".
     */
    public static String chooseStartMode(AppPrefs prefs, CatalogStore catalogStore, String currentMode) {
        prefs.getConfig();
        try {
            prefs.getUser();
            if (CmapApplication.currentUser.getMobilityStartMode() != null) {
                currentMode = CmapApplication.currentUser.getMobilityStartMode();
                logWithLevel("[User Start Mode]", "" + currentMode, Log.VERBOSE);
            }
        } catch (NullPointerException ignored) {
        }
        // The fallback chain runs only when there is no home item or the mobility catalog has
        // items. Otherwise the home item exists and nothing else is offered, so the answer is
        // "home" without looking at the mode.
        if (catalogStore.loadHomeItem() == null || (catalogStore.loadMobilityCatalog() != null && !catalogStore.loadMobilityCatalog().getItems().isEmpty())) {
            if (currentMode.equalsIgnoreCase("home")) {
                if (catalogStore.loadHomeItem() != null) {
                    return "home";
                }
                return chooseStartMode(prefs, catalogStore, "launcher");
            } else if (currentMode.equalsIgnoreCase("launcher")) {
                if (catalogStore.loadLauncherCatalog() != null && !catalogStore.loadLauncherCatalog().getItems().isEmpty()) {
                    return "launcher";
                }
                return chooseStartMode(prefs, catalogStore, "index");
            } else if (currentMode.equalsIgnoreCase("index")) {
                return "index";
            } else {
                return "launcher";
            }
        }
        return "home";
    }

    /**
     * Local file name for an item: the sanitized name, then "_version" when the version is
     * non-empty, then "_" plus the language id when a language is set, then ".pdf" for PDF items.
     * Name "My Doc", version 3, language id FR and type application/pdf give "MyDoc_3_FR.pdf".
     */
    public static String buildItemFileName(Item item, String name) {
        String safeName = sanitizeFileName(name);
        String fileName = safeName + (item.getItemVersion().equals("") ? "" : "_" + item.getItemVersion());
        if (CmapApplication.currentLanguage != null) {
            fileName = fileName + "_" + CmapApplication.currentLanguage.getID();
        }
        return fileName + (item.getItemType().equalsIgnoreCase("application/pdf") ? ".pdf" : "");
    }

    /**
     * Depth-first search of root's descendants for views whose tag equals tag. Matches inside a
     * nested group are added before the group itself, and root is never tested. A null root gives
     * an empty list.
     */
    public static List<View> findViewsByTag(ViewGroup root, String tag) {
        List<View> views = new ArrayList<>();
        if (root == null) {
            return views;
        }
        int count = root.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(findViewsByTag((ViewGroup) child, tag));
            }
            Object childTag = child.getTag();
            if (childTag != null && childTag.equals(tag)) {
                views.add(child);
            }
        }
        return views;
    }

    /**
     * Same as the full overload with an empty pending key.
     */
    public static DataListAdapter<Item> createItemAdapter(Activity activity, AppPrefs prefs, ArrayList<Item> values, ListView listView, boolean animated) {
        return createItemAdapter(activity, prefs, values, listView, animated, "");
    }

    /**
     * With animated true, the DataListAdapter is set on the list directly. Otherwise a ListLoader
     * fills the list and its adapter is returned. A null activity gives null and leaves the list
     * untouched.
     */
    public static DataListAdapter<Item> createItemAdapter(Activity activity, AppPrefs prefs, ArrayList<Item> values, ListView listView, boolean animated, String pendingKey) {
        if (activity != null) {
            WeakReference<Activity> weakReference = new WeakReference<>(activity);
            Activity activity2 = weakReference.get();
            if (animated) {
                DataListAdapter<Item> userListAdapter = new DataListAdapter<>(activity2, prefs, values, "item-list", false, false, pendingKey);
                listView.setAdapter(userListAdapter);
                return userListAdapter;
            } else {
                ListLoader loader = new ListLoader(activity2, prefs, listView, values, pendingKey);
                loader.run();
                return loader.getAdapter();
            }
        }
        return null;
    }

    /**
     * Notifications entry whose click calls openNotifications. The listener holds context and
     * prefs for as long as the item lives.
     */
    public static Item createNotificationsItem(final Context context, final AppPrefs prefs) {
        final Item item = new Item(getLocalizedString(context, prefs, "L_NotificationsTitle_Text"), R.drawable.notifications, getLocalizedString(context, prefs, "L_NotificationsDesc_Text"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openNotifications(context, prefs);
            }
        });
        return item;
    }

    /**
     * Entry titled with the localized home text. Each click builds a new ItemDispatcher and opens
     * its current item.
     */
    public static Item createHomeItem(final Context context, final AppPrefs prefs, final CatalogStore catalogStore) {
        final Item item = new Item(getLocalizedString(context, prefs, "L_HomeTitle_Text"));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ItemDispatcher(context, prefs, catalogStore).openCurrentItem();
            }
        });
        return item;
    }

    /**
     * The stored home item is used when the start mode is home, and a blank Item otherwise. Its
     * type is copied from the start intent's "type" extra, and a click starts that intent.
     * resolveStartMode yields only home, launcher or index, so createStartIntent always returns an
     * intent on this path.
     */
    public static Item createStartItem(final Context context, AppPrefs prefs, CatalogStore catalogStore, ItemDispatcher actionHandler) {
        Item item = new Item();
        // chooseStartMode returns home only when a home item exists, so item is non-null here
        // unless the catalog changes between the two calls.
        if (resolveStartMode(prefs, catalogStore).equalsIgnoreCase("home")) {
            item = catalogStore.loadHomeItem();
        }
        final Intent intent2 = createStartIntent(context, prefs, catalogStore, actionHandler);
        Bundle bundle = intent2.getExtras();
        if (bundle != null) {
            item.setItemType(bundle.getString("type"));
        }
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startActivityIfResolvable(context, intent2);
            }
        };
        item.setOnClickListener(clickListener);
        return item;
    }

    /**
     * Returns the catalog item named by the configured header-about URL suffix, when that suffix
     * is non-empty and the item is complete and visible. Otherwise, and on any exception, it
     * returns null.
     */
    public static Item getHeaderAboutItem(CatalogStore catalogStore) {
        Item headerAboutItem = null;
        try {
            if (!isNullOrEmpty(CmapApplication.appConfig.getHeaderAboutURLSuffix())) {
                Item pageItem = catalogStore.findItemByUrlSuffix(CmapApplication.appConfig.getHeaderAboutURLSuffix());
                if (!isItemEmpty(pageItem) && catalogStore.isVisible(pageItem)) {
                    headerAboutItem = pageItem;
                }
            }
        } catch (Exception ignored) {
        }
        return headerAboutItem;
    }

    /**
     * Clears the pending-authentication state that openPendingItem reads: the success flag, the
     * saved title and the saved item.
     */
    public static void resetStartState() {
        CmapApplication.itemAuthSucceeded = false;
        CmapApplication.pendingAuthItemTitle = "";
        CmapApplication.pendingAuthItem = null;
    }

    /**
     * Sleeps only off the main thread, so a call from the UI thread returns at once instead of
     * blocking it. SystemClock.sleep ignores interrupts and always waits the full time.
     */
    public static void sleepIfNotMainThread(int millis) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SystemClock.sleep((long) millis);
        }
    }

    /**
     * Starts the Setting screen with setting=true. openedOtherActivity is set before the start, so
     * saveStateIfNeeded skips the background flag while that screen is open.
     */
    public static void openSettings(Activity activity) {
        Intent settingsIntent = new Intent(activity, Setting.class);
        settingsIntent.putExtra("setting", true);
        CmapApplication.openedOtherActivity = true;
        activity.startActivity(settingsIntent);
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * Replaces all of the intent's flags with a value chosen by API level. It then finishes the
     * current activity and starts the intent together with its parent stack, so Back from the new
     * screen follows the declared parents.
     */
    public static void restartTaskWithIntent(Activity activity, Intent intent) {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 335577088 : 67108864;
        intent.setFlags(flags);
        activity.finish();
        TaskStackBuilder.create(activity).addNextIntentWithParentStack(intent).startActivities();
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Does nothing when either argument is null or no activity resolves the intent. In those cases
     * no onActivityResult callback follows, so callers must not wait for one.
     */
    public static void startActivityForResultSafe(Activity activity, Intent intent, int requestCode) {
        if (activity != null && intent != null && intent.resolveActivity(activity.getPackageManager()) != null) {
            CmapApplication.openedOtherActivity = true;
            activity.startActivityForResult(intent, requestCode);
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Posts runnable to the activity's main looper after delayMs. Nothing removes it if the
     * activity finishes first, so it must still work after the screen is gone.
     */
    public static void postDelayedOnMainThread(Activity activity, Runnable runnable, long delayMs) {
        Handler handler = new Handler(activity.getMainLooper());
        handler.postDelayed(runnable, delayMs);
    }

    /**
     * Skipped for a null or finishing activity. A built-in English message is used when the
     * localized text is missing.
     */
    public static void showSelectCategoryDialog(Activity activity, AppPrefs prefs) {
        if (activity != null && activity.isFinishing() == false) {
            String message = getLocalizedString(activity, prefs, "L_CategoryMustSelect_Text");
            if (isNullOrEmpty(message)) {
                message = "Select A Category Before You Can Continue !";
            }
            new PromptDialog(activity, prefs, "", message, "", "", activity.getResources().getString(android.R.string.ok)).show();
        }
    }

    /**
     * Styles the list first, then sets the layout animation before the adapter. The first layout
     * of the new rows is then animated, with rows starting on the positive x side when fromRight
     * is true.
     */
    public static void setAdapterWithAnimation(Activity activity, AppPrefs prefs, ListView listView, BaseAdapter adapter, boolean fromRight) {
        TitleBarStyler.styleMenuListFromSettings(activity, prefs, listView);
        Animation animation = createSlideAnimation(320L, fromRight);
        listView.setLayoutAnimation(createLayoutAnimation(animation, 0.25f));
        listView.setAdapter(adapter);
    }

    /**
     * Data is saved only while the screen is interactive and the app is not the foreground label.
     * openedOtherActivity is set by the helpers here that hand the user to another screen or app; while it
     * is set, storeFromBackground is skipped.
     */
    public static void saveStateIfNeeded(Activity activity, AppPrefs prefs, CatalogStore catalogStore) {
        if (isDeviceInteractive(activity) && !isAppInForeground(activity)) {
            saveAppData(prefs, catalogStore);
            if (!CmapApplication.openedOtherActivity) {
                // The value stored is true while the activity is not finishing, and false when it
                // is being closed.
                prefs.storeFromBackground(!activity.isFinishing());
            }
        }
    }

    /**
     * The from-background flag is cleared first. With killProcess, the task moves to the back and
     * the process is ended, so the method does not return in that case.
     */
    public static void closeApp(Activity activity, AppPrefs prefs, boolean killProcess) {
        prefs.storeFromBackground(false);
        if (killProcess) {
            activity.moveTaskToBack(true);
            System.gc();
            killProcess();
        }
    }

    /** Leaves the app: this activity and every activity below it in the task are finished. */
    public static void exitApp(Activity activity) {
        activity.finishAffinity();
    }

    /**
     * Shows the launcher dashboard. When the context hosts fragments, it appears in place as a
     * DashboardFragment; otherwise Main_Entry is started with the launcher bundle and clear-top
     * flags.
     */
    public static void openHome(Context context) {
        Bundle arguments = createLauncherBundle();
        if (context instanceof FragmentCallbacks) {
            DashboardFragment dashboardFragment = new DashboardFragment();
            if (arguments != null) {
                dashboardFragment.setArguments(arguments);
            }
            ((FragmentCallbacks) context).onFragmentShown(dashboardFragment);
            return;
        }
        Intent intent = createClearTopIntent(context, arguments);
        startActivityIfResolvable(context, intent);
    }

    /**
     * Launch helper used throughout: it does nothing for a null context or intent, or when no
     * installed activity resolves the intent, so callers cannot tell whether anything started.
     * When the context is an activity, a fade transition replaces the default animation.
     */
    public static void startActivityIfResolvable(Context context, Intent intent) {
        if (context != null && intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }

    /**
     * Turns bundle into a full-screen HTML page in Main_Entry. It forces type text/html and the
     * header and menu flags, overwriting whatever the caller set, and it changes the caller's
     * bundle in place. A null bundle opens nothing. When asked, the current activity is finished
     * before the start, and clearTop adds FLAG_ACTIVITY_CLEAR_TOP.
     */
    public static void openWebPage(Context context, Bundle bundle, boolean finishCurrent, boolean clearTop) {
        if (bundle != null) {
            Intent intent = new Intent(context, Main_Entry.class);
            bundle.putString("type", "text/html");
            bundle.putBoolean("HeaderVisible", true);
            bundle.putBoolean("TitleOnly", true);
            bundle.putBoolean("SideMenuVisible", false);
            bundle.putBoolean("isFullScreenOnly", true);
            bundle.putBoolean("offline", false);
            bundle.putBoolean("CatalogItemsNavigation", false);
            bundle.putBoolean("noUserTruck", true);
            bundle.putBoolean("appMenu", false);
            intent.putExtras(bundle);
            if (finishCurrent && (context instanceof Activity)) {
                ((Activity) context).finish();
            }
            if (clearTop) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            startActivityIfResolvable(context, intent);
        }
    }

    /**
     * Climbs parent activities to the one that implements FragmentCallbacks and shows the fragment
     * there. When there is none, only the fragment's arguments go to a new Main_Entry, and the
     * fragment object itself is not used.
     */
    public static void showFragment(Context context, Fragment fragment) {
        if (context != null && fragment != null) {
            Context rootContext = getRootContext(context);
            if (rootContext == null || !(rootContext instanceof FragmentCallbacks)) {
                openMainEntryWithFragment(context, fragment);
            } else {
                ((FragmentCallbacks) rootContext).onFragmentShown(fragment);
            }
        }
    }

    /**
     * Finds the nearest FragmentCallbacks host through parent activities. With replaced true the
     * host switches from currentFragment to nextFragment; with false it shows nextFragment. A
     * context that is neither a host nor an activity with a host above it drops the request.
     */
    public static void replaceOrAddFragment(Context context, Fragment currentFragment, Fragment nextFragment, boolean replaced) {
        if (context instanceof FragmentCallbacks) {
            if (replaced) {
                ((FragmentCallbacks) context).onFragmentSwitched(currentFragment, nextFragment);
            } else {
                ((FragmentCallbacks) context).onFragmentShown(nextFragment);
            }
        } else if (context instanceof Activity) {
            Activity parentActivity = ((Activity) context).getParent();
            if (parentActivity != null) {
                replaceOrAddFragment(parentActivity, currentFragment, nextFragment, replaced);
            }
        }
    }

    /**
     * Opens the data list for locationId only when a network is available; offline the user gets
     * the no-connection toast.
     */
    public static void openLocation(Context context, Fragment currentFragment, AppPrefs prefs, String locationId) {
        if (HttpRequestManager.isNetworkAvailable(context)) {
            LocationUtils.openDataListFragment(context, currentFragment, locationId);
        } else {
            showMessageToast(context, getLocalizedString(context, prefs, "L_No_Conn_Text"));
        }
    }

    /**
     * Opens a MapDispatchFragment with a copy of the source fragment's arguments, so later changes
     * to the new arguments do not reach the source. A home-screen source gets fresh arguments of
     * type MapDataController whose isHomeScreen is the opposite of replace.
     */
    public static void openFragmentFromState(Context context, Fragment sourceFragment, boolean replace) {
        Fragment mapFragment = new MapDispatchFragment();
        Bundle bundle = sourceFragment.getArguments() != null ? (Bundle) sourceFragment.getArguments().clone() : null;
        boolean switched = false;
        if (bundle != null) {
            if (bundle.getBoolean("isHomeScreen", false)) {
                Bundle newBundle = new Bundle();
                newBundle.putString("type", "MapDataController");
                newBundle.putBoolean("isHomeScreen", !replace);
                bundle = newBundle;
            }
            // fromFlipView decides between switch and add. The fresh home-screen arguments never
            // carry that key, so those sources are always added.
            switched = bundle.getBoolean("fromFlipView", false);
            mapFragment.setArguments(bundle);
        }
        replaceOrAddFragment(context, sourceFragment, mapFragment, switched);
    }

    /**
     * Empties and hides the fast bar and removes the content frame's padding that made room for
     * it. The padding step is skipped when the context is not a FragmentActivity or has no such
     * frame. fastBarNeedsRebuild is then set.
     */
    public static void hideFastBar(Context context, RelativeLayout fastBarLayout) {
        fastBarLayout.removeAllViews();
        fastBarLayout.setVisibility(View.GONE);
        try {
            ((FragmentActivity) context).findViewById(R.id.content_frame).setPadding(0, 0, 0, 0);
        } catch (Exception ignored) {
        }
        CmapApplication.fastBarNeedsRebuild = true;
    }

    /**
     * Runs inline on the main thread, so the action has finished when this returns there. On any
     * other thread it is queued and runs later.
     */
    public static void runOnMainThread(Context context, Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    /**
     * Shows nothing for an empty message or a null context. It uses the application context, and
     * the message text is centered when the toast has a standard text view. The toast's y offset
     * is 2.5 times header_height: 140 px for a 56 px header. Every error is swallowed.
     */
    public static void showToast(Context context, String message, int duration, int topOffset) {
        if (!isNullOrEmpty(message) && context != null) {
            try {
                Toast toast = Toast.makeText(context.getApplicationContext(), message, duration);
                TextView textView = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
                if (textView != null) {
                    textView.setGravity(Gravity.CENTER);
                }
                toast.setGravity(49, 0, (int) (context.getResources().getDimension(R.dimen.header_height) * 2.5f));
                toast.show();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Fetches url into the internal file name when forced, or when that file is missing or does
     * not decode as a bitmap. URLs starting with "http" are fetched through HttpHelper. Any other
     * value is treated as the content itself and written out as its UTF-8 bytes via
     * openAssetStream. Every failure is ignored.
     */
    public static void downloadImageToFile(Context context, String url, String name, boolean force) {
        try {
            if (!isNullOrEmpty(url)) {
                File outputFile = new File(context.getFilesDir().getPath(), name);
                if (force || !outputFile.exists() || BitmapFactory.decodeFile(outputFile.getPath()) == null) {
                    InputStream inputStream;
                    if (url.startsWith("http")) {
                        inputStream = HttpHelper.postForStream(url, null);
                    } else {
                        inputStream = openAssetStream(url);
                    }
                    if (inputStream != null) {
                        try {
                            saveStreamToFile(outputFile, inputStream);
                        } finally {
                            Util.closeQuietly(inputStream);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows url in an HtmlFragment marked externe through showFragment, then closes the side
     * actions panel. A null context does nothing.
     */
    public static void openExternalWebPage(Context context, String url, boolean headerVisible, String title, String tag, boolean loginPage) {
        if (context != null) {
            Fragment fragment = new HtmlFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("type", "text/html");
            args.putString("Item_URL", url);
            args.putBoolean("HeaderVisible", headerVisible);
            args.putBoolean("externe", true);
            args.putBoolean("loginPage", loginPage);
            args.putString("analytic_tag", tag);
            fragment.setArguments(args);
            showFragment(context, fragment);
            TitleBarStyler.closeActionsContent();
        }
    }

    /**
     * Shows the terms page in place when the context hosts fragments. Otherwise it finishes the
     * current activity and starts Main_Entry with the same arguments, where resumeBundle sits
     * under the "extras" key.
     */
    public static void openTermsAndConditions(Context context, AppPrefs prefs, Bundle resumeBundle, String url, String originSuffix) {
        Bundle args = buildTermsBundle(context, prefs, resumeBundle, url, originSuffix);
        if (context instanceof FragmentCallbacks) {
            HtmlFragment htmlFragment = new HtmlFragment();
            if (args != null) {
                htmlFragment.setArguments(args);
            }
            ((FragmentCallbacks) context).onFragmentShown(htmlFragment);
        } else {
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
            Intent intent = new Intent(context, Main_Entry.class);
            intent.putExtras(args);
            startActivityIfResolvable(context, intent);
        }
    }

    /**
     * Views url in an outside app, with mimeType when one is given. Empty URLs, cmd: URLs and the
     * bare webkit asset folder are refused with the error toast. openedOtherActivity is set before
     * the start, even when nothing resolves. Failures show the error toast, are reported at normal
     * priority and are logged.
     */
    public static void openUrlIntent(Context context, AppPrefs prefs, String url, String mimeType) {
        try {
            if (isNullOrEmpty(url) || url.startsWith("cmd:") || url.equalsIgnoreCase("file:///android_asset/webkit/")) {
                showErrorOrNoConn(context, prefs);
                return;
            }

            CmapApplication.openedOtherActivity = true;
            Intent intent = new Intent("android.intent.action.VIEW");

            Uri data = Uri.parse(url);
            if (mimeType != null) {
                intent.setDataAndType(data, mimeType);
            } else {
                intent.setData(Uri.parse(url));
            }
            startActivityIfResolvable(context, intent);
        } catch (Throwable throwable) {
            showErrorOrNoConn(context, prefs);
            CmapApplication.reportCrash(throwable, CrashReport.Priority.NORMAL);
            logError("[Start Intent]", "Error -->" + throwable.getMessage());
        }
    }

    /**
     * An empty title or message falls back to the localized logout texts. Cancel only notifies
     * listener, when there is one. Confirm calls logOut with loggedIn true.
     */
    public static void showLogoutDialog(final Context context, final AppPrefs prefs, final CmdTransferObject.MethodsWrapper listener, String title, String message) {
        if (isNullOrEmpty(title)) {
            title = getLocalizedString(context, prefs, "L_LogOutTitle_Text");
        }
        if (isNullOrEmpty(message)) {
            message = getLocalizedString(context, prefs, "L_LogOutDesc_Text");
        }
        String cancelText = getLocalizedString(context, prefs, "L_Cancel_Text");
        String neutralText = "";
        PromptDialog dialog = new PromptDialog(context, prefs, isNullOrEmpty(title) ? getLocalizedString(context, prefs, "L_LogOutTitle_Text") : title, isNullOrEmpty(message) ? getLocalizedString(context, prefs, "L_LogOutDesc_Text") : message, cancelText, neutralText, "OK") {
            @Override
            public void cancel() {
                super.cancel();
                if (listener != null) {
                    listener.onFinish();
                }
            }

            @Override
            public void confirm() {
                super.confirm();
                AppUtils.logOut(context, true);
            }
        };
        dialog.show();
    }

    /**
     * Shows the auth-error page for item in the fragment host. Without a host, the user only gets
     * the error toast.
     */
    public static void openItemFragment(Context context, AppPrefs prefs, Item item, String tagName, String message, boolean enabled, String buttonLabel) {
        Fragment itemFragment = createAuthErrorFragment(context, item, tagName, message, enabled, buttonLabel);
        if (context instanceof FragmentCallbacks) {
            ((FragmentCallbacks) context).onFragmentShown(itemFragment);
        } else {
            showErrorOrNoConn(context, prefs);
        }
    }

    /**
     * Opens the lost-password page in Main_Entry. buildLostPasswordUrl adds the user's language
     * when one is known.
     */
    public static void openForgotPasswordPage(Context context, AppPrefs prefs, boolean finishCurrent) {
        Bundle args = new Bundle();
        args.putString("title", getLocalizedString(context, prefs, "L_ForgotPwdWebTitle_Text"));
        args.putString("Item_URL", buildLostPasswordUrl(prefs));
        args.putBoolean("lostPwdPage", true);
        openWebPage(context, args, finishCurrent, false);
    }

    /**
     * Opens login.asp with PageRedirect set to MobilityAuthenticationExternal.asp, marked
     * loginPage, through openWebPage.
     */
    public static void openLoginPage(Context context, AppPrefs prefs, boolean finishCurrent, boolean clearTop) {
        Bundle args = new Bundle();
        args.putString("title", getLocalizedString(context, prefs, "L_Loggin_Text"));
        args.putString("Item_URL", CmapApplication.baseUrl + "login.asp?PageRedirect=MobilityAuthenticationExternal.asp");
        args.putBoolean("loginPage", true);
        openWebPage(context, args, finishCurrent, clearTop);
    }

    /**
     * Opens the geolocation fragment only when a network is available; offline the user gets the
     * no-connection toast.
     */
    public static void openMapFragment(Context context, AppPrefs prefs, Fragment currentFragment) {
        if (HttpRequestManager.isNetworkAvailable(context)) {
            LocationUtils.openGeolocationFragment(context, currentFragment);
        } else {
            showMessageToast(context, getLocalizedString(context, prefs, "L_No_Conn_Text"));
        }
    }

    /**
     * Hands the VideoView's current source to an outside player. When the reflective read fails,
     * the error toast is shown instead.
     */
    public static void openVideoExternally(Context context, AppPrefs prefs, VideoView videoView) {
        try {
            // VideoView keeps its source in a private field
            Field uriField = VideoView.class.getDeclaredField("mUri");
            uriField.setAccessible(true);
            Uri videoUri = (Uri) uriField.get(videoView);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(videoUri);
            startActivityIfResolvable(context, intent);
        } catch (Exception e) {
            showErrorOrNoConn(context, prefs);
        }
    }

    /**
     * Replaces the container's views with one TextView that renders message as HTML in the config
     * font color. context must be an Activity, because it is cast to post the work to the UI
     * thread.
     */
    public static void showHtmlMessage(final Context context, final AppPrefs prefs, final ViewGroup container, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                container.removeAllViews();
                TextView textView = new TextView(context);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
                params.setMargins(10, 20, 10, 20);
                params.addRule(10, -1);
                TextViewCompat.setTextAppearance(textView, android.R.style.TextAppearance_Large);
                textView.setTextColor(prefs.getConfig().getFontColor());
                textView.setText(Html.fromHtml(message));
                container.addView(textView, params);
            }
        }, (Activity) context);
    }

    /**
     * Wraps the email intent in a chooser titled from resources. openedOtherActivity is set first,
     * before the mail app comes up. Errors are only logged.
     */
    public static void sendEmail(Context context, Command command, Email email) {
        try {
            CmapApplication.openedOtherActivity = true;
            Intent chooser = Intent.createChooser(createEmailIntent(command, email), context.getString(R.string.email_title_dialog));
            startActivityIfResolvable(context, chooser);
        } catch (Exception e) {
            Log.e("[Email Intent]", "Error", e);
        }
    }

    /**
     * Uses the item's "_home" file name. It checks the bitmap cache, then loads and caches the
     * bitmap, and falls back to R.drawable.home when neither gives one.
     */
    public static void loadItemIcon(Context context, Item item, ImageView imageView) {
        String imageName = buildRemoteFileName(item, "_home");
        Bitmap bitmap = getCachedBitmap(imageName);
        if (bitmap == null) {
            bitmap = loadItemBitmapCached(context, item, imageName);
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.home);
        }
    }

    /**
     * With loggedIn true, a network and a configured logout URL, a loading dialog is shown, the
     * logout URL is posted to, and the reply is handled below. Without a network or URL, the local
     * logout runs at once. With loggedIn false, UserAccount_Activity is opened with LogIn set,
     * posted to the main thread.
     */
    public static void logOut(final Context context, boolean loggedIn) {
        if (loggedIn) {
            if (HttpRequestManager.isNetworkAvailable(context) && !CmapApplication.appConfig.getLogoutUrl().isEmpty()) {
                final LoadingDialog loadingDialog = new LoadingDialog(context, AppPrefs.create(context));
                loadingDialog.show();
                // Handler() binds to the calling thread's looper, so this branch must be called
                // from a thread that has one, usually the main thread.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        String response = message.getData().getString("RESPONSE");
                        AppUtils.logWithLevel("[Logout]", "" + response, Log.DEBUG);
                        try {
                            loadingDialog.dismiss();
                        } catch (Exception ignored) {
                        }
                        // Any reply other than LogOut_OK shows the error or no-connection toast.
                        if (!response.equals("LogOut_OK")) {
                            AppUtils.showErrorOrNoConn(context, AppPrefs.create(context));
                        }
                        // The local logout runs after any reply, success or not.
                        AppUtils.logoutAndRestart(context);
                    }
                };
                String logoutUrl = buildAbsoluteUrl(CmapApplication.appConfig.getLogoutUrl());
                new HttpRequestManager(context).postAsync(handler, "LogOut", logoutUrl, null, null, null);
            } else {
                logoutAndRestart(context);
            }
        } else {
            final Intent intent = new Intent(context, UserAccount_Activity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("LogIn", true);
            intent.putExtras(bundle);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AppUtils.startActivityIfResolvable(context, intent);
                }
            });
        }
    }

    /**
     * Opens Splash in password mode, with wantchange carrying notifyResult. When asked and the
     * context is an activity, that activity is finished first.
     */
    public static void openPasswordScreen(Context context, boolean notifyResult, boolean finishCurrent) {
        Intent intent = new Intent(context, Splash.class);
        intent.putExtra("password", true);
        intent.putExtra("wantchange", notifyResult);
        if (finishCurrent && (context instanceof Activity)) {
            ((Activity) context).finish();
        }
        startActivityIfResolvable(context, intent);
    }

    /**
     * commit writes synchronously, so the values are on disk when this returns. Its boolean result
     * is discarded.
     */
    public static void commitEditor(SharedPreferences.Editor editor) {
        editor.commit();
    }

    /**
     * Sets the same page flags as openWebPage, without the type, offline and noUserTruck keys. A
     * null bundle is ignored.
     */
    public static void setDefaultPageBundle(Bundle bundle) {
        if (bundle != null) {
            bundle.putBoolean("HeaderVisible", true);
            bundle.putBoolean("TitleOnly", true);
            bundle.putBoolean("SideMenuVisible", false);
            bundle.putBoolean("isFullScreenOnly", true);
            bundle.putBoolean("appMenu", false);
            bundle.putBoolean("CatalogItemsNavigation", false);
        }
    }

    /**
     * Marks the fragment to finish on Back unless it is a home screen. A fragment with no
     * arguments gets a new bundle holding only the flag. isFinishOnBack reads this flag.
     */
    public static void setFinishOnBack(Fragment fragment) {
        if (fragment != null) {
            Bundle args = fragment.getArguments();
            if (args != null) {
                if (!args.getBoolean("isHomeScreen", false)) {
                    fragment.getArguments().putBoolean("FinishOnBack", true);
                }
            } else {
                Bundle newArgs = new Bundle();
                newArgs.putBoolean("FinishOnBack", true);
                fragment.setArguments(newArgs);
            }
        }
    }

    /**
     * Copies the whole stream into file, replacing its contents. Errors are only logged and may
     * leave a partial file. Only the sink is closed here, so the input stream stays with the
     * caller, as in downloadImageToFile.
     */
    public static void saveStreamToFile(File file, InputStream inputStream) {
        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.sink(file));
            sink.writeAll(Okio.buffer(Okio.source(inputStream)));
        } catch (Exception e) {
            logError("[File:Save]", e.getMessage());
        } finally {
            Util.closeQuietly(sink);
        }
    }

    /**
     * A null activity drops the runnable. Activity.runOnUiThread runs it at once on the UI thread
     * and posts it from any other thread.
     */
    public static void runOnUiThread(Runnable runnable, Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Every message is logged with a ": " prefix, so message LogOut_OK is logged as ": LogOut_OK".
     */
    public static void logWithLevel(String tag, String message, int level) {
        if (CmapApplication.isDebugMode) {
            // Nothing is logged unless isDebugMode is set. Levels other than verbose, debug,
            // warn and error, info included, log as info.
            switch (level) {
                case Log.VERBOSE:
                    Log.v(tag, ": " + message);
                    break;
                case Log.DEBUG:
                    Log.d(tag, ": " + message);
                    break;
                case Log.WARN:
                    Log.w(tag, ": " + message);
                    break;
                case Log.ERROR:
                    Log.e(tag, ": " + message);
                    break;
                default:
                    Log.i(tag, ": " + message);
                    break;
            }
        }
    }

    /**
     * Deletes each listed path that exists and is a plain file; directories and missing paths are
     * skipped. An exception stops the loop and leaves later paths in place. A null list does
     * nothing.
     */
    public static void deleteFiles(ArrayList<String> paths) {
        if (paths != null) {
            try {
                for (String path : paths) {
                    File file = new File(path);
                    if (file.exists() && !file.isDirectory()) {
                        file.delete();
                        logWithLevel("[Destroyed File Directory]", "" + file.getPath(), Log.ERROR);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Passes truncate on to catalogStore.truncateAll; resetAppData calls it with true.
     */
    public static void setFlagOnCatalog(CatalogStore catalogStore, boolean truncate) {
        catalogStore.truncateAll(truncate);
    }

    /**
     * Adds one entry per user name, ignoring case, holding the configured get-started suffix, then
     * saves the list. Nothing happens when no get-started suffix is configured.
     */
    public static void addGetStartedDocument(AppPrefs prefs, String user) {
        if (!isNullOrEmpty(CmapApplication.appConfig.getGetStartedURLSuffix())) {
            prefs.getGetStartedDocuments();
            // The list is created here because hasGetStartedDocument reads it without a null
            // check.
            if (CmapApplication.getStartedDocuments == null) {
                CmapApplication.getStartedDocuments = new ArrayList<>();
            }
            if (!hasGetStartedDocument(user)) {
                CmapApplication.getStartedDocuments.add(new GetStartedDocument(user, CmapApplication.appConfig.getGetStartedURLSuffix()));
                prefs.storeGetStartedDocuments();
            }
        }
    }

    /**
     * Interrupts the thread, then quits its looper once the messages already due are handled. A
     * null thread is ignored.
     */
    public static void stopHandlerThread(BackgroundLooperThread thread) {
        if (thread != null) {
            thread.interrupt();
            thread.quitSafely();
        }
    }

    /** Messages still queued for this listener's handler are dropped instead of delivered. */
    public static void removeMessages(WeakHandlerFactory.MessageListener listener) {
        WeakHandlerFactory.removeListener(listener);
    }

    /**
     * requiredSpace is in kilobytes. The free size is cut out of getStorageInfo's text between the
     * first ':' and the '/', converted to bytes by its unit and divided by 1024. Any parse failure
     * leaves the answer true, so an unreadable size never blocks a download.
     */
    public static boolean hasEnoughFreeSpace(Context context, float requiredSpace) {
        boolean enough = true;
        try {
            String availableSize = getStorageInfo(context);
            // From " : [Free = (1.50 GB / 32 GB) ]" the cut is "[Free = (1.50 GB". The digits give
            // 1.5, and the G unit gives 1,610,612,736 bytes, which is 1,572,864 K.
            Float availableK = parseSizeToBytes(availableSize.substring(availableSize.indexOf(':') + 1, availableSize.indexOf('/')).trim()) / 1024.0f;
            logError("[Available Space (K)]", availableK + "/" + requiredSpace);
            enough = availableK.floatValue() >= requiredSpace;
        } catch (Exception ignored) {
        }
        return enough;
    }

    /**
     * M is tested before G. Any other unit gives null, which makes the caller's division throw,
     * and the caller's catch then keeps its default.
     */
    private static Float parseSizeToBytes(String sizeText) {
        Float numeric = parseFloatFromString(sizeText);
        if (sizeText.contains("M")) {
            return numeric * 1048576.0f;
        }
        if (sizeText.contains("G")) {
            return numeric * 1.07374182E9f;
        }
        return null;
    }

    /**
     * From API 20, any display not in STATE_OFF counts as on, including a second display. Older
     * releases ask PowerManager.
     */
    public static boolean isScreenOn(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            Display[] displays = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays();
            boolean on = false;
            for (Display display : displays) {
                if (display.getState() != Display.STATE_OFF) {
                    on = true;
                }
            }
            return on;
        }
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    /**
     * Interactive state from PowerManager: isInteractive from API 21, isScreenOn before that. Any
     * error, including a missing method, counts as not interactive, and then saveStateIfNeeded and
     * isAppInForeground do nothing.
     */
    private static boolean isDeviceInteractive(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return powerManager.isInteractive();
            }
            return powerManager.isScreenOn();
        } catch (NoSuchMethodError | Exception e) {
            Log.e("[Foreground Package]", "Error", e);
            return false;
        }
    }

    /**
     * Opens file as a FileProvider content URI under CmapApplication.fileProviderAuthority. From
     * API 16 a ClipData with the same URI is attached as well. A null file or any exception gives
     * false.
     */
    public static boolean openFileWithViewer(Context context, AppPrefs prefs, File file, String mimeType) {
        if (file != null) {
            try {
                // The type goes through an extension and back, so a type MimeTypeMap knows becomes
                // its registered form. An empty result keeps the caller's type.
                String resolvedType = getMimeFromFileName(mimeType);
                if (!isNullOrEmpty(resolvedType)) {
                    mimeType = resolvedType;
                }
                logError("file type", "-->" + mimeType);
                Intent intent = new Intent("android.intent.action.VIEW");
                Uri fileUri = FileProvider.getUriForFile(context, CmapApplication.fileProviderAuthority, file);
                intent.setFlags(3);
                intent.setDataAndType(fileUri, mimeType);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    intent.setClipData(ClipData.newUri(context.getContentResolver(), CmapApplication.fileProviderAuthority, fileUri));
                }
                boolean canOpen;
                // When the query finds a handler, the intent starts directly; otherwise a chooser
                // titled with the localized text is tried.
                if (context.getPackageManager().queryIntentActivities(intent, 131072).size() > 0) {
                    startActivityIfResolvable(context, intent);
                    canOpen = true;
                } else {
                    try {
                        startActivityIfResolvable(context, Intent.createChooser(intent, getLocalizedString(context, prefs, "L_FileChooserTitle_Text")));
                        canOpen = true;
                    } catch (ActivityNotFoundException e) {
                        canOpen = false;
                    }
                }
                // Returns true only when one of the two launch paths ran without throwing. That
                // also sets openedOtherActivity.
                if (canOpen) {
                    CmapApplication.openedOtherActivity = true;
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * False for a missing or empty extras bundle.
     */
    public static boolean hasExtras(Intent intent) {
        return (intent.getExtras() == null || intent.getExtras().isEmpty()) ? false : true;
    }

    /**
     * Decides whether a touch should close the side actions panel. A touch on the visible
     * side-menu button passes through, and nothing is consumed while the content is shown. A touch
     * outside the open actions container shows the content and returns true. Errors count as not
     * handled.
     */
    public static boolean handleOutsideTouch(MotionEvent motionEvent) {
        try {
            if (CmapApplication.sideMenuButton != null && CmapApplication.sideMenuButton.isShown() && isPointInView(CmapApplication.sideMenuButton, (int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                return false;
            }
            if (CmapApplication.actionsContentView != null) {
                if (CmapApplication.actionsContentView.isContentShown()) {
                    return false;
                }
                if (CmapApplication.actionsContentView.isActionsShown() && !isPointInView(CmapApplication.actionsContentView.getActionsContainer(), (int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                    CmapApplication.actionsContentView.showContent();
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Both edges are inclusive, so a 100 px wide view at x 20 accepts x from 20 to 120. x and y
     * must be screen coordinates, such as MotionEvent raw values.
     */
    public static boolean isPointInView(View view, int x, int y) {
        boolean inside = false;
        if (view == null) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int width = view.getWidth();
        int height = view.getHeight();
        if (x < left || x > left + width || y < top || y > top + height) {
            inside = false;
        } else {
            inside = true;
        }
        return inside;
    }

    /**
     * True when any list position from 0 to items.size() - 1 is checked. A null list view or an
     * empty list gives false.
     */
    public static <T> boolean hasCheckedItems(ListView listView, ArrayList<T> items) {
        if (listView != null && !isListEmpty((List) items)) {
            for (int i = 0; i < items.size(); i++) {
                if (listView.isItemChecked(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean startsWithOptionalCase(String value, String prefix, boolean ignoreCase) {
        if (value == null || prefix == null) {
            return value == null && prefix == null;
        } else if (prefix.length() > value.length()) {
            return false;
        } else {
            return value.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
        }
    }

    /**
     * Null equals only null; otherwise this compares with or without case as asked.
     */
    public static boolean textEquals(String value, String other, boolean ignoreCase) {
        if (value == null || other == null) {
            return value == null && other == null;
        }
        return ignoreCase ? value.equalsIgnoreCase(other) : value.equals(other);
    }

    /**
     * Only the value opposite the default is recognized. With default true, "false" or "0" turn it
     * false; with default false, "true" or "1" turn it true. Anything else, empty or null keeps
     * the default, so "yes" never gives true.
     */
    public static boolean parseBooleanString(String value, boolean defaultValue) {
        if (!isNullOrEmpty(value)) {
            if (defaultValue) {
                if (value.toLowerCase().equalsIgnoreCase("false") || value.equals("0")) {
                    defaultValue = false;
                }
            } else if (value.toLowerCase().equalsIgnoreCase("true") || value.equals("1")) {
                defaultValue = true;
            }
        }
        return defaultValue;
    }

    /**
     * A null list counts as empty.
     */
    public static boolean isListEmpty(List list) {
        return list == null || list.size() == 0;
    }

    /**
     * Anonymous sessions never get it. For a user with a stored entry, a changed configured suffix
     * replaces the stored one, is saved, and makes the document due again; otherwise it is due
     * until marked displayed. A user with no entry gets false.
     */
    public static boolean checkGetStartedNeeded(AppPrefs prefs) {
        boolean mobility = SessionManager.isAnonymousSession();
        boolean result = false;
        if (mobility) {
            return false;
        }
        GetStartedDocument doc = findGetStartedDocument(CmapApplication.currentUser.getUserName());
        if (doc != null) {
            if (!doc.docId.equalsIgnoreCase(CmapApplication.appConfig.getGetStartedURLSuffix())) {
                doc.docId = CmapApplication.appConfig.getGetStartedURLSuffix();
                prefs.storeGetStartedDocuments();
                result = true;
            } else {
                result = !doc.displayed;
            }
        }
        logError("[getStarted]", "" + result);
        return result;
    }

    /**
     * Handles an intent: URL from the WebView. It returns true once the URL parses into an intent,
     * whether an app opened, a web fallback loaded, or neither. A parse failure shows the error
     * toast and returns false.
     */
    public static boolean handleIntentUrl(AppPrefs prefs, WebView webView, String url) {
        Context context = webView.getContext();
        try {
            Intent intent = Intent.parseUri(url, 1);
            if (intent != null) {
                // Only let web content reach browsable, implicitly resolved activities
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }
                if (context.getPackageManager().resolveActivity(intent, 65536) != null) {
                    CmapApplication.openedOtherActivity = true;
                    startActivityIfResolvable(context, intent);
                } else {
                    // No matching activity: a page-supplied web (http/https) fallback URL is
                    // loaded in the same WebView.
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    String fallbackScheme = fallbackUrl == null ? null : Uri.parse(fallbackUrl).getScheme();
                    if ("http".equalsIgnoreCase(fallbackScheme) || "https".equalsIgnoreCase(fallbackScheme)) {
                        webView.loadUrl(fallbackUrl);
                    }
                }
                // true is also returned when no app and no web fallback exist; the click then has
                // no visible effect.
                return true;
            }
        } catch (URISyntaxException e) {
            logError("Can't resolve intent://", url);
        }
        showErrorOrNoConn(context, prefs);
        return false;
    }

    /**
     * True when there is other content beside the home item. With withFastBar false, the answer is
     * false unless the config starts at home and a home item exists. With withFastBar true and no
     * home start, it is always true.
     */
    public static boolean needsStartScreen(AppPrefs prefs, CatalogStore catalogStore, boolean withFastBar) {
        prefs.getConfig();
        boolean homeStart = CmapApplication.appConfig.getStartMode().equalsIgnoreCase("home") && catalogStore.loadHomeItem() != null;
        if (!withFastBar && !homeStart) {
            return false;
        }
        boolean launcherEmpty = catalogStore.loadLauncherCatalog() == null || catalogStore.loadLauncherCatalog().getItems().isEmpty();
        boolean fastBarEmpty = catalogStore.loadFastBarCatalog() == null || catalogStore.loadFastBarCatalog().getItems().isEmpty();
        boolean mobilityEmpty = catalogStore.loadMobilityCatalog() == null || catalogStore.loadMobilityCatalog().getItems().isEmpty();
        // Home-only means an empty launcher catalog, plus an empty fast-bar catalog when
        // withFastBar is set, plus an empty mobility catalog when the index is on. Home start, an
        // empty launcher and two fast-bar items with withFastBar set give true.
        boolean homeOnly = withFastBar ? homeStart && launcherEmpty && fastBarEmpty : homeStart && launcherEmpty;
        if (CmapApplication.appConfig.isIndexActivated()) {
            homeOnly = homeOnly && mobilityEmpty;
        }
        return !homeOnly;
    }

    /**
     * A null catalog or one with no items counts as empty.
     */
    public static boolean isCatalogEmpty(CatalogItem catalog) {
        return catalog == null || isListEmpty((List) catalog.getItems());
    }

    /**
     * An item counts as empty when it is null or lacks its URL suffix or its type. Items found by
     * URL suffix are checked with this before use.
     */
    public static boolean isItemEmpty(Item item) {
        boolean isEmpty = true;
        if (item == null) {
            return true;
        }
        return (isNullOrEmpty(item.getURLSuffix()) || isNullOrEmpty(item.getItemType())) ? isEmpty : false;
    }

    /**
     * True only when compareTo returns exactly -1.
     */
    private static boolean isOlderVersion(Version current, Version newer) {
        boolean older = current.compareTo(newer) == -1;
        logWithLevel("[CMAP Update ?]", "" + older, Log.ERROR);
        return older;
    }

    /**
     * Reads the whole file into memory and always closes it. The int round trip rejects lengths
     * that do not fit an array: 3,000,000,000 bytes turns negative as an int, fails the comparison
     * and throws.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        try {
            long longLen = randomAccessFile.length();
            int length = (int) longLen;
            if (length == longLen) {
                byte[] data = new byte[length];
                randomAccessFile.readFully(data);
                return data;
            }
            throw new IOException("File size >= 2 GB");
        } finally {
            randomAccessFile.close();
        }
    }

    /**
     * First entry whose user equals user, ignoring case. A null or empty list, or no match, gives
     * null.
     */
    private static GetStartedDocument findGetStartedDocument(String user) {
        if (CmapApplication.getStartedDocuments == null || CmapApplication.getStartedDocuments.isEmpty()) {
            return null;
        }
        for (GetStartedDocument doc : CmapApplication.getStartedDocuments) {
            if (!isNullOrEmpty(doc.user) && doc.user.equalsIgnoreCase(user)) {
                return doc;
            }
        }
        return null;
    }

    /**
     * Expects a non-null list, which addGetStartedDocument makes sure of before calling.
     */
    private static boolean hasGetStartedDocument(String user) {
        if (CmapApplication.getStartedDocuments.isEmpty()) {
            return false;
        }
        for (GetStartedDocument doc : CmapApplication.getStartedDocuments) {
            if (!isNullOrEmpty(doc.user) && doc.user.equalsIgnoreCase(user)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bytes held by the bitmap: rows times height before API 12, getByteCount before API 19, and
     * getAllocationByteCount from 19, which also counts memory kept for reuse.
     */
    private static int getBitmapByteSize(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT < 12) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
        return Build.VERSION.SDK_INT < 19 ? bitmap.getByteCount() : bitmap.getAllocationByteCount();
    }

    /**
     * Strips every character that is not a digit, minus signs included, then parses. "v1.2-3"
     * gives 123 and "-7" gives 7. No digits, a number too large for int, or an empty or null value
     * all give -1.
     */
    public static int parseIntOrDefault(String value) {
        try {
            if (!isNullOrEmpty(value)) {
                String cleaned = value.replaceAll("[^0-9]", "");
                if (cleaned.matches("-?\\d+")) {
                    return Integer.parseInt(cleaned);
                }
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Main_Entry intent with bundle, when non-null, as extras. setFlags replaces any flags already
     * set.
     */
    public static Intent createClearTopIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, Main_Entry.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.setFlags(67141632);
        return intent;
    }

    /**
     * Start-screen intent for the resolved mode: home uses the home item's bundle from
     * actionHandler, while launcher and index use their fixed bundles. It also clears
     * CmapApplication.lastTitle. It is null only for a mode outside those three.
     */
    public static Intent createStartIntent(Context context, AppPrefs prefs, CatalogStore catalogStore, ItemDispatcher actionHandler) {
        Intent intent = null;
        Bundle bundle;
        String startMode = resolveStartMode(prefs, catalogStore);
        if (startMode.equalsIgnoreCase("home")) {
            bundle = actionHandler.createItemBundle(catalogStore.loadHomeItem(), "");
            intent = createClearTopIntent(context, bundle);
        } else if (startMode.equalsIgnoreCase("launcher")) {
            bundle = createLauncherBundle();
            intent = createClearTopIntent(context, bundle);
        } else if (startMode.equalsIgnoreCase("index")) {
            bundle = createRichListBundle();
            intent = createClearTopIntent(context, bundle);
        }
        if (intent != null) {
            intent.setFlags(67141632);
        }
        CmapApplication.lastTitle = "";
        return intent;
    }

    /**
     * Maps a location-detail view id to its icon file in internal storage, such as
     * R.id.location_email to email.png, and decodes it. Other ids, or a missing file, give null.
     */
    public static Bitmap getResourceIconBitmap(Context context, int viewId) {
        String assetName = "";
        if (viewId == R.id.location_phone) {
            assetName = "phone.png";
        } else if (viewId == R.id.location_mphone) {
            assetName = "mobile.png";
        } else if (viewId == R.id.location_email) {
            assetName = "email.png";
        } else if (viewId == R.id.location_site) {
            assetName = "web.png";
        } else if (viewId == R.id.map) {
            assetName = "maps.png";
        }
        if (!isNullOrEmpty(assetName)) {
            return decodeFileBitmap(context.getFileStreamPath(assetName).getPath());
        }
        return null;
    }

    /**
     * A non-image item with a Base64 icon decodes that icon. Otherwise the local file fileName is
     * used: a thumbnail from the video for video items, and a plain decode for the rest. Missing
     * files and any exception give null.
     */
    private static Bitmap loadItemBitmap(Context context, Item item, String fileName) {
        Bitmap bitmap = null;
        try {
            if (!item.getItemType().startsWith("image") && !isNullOrEmpty(item.getBase64_ItemIcon())) {
                bitmap = decodeBase64Bitmap(item.getBase64_ItemIcon().getBytes(StandardCharsets.UTF_8));
            } else {
                String path = getFilePathIfExists(context, fileName);
                if (!isNullOrEmpty(path)) {
                    if (item.getItemType().startsWith("video")) {
                        bitmap = ThumbnailUtils.createVideoThumbnail(path, 3);
                    } else {
                        bitmap = decodeFileBitmap(path);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return bitmap;
    }

    /**
     * Arguments for the full-screen terms page. Restart is set, isHomeScreen is false, and
     * resumeBundle is nested under "extras". context and prefs serve only the localized title.
     */
    public static Bundle buildTermsBundle(Context context, AppPrefs prefs, Bundle resumeBundle, String url, String originSuffix) {
        Bundle bundle = new Bundle();
        bundle.putString("type", "text/html");
        bundle.putBoolean("Restart", true);
        bundle.putString("title", getLocalizedString(context, prefs, "L_DisplayTermsAndConditionsTitle_Text"));
        bundle.putString("Item_URL", url);
        bundle.putString("originItemUrlSuffix", originSuffix);
        bundle.putBoolean("HeaderVisible", true);
        bundle.putBoolean("isHomeScreen", false);
        bundle.putBoolean("offline", false);
        bundle.putBoolean("TitleOnly", true);
        bundle.putBoolean("SideMenuVisible", false);
        bundle.putBoolean("isFullScreenOnly", true);
        bundle.putBoolean("CatalogItemsNavigation", false);
        bundle.putBundle("extras", resumeBundle);
        return bundle;
    }

    /**
     * mkdir creates a single level, so every parent of folderName must already exist, or the
     * RuntimeException is thrown.
     */
    public static String getOrCreateFolder(Context context, String folderName) {
        File file = new File(context.getFilesDir(), folderName);
        if (!file.exists() && !file.mkdir()) {
            throw new RuntimeException("Folder cannot be created.");
        }
        return file.getPath();
    }

    /**
     * Returns the input unchanged when decoding fails, for example with an unknown encoding or a
     * bad escape such as "%zz".
     */
    public static String safeUrlDecode(String value, String encoding) {
        try {
            return URLDecoder.decode(value, encoding);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * File name built from the item's resolved URL through buildItemFileName.
     */
    public static String buildItemFileNameFor(Item item) {
        return buildItemFileName(item, ItemDispatcher.resolveUrl(item));
    }

    /**
     * Cache file name for an item's picture. Image items use the full document URL plus their
     * version. Items with a large icon and no Base64 icon use the icon's URL. All others use the
     * URL suffix plus suffix, so suffix "doc12" with "_home" gives "doc12_home" after sanitizing.
     */
    public static String buildRemoteFileName(Item item, String suffix) {
        String version = "";
        String source;
        if (item.getItemType().startsWith("image")) {
            source = CmapApplication.baseUrl + ItemDispatcher.documentPath + item.getURLSuffix();
            version = item.getItemVersion();
        } else if (!isNullOrEmpty(item.getItemLargeIcon())) {
            if (isNullOrEmpty(item.getBase64_ItemIcon())) {
                source = CmapApplication.baseUrl + item.getItemLargeIcon();
            } else {
                source = item.getURLSuffix() + suffix;
            }
        } else {
            source = item.getURLSuffix() + suffix;
        }
        String fileName = sanitizeFileName(source) + (version.equals("") ? "" : "_" + version);
        logDebug("[File Save Name]", fileName);
        return fileName;
    }

    /**
     * Name of the app's drawable for the fast-bar ("fsb") icon of a built-in shortcut ("HOME",
     * "Launcher", "INDEX"): fsb_home, fsb_launcher, fsb_index.
     */
    public static String getResourceName(String key) {
        return "fsb_" + key.toLowerCase(Locale.ROOT);
    }

    /** The app's drawable of that name as a bitmap, or null when there is none. */
    public static Bitmap getIconBitmap(Context context, String name) {
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return resId == 0 ? null : decodeBitmapResource(context, resId);
    }

    /**
     * Names of the categories whose row is checked, found by each category's index in the list.
     * Errors are logged and give null.
     */
    public static ArrayList<String> getSelectedCategoryNames(ListView listView, ArrayList<Categorie> categories) {
        try {
            ArrayList<String> names = new ArrayList<>();
            for (Categorie categorie : categories) {
                if (listView.isItemChecked(categories.indexOf(categorie))) {
                    names.add(categorie.getcName());
                }
            }
            return names;
        } catch (Exception e) {
            logError("[SelectedListItems]", "Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Empties the shared cache if it was ever created.
     */
    public static void clearBitmapCache() {
        if (CmapApplication.bitmapCache != null) {
            CmapApplication.bitmapCache.evictAll();
            logWithLevel("[Truncate]", "All Bitmaps", Log.ERROR);
        }
    }

    /**
     * Clears what the web pages left behind before a forced password change: the WebView's stored
     * form data and passwords, the bitmap cache, and the web-cache flag so offline pages are built
     * again. The session cookies stay, the password change needs them.
     */
    public static void clearCache(Context context, AppPrefs prefs) {
        clearWebViewDatabase(context);
        clearBitmapCache();
        prefs.storeWebCache(false);
    }

    /**
     * Loads splash.png from internal storage once into CmapApplication.splashDrawable and reuses
     * it. Without that file, the built-in splash resource is decoded on every call. The drawable
     * goes on the window, or on the R.id.splash view when there is no window. Errors are ignored.
     */
    public static void applySplashBackground(final Activity activity) {
        runOnMainThread(activity, new Runnable() {
            @Override
            public void run() {
                try {
                    if (CmapApplication.splashDrawable == null) {
                        File file = new File(activity.getFilesDir().getPath(), "splash.png");
                        if (file.exists()) {
                            CmapApplication.splashDrawable = new BitmapDrawable(activity.getResources(), file.getPath());
                        }
                    }
                    Drawable background;
                    if (CmapApplication.splashDrawable != null) {
                        background = CmapApplication.splashDrawable;
                    } else {
                        background = new BitmapDrawable(activity.getResources(),
                                BitmapFactory.decodeResource(activity.getResources(), CmapApplication.splashResId));
                    }
                    if (background != null) {
                        Window window = activity.getWindow();
                        if (window != null) {
                            window.setBackgroundDrawable(background);
                        } else {
                            View view = activity.findViewById(R.id.splash);
                            if (view != null) {
                                BackgroundHelper.setBackgroundCompat(view, background);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Clears the from-background flag, finishes the activity and starts StartManager with fixed
     * flags.
     */
    public static void restartApp(Activity activity, AppPrefs prefs) {
        Intent intent = new Intent(activity, StartManager.class);
        intent.setFlags(67207168);
        prefs.storeFromBackground(false);
        activity.finish();
        startActivityIfResolvable(activity, intent);
    }

    /**
     * Relaunches the app from StartManager when a screen finds no stored server or configuration
     * (isConfigured false, e.g. after the process was restarted). A null activity is ignored.
     */
    public static void relaunch(Activity activity) {
        if (activity != null) {
            restartApp(activity, AppPrefs.create(activity));
        }
    }

    /**
     * Handled like the other startup failures below: relaunch from StartManager.
     */
    public static void handleInvalidSession(Activity activity) {
        relaunch(activity);
    }

    /**
     * Same as relaunch.
     */
    public static void handleInvalidSettings(Activity activity) {
        relaunch(activity);
    }

    /**
     * Same as relaunch.
     */
    public static void redirectToSetup(Activity activity) {
        relaunch(activity);
    }

    /**
     * Same as relaunch.
     */
    public static void redirectToStart(Activity activity) {
        relaunch(activity);
    }

    /**
     * Same as relaunch; no message is shown here.
     */
    public static void showAccessDenied(Activity activity) {
        relaunch(activity);
    }

    /**
     * Same as relaunch; no message is shown here.
     */
    public static void showLoadError(Activity activity) {
        relaunch(activity);
    }

    /**
     * Same as relaunch; no message is shown here.
     */
    public static void showStartupError(Activity activity) {
        relaunch(activity);
    }

    /**
     * Same as relaunch; no message is shown here.
     */
    public static void showUnsupported(Activity activity) {
        relaunch(activity);
    }

    /**
     * Back on the task's root screen. In a public-auth app with logoutPublic set, it logs out when
     * online and shows the error toast when offline; otherwise it asks before exiting. Below the
     * root it just finishes the activity.
     */
    public static void handleBackOnRoot(Activity activity, AppPrefs prefs, boolean logoutPublic) {
        if (activity.isTaskRoot()) {
            if (logoutPublic && CmapApplication.appConfig.getAuthenticationMode().equals("public")) {
                if (HttpRequestManager.isNetworkAvailable(activity)) {
                    logOut(activity, true);
                } else {
                    showErrorToast(activity, prefs);
                }
            } else {
                showExitDialog(activity, prefs);
            }
        } else {
            activity.finish();
        }
    }

    /**
     * Shows the rich-list index in place as an ItemListFragment when the context hosts fragments;
     * otherwise Main_Entry is started with clear-top flags.
     */
    public static void openIndex(Context context) {
        Bundle bundle = createRichListBundle();
        if (context instanceof FragmentCallbacks) {
            ItemListFragment fragment = new ItemListFragment();
            if (bundle != null) {
                fragment.setArguments(bundle);
            }
            ((FragmentCallbacks) context).onFragmentShown(fragment);
        } else {
            startActivityIfResolvable(context, createClearTopIntent(context, bundle));
        }
    }

    /**
     * Only the fragment's arguments reach the new Main_Entry, with SideMenuVisible forced to true.
     * A fragment without arguments opens Main_Entry with no extras.
     */
    private static void openMainEntryWithFragment(Context context, Fragment fragment) {
        Intent intent = new Intent(context, Main_Entry.class);
        if (fragment.getArguments() != null) {
            fragment.getArguments().putBoolean("SideMenuVisible", true);
            intent.putExtras(fragment.getArguments());
        }
        startActivityIfResolvable(context, intent);
    }

    /**
     * With a notificationCount of zero or less, only a toast appears, in English when the text is
     * not translated. Otherwise the notifications page opens in place or in Main_Entry.
     */
    public static void openNotifications(Context context, AppPrefs prefs) {
        if (hasNoNotifications()) {
            String msg = getLocalizedString(context, prefs, "L_No_Notifications_Text");
            showMessageToast(context, isNullOrEmpty(msg) ? "No Notifications Messages For The Moment !" : msg);
            return;
        }
        Bundle noteBundle = createNotificationsBundle(context, prefs);
        if (context instanceof FragmentCallbacks) {
            HtmlFragment fragment = new HtmlFragment();
            if (noteBundle != null) {
                fragment.setArguments(noteBundle);
            }
            ((FragmentCallbacks) context).onFragmentShown(fragment);
            return;
        }
        Intent intent = createMainEntryIntent(context, noteBundle);
        startActivityIfResolvable(context, intent);
    }

    /**
     * Opens the nearby-locations list only when a network is available; offline the user gets the
     * no-connection toast.
     */
    public static void openNearbyLocations(Context context, AppPrefs prefs, Fragment currentFragment) {
        if (HttpRequestManager.isNetworkAvailable(context)) {
            LocationUtils.openListFragment(context, currentFragment);
        } else {
            showMessageToast(context, getLocalizedString(context, prefs, "L_No_Conn_Text"));
        }
    }

    /**
     * Goes through openUrlIntent with a tel: URI and no type, so a dialer opens with the number
     * and the call is not placed. An empty number or null context does nothing.
     */
    public static void callPhoneNumber(Context context, AppPrefs prefs, String phoneNumber) {
        if (context != null && !isNullOrEmpty(phoneNumber)) {
            openUrlIntent(context, prefs, "tel:" + phoneNumber, null);
        }
    }

    /**
     * The current activity is finished only when a start intent exists, and then that intent is
     * started.
     */
    public static void openStartPage(Context context, AppPrefs prefs, CatalogStore catalogStore) {
        ItemDispatcher actionHandler = new ItemDispatcher(context, prefs, catalogStore);
        Intent startIntent = createStartIntent(context, prefs, catalogStore, actionHandler);
        if (startIntent != null) {
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
            startActivityIfResolvable(context, startIntent);
        }
    }

    /**
     * Opens updateprofile.asp on the base URL through openWebPage.
     */
    public static void openUpdateProfilePage(Context context, AppPrefs prefs, boolean finishCurrent) {
        Bundle bundle = new Bundle();
        bundle.putString("title", getLocalizedString(context, prefs, "L_UpdateProfileWebTitle_Text"));
        bundle.putString("Item_URL", CmapApplication.baseUrl + "updateprofile.asp");
        openWebPage(context, bundle, finishCurrent, false);
    }

    /**
     * Like openLoginPage, but the redirect query goes on the base URL itself instead of on
     * login.asp.
     */
    public static void openLoginPageUrl(Context context, AppPrefs prefs, boolean finishCurrent, boolean clearTop) {
        Bundle bundle = new Bundle();
        bundle.putString("title", getLocalizedString(context, prefs, "L_Loggin_Text"));
        bundle.putString("Item_URL", CmapApplication.baseUrl + "?PageRedirect=MobilityAuthenticationExternal.asp");
        bundle.putBoolean("loginPage", true);
        openWebPage(context, bundle, finishCurrent, clearTop);
    }

    /**
     * Deletes files depth first and keeps the emptied directories themselves. list returns null
     * for a path that is not a directory, and the catch turns that into a log entry. The name
     * filter applies at every level and tests for a substring, so "old_databases_copy" is kept
     * too.
     */
    public static void deleteFilesRecursively(File directory) {
        try {
            // Database files are kept
            for (String name : directory.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String fileName) {
                    return !fileName.toLowerCase().contains("databases");
                }
            })) {
                File child = new File(directory, name);
                if (child.exists()) {
                    if (child.isDirectory()) {
                        deleteFilesRecursively(child);
                    } else {
                        logError("[File Destroyed]", child.getName() + " ->delete? " + child.delete());
                    }
                }
            }
        } catch (Exception e) {
            logError("[DeleteFiles]", "Error" + e.getMessage());
        }
    }

    /**
     * The list is saved after marking, so checkGetStartedNeeded returns false for this user until
     * the configured suffix changes.
     */
    public static void markGetStartedDisplayed(AppPrefs prefs) {
        if (CmapApplication.getStartedDocuments != null && !CmapApplication.getStartedDocuments.isEmpty()) {
            // The current user's entry is marked displayed; other users' entries keep their
            // flags.
            for (GetStartedDocument doc : CmapApplication.getStartedDocuments) {
                if (!isNullOrEmpty(doc.user)
                        && doc.user.equalsIgnoreCase(CmapApplication.currentUser.getUserName())) {
                    doc.displayed = true;
                }
            }
            prefs.storeGetStartedDocuments();
        }
    }

    /**
     * Saves catalogs, then settings, then credentials. The first failure is logged and skips the
     * rest.
     */
    public static void saveAppData(AppPrefs prefs, CatalogStore catalogStore) {
        try {
            catalogStore.saveCatalogs();
            prefs.storeSettings();
            prefs.storeCredentials();
            logWithLevel("[App Data]", "All Stored", Log.VERBOSE);
        } catch (Exception e) {
            Log.e("[Store App Data]", "Error", e);
        }
    }

    /**
     * Reads the flag set by setFinishOnBack; a missing fragment or missing arguments give false.
     */
    public static boolean isFinishOnBack(Fragment fragment) {
        if (fragment != null) {
            Bundle args = fragment.getArguments();
            if (args != null) {
                return args.getBoolean("FinishOnBack", false);
            }
        }
        return false;
    }

    /**
     * True once the host fragment's view exists. While the host is still creating its view (its
     * hosted activity just started), it is not ready.
     */
    public static boolean isHostReady(EmbeddedActivityFragment hostFragment) {
        return hostFragment != null && hostFragment.getView() != null;
    }

    /**
     * The regex removes '*' plus the character after it, so "*.example.org" becomes "example.org".
     * The host, taken from url when host is empty, must equal that text or end with '.' plus it.
     */
    public static boolean matchesDomain(String pattern, String url, String host) {
        try {
            String domain = pattern.replaceAll("\\*.", "");
            // Without a host, it is taken from url. getHost returns the url itself when it cannot
            // be parsed, which then fails the comparison below.
            String target = TextUtils.isEmpty(host) ? getHost(url) : host;
            // The dot in the suffix test stops look-alike names: "badexample.org" does not end
            // with ".example.org".
            return target.equals(domain) || target.endsWith("." + domain);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An empty value or part gives false, unlike String.contains, where an empty part always
     * matches. ("Report.PDF", "pdf", true) gives true.
     */
    public static boolean containsOptionalCase(String value, String part, boolean ignoreCase) {
        return value != null && part != null && value.length() != 0 && part.length() != 0 && part.length() <= value.length()
                && (ignoreCase ? value.toLowerCase().contains(part.toLowerCase()) : value.contains(part));
    }

    /**
     * Decodes Base64 text bytes; invalid input throws IllegalArgumentException.
     */
    public static byte[] decodeBase64(byte[] data) {
        return Base64.decode(data, 0);
    }

    /**
     * Rounds to the nearest pixel: 9 dp at density 1.5 gives 13.5 + 0.5, which is 14, where
     * dipToPx gives 13.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Start intent built with a new ItemDispatcher for the same prefs and catalogs.
     */
    public static Intent getStartIntent(Context context, AppPrefs prefs, CatalogStore catalogStore) {
        return createStartIntent(context, prefs, catalogStore, new ItemDispatcher(context, prefs, catalogStore));
    }

    /**
     * Decodes a file from internal storage. An empty name, a missing file, a decode error or
     * running out of memory gives null.
     */
    public static Bitmap loadFileBitmap(Context context, String name) {
        try {
            if (!isNullOrEmpty(name)) {
                File file = new File(context.getFilesDir().getPath(), name);
                if (file.exists()) {
                    logDebug("icon", "" + file.getPath());
                    return BitmapFactory.decodeFile(file.getPath());
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.e("[Bitmap]", "Error", e);
        }
        return null;
    }

    /**
     * Arguments for the notifications page on MobilityNotificationPush.asp, marked offline and
     * Push, full screen with only the title in the header.
     */
    public static Bundle createNotificationsBundle(Context context, AppPrefs prefs) {
        Bundle bundle = new Bundle();
        bundle.putString("type", "text/html");
        bundle.putBoolean("Restart", true);
        bundle.putString("title", getLocalizedString(context, prefs, "L_NotificationsTitle_Text"));
        bundle.putString("Item_URL", CmapApplication.baseUrl + "MobilityNotificationPush.asp");
        bundle.putBoolean("offline", true);
        bundle.putBoolean("Push", true);
        bundle.putBoolean("HeaderVisible", true);
        bundle.putBoolean("isHomeScreen", false);
        bundle.putBoolean("TitleOnly", true);
        bundle.putBoolean("SideMenuVisible", false);
        bundle.putBoolean("isFullScreenOnly", true);
        bundle.putBoolean("CatalogItemsNavigation", false);
        return bundle;
    }

    /**
     * Every caller shares the returned object, so changing its fields changes it for all of them.
     */
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        if (cachedMetrics == null) {
            cachedMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(cachedMetrics);
        }
        return cachedMetrics;
    }

    /**
     * Free and total space of the partition holding the internal files directory, formatted by
     * Formatter for the current locale. hasEnoughFreeSpace parses the free part back out, so this
     * text and that parser must change together.
     */
    public static String getStorageInfo(Context context) {
        StatFs fs = new StatFs(context.getFilesDir().getPath());
        long blockSize;
        long blockCount;
        long availableBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = fs.getBlockSizeLong();
            blockCount = fs.getBlockCountLong();
            availableBlocks = fs.getAvailableBlocksLong();
        } else {
            blockSize = fs.getBlockSize();
            blockCount = fs.getBlockCount();
            availableBlocks = fs.getAvailableBlocks();
        }
        return " : [Free = (" + Formatter.formatFileSize(context, availableBlocks * blockSize) + " / "
                + Formatter.formatFileSize(context, blockCount * blockSize) + ") ]";
    }

    public static String buildDownloadFileName(String url, String mimeType) {
        if (isNullOrEmpty(url)) {
            return "";
        }
        String name;
        if (url.contains("/")) {
            if (url.endsWith("/")) {
                url = url.substring(0, url.lastIndexOf('/'));
            }
            name = url.substring(url.lastIndexOf('/'));
        } else {
            name = extractDocumentName(url);
        }
        String extension = "";
        if (!isNullOrEmpty(mimeType)) {
            extension = getExtensionForMimeType(mimeType);
            if (!isNullOrEmpty(extension) && name.contains(extension)) {
                name = name.substring(0, name.lastIndexOf(extension));
            }
            logError("[file extension]", mimeType + " :--> " + extension);
        }
        return sanitizeFileName(name)
                + (CmapApplication.currentLanguage != null ? "_" + CmapApplication.currentLanguage.getID().toLowerCase() : "")
                + extension;
    }

    /**
     * Kills the current process. System.exit runs only if the kill has not taken effect yet.
     */
    public static void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Finishes the current activity and starts UserAccount_Activity with fixed flags and bundle,
     * when non-null, as extras. Errors are logged.
     */
    private static void openUserAccount(Context context, Bundle bundle) {
        try {
            Intent intent = new Intent(context, UserAccount_Activity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            intent.setFlags(67141632);
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
            startActivityIfResolvable(context, intent);
        } catch (Exception e) {
            Log.e("[Refresh Data]", "Error", e);
        }
    }

    /**
     * Offline, the no-connection text replaces the text for key.
     */
    public static void showMessageOrNoConn(Context context, AppPrefs prefs, String key) {
        if (context != null) {
            showMessageToast(context, getLocalizedString(context, prefs, !HttpRequestManager.isNetworkAvailable(context) ? "L_No_Conn_Text" : key));
        }
    }

    /**
     * The document is marked displayed before it opens, so it is recorded even if opening fails.
     * Any exception is swallowed.
     */
    public static void openGetStartedItem(Context context, AppPrefs prefs, CatalogStore catalogStore, ItemDispatcher actionHandler) {
        try {
            prefs.getConfig();
            if (!isNullOrEmpty(CmapApplication.appConfig.getGetStartedURLSuffix())) {
                Item startItem = catalogStore.findItemByUrlSuffix(CmapApplication.appConfig.getGetStartedURLSuffix());
                if (!isItemEmpty(startItem) && catalogStore.isVisible(startItem)) {
                    markGetStartedDisplayed(prefs);
                    actionHandler.openSilently(startItem, "");
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true whenever a restart was due, even offline, where only the error toast appears.
     * checkRestartRequired has already cleared the flag in both cases.
     */
    public static boolean restartIfRequired(Activity activity, AppPrefs prefs) {
        if (checkRestartRequired(prefs)) {
            if (HttpRequestManager.isNetworkAvailable(activity)) {
                Intent intent = new Intent(activity, StartManager.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("finish", true);
                intent.putExtras(bundle);
                startActivityIfResolvable(activity, intent);
            } else {
                showErrorOrNoConn(activity, prefs);
            }
            return true;
        }
        return false;
    }

    /**
     * Accepts exactly the single digits 1 to 6; a null value throws.
     */
    public static boolean isLevelCode(String value) {
        return value.equalsIgnoreCase("1") || value.equalsIgnoreCase("2") || value.equalsIgnoreCase("3") || value.equalsIgnoreCase("4")
                || value.equalsIgnoreCase("5") || value.equalsIgnoreCase("6");
    }

    /**
     * Reads the from-background flag and clears it when it was set, so a second call in a row
     * returns false.
     */
    public static boolean checkRestartRequired(AppPrefs prefs) {
        boolean required = prefs.isFromBackground();
        if (required) {
            prefs.storeFromBackground(false);
        }
        return required;
    }

    /**
     * Density from the cached metrics of the first activity seen.
     */
    public static float getDensity(Activity activity) {
        return getDisplayMetrics(activity).density;
    }

    /**
     * getDimension already returns pixels, and adding 0.5 before the cast rounds, so 13.6 becomes
     * 14.
     */
    public static int dimenToPx(Context context, int dimenId) {
        Resources resources = context.getResources();
        return (int) (resources.getDimension(dimenId) + 0.5F);
    }

    /**
     * Prefers a downloaded default_icon.png and otherwise decodes the built-in icon for itemType.
     */
    public static Bitmap getDefaultIcon(Context context, String itemType) {
        Bitmap bitmap = null;
        try {
            bitmap = decodeFileBitmap(context.getFileStreamPath("default_icon.png").getPath());
        } catch (OutOfMemoryError | Exception ignored) {
        }
        return bitmap == null ? BitmapFactory.decodeResource(context.getResources(), getResourceIdForType(itemType)) : bitmap;
    }

    /**
     * Arguments for the query results list: type list, URL suffix URL_Query, fromQuery set, with
     * the side menu shown and no connection needed.
     */
    public static Bundle createQueryResultsBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("title", "Query Results");
        bundle.putString("type", "list");
        bundle.putString("analytic_tag", "QueryResults");
        bundle.putString("URL_Suffix", "URL_Query");
        bundle.putBoolean("fromQuery", true);
        bundle.putBoolean("isHomeScreen", false);
        bundle.putBoolean("needConnection", false);
        bundle.putBoolean("SideMenuVisible", true);
        return bundle;
    }

    /**
     * An empty message is replaced by the error or no-connection text before it is wrapped.
     */
    public static String buildMessageHtml(Context context, AppPrefs prefs, String message) {
        return wrapMessageHtml(context, TextUtils.isEmpty(message) ? getErrorMessage(context, prefs) : message);
    }

    /**
     * Fixed English text, not localized.
     */
    public static void showPushRequirementsToast(Context context) {
        Toast.makeText(context,
                "Inorder to Receive Push Messages:\n1. Market application has to be installed on the device\n2. You must be signed in with your google account.",
                1).show();
    }

    /**
     * Like openNotifications, but without the check for an empty notification count.
     */
    public static void showNotificationsPage(Context context, AppPrefs prefs) {
        if (context instanceof FragmentCallbacks) {
            Fragment fragment = new HtmlFragment();
            fragment.setArguments(createNotificationsBundle(context, prefs));
            ((FragmentCallbacks) context).onFragmentShown(fragment);
        } else {
            startActivityIfResolvable(context, createMainEntryIntent(context, createNotificationsBundle(context, prefs)));
        }
    }

    /**
     * Clears the HTTP sessions at once, then clears prefs and truncates catalogs on a new
     * background thread. The method returns before that work ends. Errors while starting are
     * logged.
     */
    public static void resetAppData(Context context, final AppPrefs prefs, final CatalogStore catalogStore) {
        try {
            HttpRequestManager.clearAllSessions(context);
            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    prefs.clearAll();
                    AppUtils.setFlagOnCatalog(catalogStore, true);
                }
            });
        } catch (Exception e) {
            Log.e("[Init ]", "Error", e);
        }
    }

    /**
     * Reopens the item that was waiting for authentication. With lookUpPendingAuthItem, the item
     * is looked up again by URL suffix in the current catalog, so it opens only if it exists and
     * is visible there; skipNextItemAuth is set before the click. Otherwise the auth-error page
     * names the current user and offers another account. With no pending item, the error toast
     * appears.
     */
    public static void openPendingItem(Context context, AppPrefs prefs, CatalogStore catalogStore, ItemDispatcher dispatcher) {
        if (CmapApplication.pendingAuthItem != null) {
            Item item;
            if (CmapApplication.lookUpPendingAuthItem) {
                item = catalogStore.findItemByUrlSuffix(CmapApplication.pendingAuthItem.getURLSuffix());
            } else {
                item = CmapApplication.pendingAuthItem;
            }
            if (item != null && catalogStore.isVisible(item)) {
                CmapApplication.skipNextItemAuth = true;
                dispatcher.handleItemClick(null, item, CmapApplication.pendingAuthItemTitle);
            } else {
                String message = context.getString(R.string.__errOpenDocument)
                        + CmapApplication.currentUser.getUserFullName();
                String buttonText = context.getString(R.string.__errOpenDocumentForDifferentAccount);
                openItemFragment(context, prefs, CmapApplication.pendingAuthItem, CmapApplication.pendingAuthItemTitle, message, true, buttonText);
            }
        } else {
            showErrorOrNoConn(context, prefs);
        }
    }

    /**
     * True only for "false" in any case; null, empty or any other text gives false.
     */
    public static boolean isFalse(String value) {
        return !isNullOrEmpty(value) && value.equalsIgnoreCase("False");
    }

    /**
     * Two nulls or two empty strings are equal; null and "" are not.
     */
    public static boolean equalsIgnoreCaseOrEmpty(String first, String second) {
        if (first == null && second == null || first != null && second != null && first.length() == 0 && second.length() == 0) {
            return true;
        }
        return first != null && first.equalsIgnoreCase(second);
    }

    /**
     * The second baseUrl check runs after prefs.getBaseUrl(), so whatever that call leaves in
     * CmapApplication.baseUrl decides the result. A null prefs gives false.
     */
    public static boolean isConfigured(AppPrefs prefs) {
        if (prefs == null) {
            return false;
        }
        if (isNullOrEmpty(CmapApplication.baseUrl)) {
            prefs.getBaseUrl();
        }
        if (isNullOrEmpty(CmapApplication.baseUrl)) {
            return false;
        }
        return prefs.getConfig() != null;
    }

    /**
     * Height in pixels from the cached metrics.
     */
    public static int getScreenHeight(Activity activity) {
        return getDisplayMetrics(activity).heightPixels;
    }

    /**
     * Decodes the current user's Base64 side-menu icon; an empty icon or any error gives null.
     */
    public static Bitmap getUserSideMenuIcon(Context context) {
        try {
            if (!isNullOrEmpty(CmapApplication.currentUser.getBase64_UserSideMenuIcon())) {
                return decodeBase64Bitmap(CmapApplication.currentUser.getBase64_UserSideMenuIcon()
                        .getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Null when the cache was never created or has no entry for key.
     */
    public static Bitmap getCachedBitmap(String key) {
        if (CmapApplication.bitmapCache != null && CmapApplication.bitmapCache.get(key) != null) {
            return CmapApplication.bitmapCache.get(key);
        }
        return null;
    }

    /**
     * Appends userLanguage with the language's CCO id when one is known, so id 2 gives
     * "LostPassword.asp?userLanguage=2".
     */
    private static String buildLostPasswordUrl(AppPrefs prefs) {
        String url = CmapApplication.baseUrl + "LostPassword.asp";
        prefs.getLanguage();
        if (CmapApplication.currentLanguage != null && !isNullOrEmpty(CmapApplication.currentLanguage.getCCO_ID())) {
            return url + "?userLanguage=" + CmapApplication.currentLanguage.getCCO_ID();
        }
        return url;
    }

    /**
     * Entry that closes the side actions panel and opens the launcher dashboard on click.
     */
    public static Item createLauncherItem(final Context context, AppPrefs prefs) {
        Item item = new Item(getLocalizedString(context, prefs, "L_Launcher_Text"));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TitleBarStyler.closeActionsContent();
                AppUtils.openHome(context);
            }
        });
        return item;
    }

    /**
     * Pauses the shared language selector only when it exists and is active.
     */
    public static void pauseLanguageSelector() {
        if (LanguageSelector.instance != null && LanguageSelector.instance.isActive()) {
            LanguageSelector.instance.pause();
        }
    }

    /**
     * Shows message through showToast with a fixed duration and offset.
     */
    public static void showMessageToast(Context context, String message) {
        showToast(context, message, 0, 16);
    }

    /**
     * Nothing shows for a non-activity context or a finishing activity. The message differs for
     * anonymous and signed-in sessions. Confirm starts the reset, then restarts the app from
     * StartManager.
     */
    public static void showResetDialog(final Context context, final AppPrefs prefs, final CatalogStore catalogStore) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PromptDialog dialog = new PromptDialog(context, prefs,
                                AppUtils.getLocalizedString(context, prefs, "L_ResetDialogTitle_Text"),
                                AppUtils.getLocalizedString(context, prefs, SessionManager.isAnonymousSession() ? "L_ResetDialogPublic_Msg_Text" : "L_ResetDialogPrivate_Msg_Text"),
                                AppUtils.getLocalizedString(context, prefs, "L_No_Text"), "", AppUtils.getLocalizedString(context, prefs, "L_Yes_Text")) {
                            @Override
                            public void confirm() {
                                super.confirm();
                                AppUtils.resetAppData(context, prefs, catalogStore);
                                AppUtils.restartApp((Activity) context, prefs);
                            }
                        };
                        dialog.show();
                    }
                }, activity);
            }
        }
    }

    /**
     * Ignores case and matches name only as a whole parameter key: "id" matches "a?id=1" and
     * "a?x=1&id=2", but not "a?pid=1".
     */
    public static boolean hasQueryParameter(String url, String name) {
        return containsOptionalCase(url, "?" + name + "=", true) || containsOptionalCase(url, "&" + name + "=", true);
    }

    public static int getScreenWidth(Activity activity) {
        return getDisplayMetrics(activity).widthPixels;
    }

    /**
     * Prefers a downloaded logo.png. Otherwise it picks the built-in logo for a light header
     * background or the default logo, by the configured header color.
     */
    public static Bitmap getLogoBitmap(Context context) {
        Bitmap bitmap = decodeFileBitmap(context.getFileStreamPath("logo.png").getPath());
        return bitmap == null
                ? BitmapFactory.decodeResource(context.getResources(),
                TitleBarStyler.isLightColor(CmapApplication.appConfig.getHeaderBackgroundColor())
                        ? CmapApplication.lightHeaderLogoResId : CmapApplication.logoResId) : bitmap;
    }

    /**
     * Reads the file into memory and decodes it. A missing file, an I/O error or running out of
     * memory gives null.
     */
    public static Bitmap decodeFileBitmap(String path) {
        Bitmap bitmap = null;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(path);
            BufferedInputStream bufferedStream = new BufferedInputStream(stream);
            byte[] data = new byte[bufferedStream.available()];
            bufferedStream.read(data);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            stream.close();
            bufferedStream.close();
        } catch (Exception | OutOfMemoryError ignored) {
        } finally {
            Util.closeQuietly(stream);
        }
        return bitmap;
    }

    /**
     * Entry that closes the side actions panel and opens the index on click.
     */
    public static Item createIndexItem(final Context context, AppPrefs prefs) {
        Item item = new Item(getLocalizedString(context, prefs, "L_Index_Text"));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TitleBarStyler.closeActionsContent();
                AppUtils.openIndex(context);
            }
        });
        return item;
    }

    /**
     * Resumes the shared language selector only when it exists and is active.
     */
    public static void resumeLanguageSelector() {
        if (LanguageSelector.instance != null && LanguageSelector.instance.isActive()) {
            LanguageSelector.instance.resume();
        }
    }

    /**
     * Adds query to the app's recent-search suggestions with no second display line.
     */
    public static void saveRecentQuery(Context context, String query) {
        new SearchRecentSuggestions(context, CmapApplication.searchSuggestionAuthority, 1).saveRecentQuery(query, null);
    }

    /**
     * Logged only in debug mode, like every log helper here.
     */
    public static void logDebug(String tag, String message) {
        logWithLevel(tag, message, Log.DEBUG);
    }

    /**
     * The shorter screen side in pixels, whatever the orientation at the first metrics call.
     */
    public static int getScreenMinSide(Activity activity) {
        return Math.min(getScreenWidth(activity), getScreenHeight(activity));
    }

    /**
     * Decodes lst_ic.png from internal storage; null when it is missing.
     */
    public static Bitmap getListIcon(Context context) {
        return decodeFileBitmap(context.getFileStreamPath("lst_ic.png").getPath());
    }

    /**
     * Returns a stream over text's own UTF-8 bytes; no file is opened.
     */
    public static InputStream openAssetStream(String text) throws UnsupportedEncodingException {
        return getStringStream(text, "UTF-8");
    }

    /**
     * Embeds message in a small page with fixed viewport scaling and centered, italic, bold grey
     * text. Line breaks become <br/>.
     */
    public static String wrapMessageHtml(Context context, String message) {
        return "<html><head><meta name='viewport' content='width=device-width, initial-scale=1.4, user-scalable=no'><meta http-equiv='content-type' content='text/html; charset=utf-8' /></head><body><br/><font class='center' text-align='center' color='#a8a5a1'><i><b>"
                + newlinesToHtml(message) + "</b></i></font></body></html>";
    }

    /**
     * Error text when online, no-connection text when offline.
     */
    public static void showErrorToast(Context context, AppPrefs prefs) {
        showMessageToast(context, getErrorMessage(context, prefs));
    }

    public static void logInfo(String tag, String message) {
        logWithLevel(tag, message, Log.INFO);
    }

    public static void logWarning(String tag, String message) {
        logWithLevel(tag, message, Log.WARN);
    }

    /**
     * True only when it closed the open actions panel.
     */
    public static boolean closeActionsIfOpen() {
        if (CmapApplication.actionsContentView != null && CmapApplication.actionsContentView.isActionsShown()) {
            CmapApplication.actionsContentView.showContent();
            return true;
        }
        return false;
    }

    /**
     * The longer screen side in pixels.
     */
    public static int getScreenMaxSide(Activity activity) {
        return Math.max(getScreenWidth(activity), getScreenHeight(activity));
    }

    /**
     * Decodes lst_ac_ic.png from internal storage; null when it is missing.
     */
    public static Bitmap getListActiveIcon(Context context) {
        return decodeFileBitmap(context.getFileStreamPath("lst_ac_ic.png").getPath());
    }

    /**
     * Fixed home-screen arguments for the rich-list index, with URL suffix "index" and no
     * connection needed.
     */
    private static Bundle createRichListBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("title", "");
        bundle.putBoolean("isHomeScreen", true);
        bundle.putString("type", "RichList");
        bundle.putString("URL_Suffix", "index");
        bundle.putString("analytic_tag", "");
        bundle.putBoolean("needConnection", false);
        return bundle;
    }

    /**
     * Path of a downloaded document (in Public_Directory, see getDocumentFile), or "" when there
     * is none.
     */
    public static String getCachedFilePath(Context context, String name) {
        File file = getDocumentFile(context, name);
        return file.exists() ? file.getPath() : "";
    }

    /**
     * Public_Directory is created under the internal files directory on demand, and a
     * RuntimeException is thrown when it cannot be. The returned file need not exist yet.
     */
    public static File getDocumentFile(Context context, String name) {
        File directory = new File(context.getFilesDir(), "Public_Directory");
        if (!directory.exists() && !directory.mkdir()) {
            throw new RuntimeException("Folder cannot be created.");
        }
        return new File(directory, name);
    }

    /**
     * Picks the key by network state, so the same failure reads differently online and offline.
     */
    public static String getErrorMessage(Context context, AppPrefs prefs) {
        return getLocalizedString(context, prefs, HttpRequestManager.isNetworkAvailable(context) ? "L_Error_Text" : "L_No_Conn_Text");
    }

    /**
     * Lowercases url, keeps the part from '?' on, then from "documentid=" on when present, and
     * sanitizes it. "get.asp?DocumentID=42&x=1" gives "documentid_42_x_1".
     */
    public static String extractDocumentName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String lower = url.toLowerCase();
        int queryIndex = lower.indexOf("?");
        if (queryIndex > -1) {
            lower = lower.substring(queryIndex);
        }
        int documentIndex = lower.indexOf("documentid=");
        return sanitizeFileName(documentIndex > -1 ? lower.substring(documentIndex) : lower);
    }

    public static void logVerbose(String tag, String message) {
        logWithLevel(tag, message, Log.VERBOSE);
    }

    /**
     * getIdentifier returns 0 when there is no string of that name, and 0 tells getLocalizedString
     * to stop looking.
     */
    @SuppressLint("DefaultLocale")
    private static int getStringResourceId(Context context, String name) {
        int resId = 0;
        try {
            resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        } catch (Exception ignored) {
        }
        return resId;
    }

    /**
     * Decodes s_lst_ic.png from internal storage; null when it is missing.
     */
    public static Bitmap getSmallListIcon(Context context) {
        return decodeFileBitmap(context.getFileStreamPath("s_lst_ic.png").getPath());
    }

    /**
     * With phone permission, returns the network's ISO country, which is lowercase and may be
     * empty without a network; otherwise returns the locale's country.
     */
    public static String getCountryCode(Activity activity) {
        if (TelephonePermission.hasPhonePermission(activity)) {
            return ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
        }
        return activity.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Removes all whitespace, then replaces each run of ASCII punctuation with one underscore: "My
     * File (v2).pdf" gives "MyFile_v2_pdf". Null and empty text pass through unchanged.
     */
    public static String sanitizeFileName(String name) {
        if (isNullOrEmpty(name)) {
            return name;
        }
        String noSpaces = name.replaceAll("\\s", "");
        if (isNullOrEmpty(noSpaces)) {
            return noSpaces;
        }
        return noSpaces.replaceAll("\\p{Punct}+", "_");
    }

    /**
     * No toast for a null context; otherwise the error or no-connection text, chosen by network
     * state.
     */
    public static void showErrorOrNoConn(Context context, AppPrefs prefs) {
        if (context != null) {
            showMessageToast(context, getLocalizedString(context, prefs, HttpRequestManager.isNetworkAvailable(context) ? "L_Error_Text" : "L_No_Conn_Text"));
        }
    }

    public static void logError(String tag, String message) {
        logWithLevel(tag, message, Log.ERROR);
    }

    /**
     * A zero or negative count means there is nothing to show.
     */
    private static boolean hasNoNotifications() {
        return CmapApplication.notificationCount <= 0;
    }

    /**
     * Decodes s_lst_ac_ic.png from internal storage; null when it is missing.
     */
    public static Bitmap getSmallListActiveIcon(Context context) {
        return decodeFileBitmap(context.getFileStreamPath("s_lst_ac_ic.png").getPath());
    }

    /**
     * Fixed full-screen home arguments for the launcher dashboard, with no connection needed.
     */
    private static Bundle createLauncherBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("type", "Launcher");
        bundle.putBoolean("isHomeScreen", true);
        bundle.putString("title", "");
        bundle.putBoolean("isFullScreenOnly", true);
        bundle.putBoolean("needConnection", false);
        return bundle;
    }

    /**
     * A null text comes back as null.
     */
    public static String underscoresToSpaces(String text) {
        try {
            text = text.replaceAll("_", " ");
        } catch (Exception ignored) {
        }
        return text;
    }

    /**
     * Hides the soft keyboard using the focused view's window token; errors are ignored.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocus = activity.getCurrentFocus();
            inputMethodManager.hideSoftInputFromWindow((currentFocus == null ? new View(activity) : currentFocus)
                    .getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    /** Hides the report's criterion inputs and the keyboard, so the next step shows only its own input. */
    public static void resetReportState(Activity activity) {
        hideKeyboard(activity);
        for (int id : new int[] {R.id.textBox, R.id.datePicker, R.id.likescroll, R.id.list}) {
            View input = activity.findViewById(id);
            if (input != null) {
                input.setVisibility(View.GONE);
            }
        }
    }

    /** Signals a failed request to the user with a long haptic feedback on the screen. */
    public static void signalError(Activity activity) {
        if (activity != null && activity.getWindow() != null) {
            activity.getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }

    /**
     * When the user is not logged in, the cookies are cleared and the parse of an empty cookie
     * string is stored. When logged in, prefs.getCookies() is called.
     */
    public static void refreshSession(Context context, AppPrefs prefs) {
        if (!SessionManager.isLoggedIn(context, prefs)) {
            HttpRequestManager.clearCookies(context);
            prefs.storeCookies(HttpRequestManager.parseCookies(context, prefs, ""));
        } else {
            prefs.getCookies();
        }
    }

    /**
     * Decodes m_lst_ic.png from internal storage; null when it is missing.
     */
    public static Bitmap getMediumListIcon(Context context) {
        return decodeFileBitmap(context.getFileStreamPath("m_lst_ic.png").getPath());
    }

    /**
     * Drops the extension and the "_" language suffix, then turns every non-letter into a space:
     * "annual_report_fr.pdf" with language id FR gives "annual report". Digits become spaces as
     * well.
     */
    public static String fileNameToTitle(String fileName) {
        if (isNullOrEmpty(fileName)) {
            return "";
        }
        if (fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.lastIndexOf('.'));
        }
        return (CmapApplication.currentLanguage != null
                && fileName.contains("_" + CmapApplication.currentLanguage.getID().toLowerCase())
                ? fileName.substring(0, fileName.lastIndexOf("_" + CmapApplication.currentLanguage.getID().toLowerCase())) : fileName)
                .replaceAll("[^a-zA-Z]", " ");
    }

    /**
     * Stores the cookies synced to the WebView only for a non-anonymous session that was not
     * redirected and is not logged in.
     */
    public static void loadUserSession(Context context, AppPrefs prefs) {
        if (!SessionManager.isAnonymousSession() && !CmapApplication.sessionRedirected && !SessionManager.isLoggedIn(context, prefs)) {
            prefs.storeCookies(HttpRequestManager.syncCookiesToWebView(context));
        }
    }

    /**
     * Decodes m_lst_ac_ic.png from internal storage; null when it is missing.
     */
    public static Bitmap getMediumListActiveIcon(Context context) {
        return decodeFileBitmap(context.getFileStreamPath("m_lst_ac_ic.png").getPath());
    }

    /**
     * MimeTypeMap is asked first, then substring guesses cover types it lacks, tested in order:
     * excel or xls, csv, javascript, rtf, xml. A type such as "application/x-my-csv" that
     * MimeTypeMap does not know gives ".csv". Unknown and empty types give "".
     */
    public static String getExtensionForMimeType(String mimeType) {
        if (!isNullOrEmpty(mimeType)) {
            if (MimeTypeMap.getSingleton().hasMimeType(mimeType)) {
                return "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }
            if (mimeType.contains("excel") || mimeType.contains("xls")) {
                return ".xls";
            }
            if (mimeType.contains("csv")) {
                return ".csv";
            }
            if (mimeType.contains("javascript")) {
                return ".js";
            }
            if (mimeType.contains("rtf")) {
                return ".rtf";
            }
            if (mimeType.contains("xml")) {
                return ".xml";
            }
        }
        return "";
    }

    /**
     * Play Store URLs open the store page. Any other URL is viewed by an outside app, and then the
     * process is killed. Errors finish the current activity.
     */
    public static void openUpdateDownload(Context context, AppPrefs prefs) {
        try {
            prefs.getConfig();
            String urlDownload = CmapApplication.appConfig.getUrlDownload();
            if (urlDownload.contains("play.google.com")) {
                openStorePage(context);
            } else {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(urlDownload));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityIfResolvable(context, intent);
                killProcess();
            }
        } catch (Exception e) {
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }
    }

    /**
     * The application context must be a CmapApplication, or the cast throws.
     */
    public static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return ((CmapApplication) context.getApplicationContext()).getPackageInfo();
    }

    /**
     * Error or no-connection text wrapped in the message page.
     */
    public static String getErrorHtml(Context context, AppPrefs prefs) {
        return wrapMessageHtml(context, getErrorMessage(context, prefs));
    }

    /**
     * Normalizes a MIME type through its extension, going from type to extension and back to the
     * registered type. Empty input or no extension gives "". The result may be null when
     * MimeTypeMap has no type for that extension.
     */
    public static String getMimeFromFileName(String mimeType) {
        try {
            if (!isNullOrEmpty(mimeType)) {
                String extension = getExtensionForMimeType(mimeType);
                if (!isNullOrEmpty(extension) && extension.contains(".")) {
                    int lastIndexOf = extension.lastIndexOf('.');
                    if (lastIndexOf >= 0) {
                        MimeTypeMap singleton = MimeTypeMap.getSingleton();
                        lastIndexOf++;
                        return singleton.getMimeTypeFromExtension(extension.substring(lastIndexOf));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Type from the text after the last dot, so "a.b.pdf" asks for pdf. It is null when the
     * extension is not registered and "" when there is no dot.
     */
    public static String getMimeTypeForFile(String fileName) {
        if (!isNullOrEmpty(fileName) && fileName.contains(".")) {
            int lastIndexOf = fileName.lastIndexOf('.');
            if (lastIndexOf >= 0) {
                MimeTypeMap singleton = MimeTypeMap.getSingleton();
                lastIndexOf++;
                return singleton.getMimeTypeFromExtension(fileName.substring(lastIndexOf));
            }
        }
        return "";
    }

    /**
     * Plain alert with an OK button that only dismisses it.
     */
    public static void showNoAppDialog(Context context) {
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.fm__noapp_dialog_title)
                .setMessage(R.string.fm__noapp_dialog_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Confirm sets isExitRequested and finishes the activity; cancel just closes the dialog.
     */
    public static void showExitDialog(final Context context, AppPrefs prefs) {
        new PromptDialog(context, prefs, getLocalizedString(context, prefs, "L_ExitTitleDg_Text"), getLocalizedString(context, prefs, "L_ExitMsgDg_Text"),
                getLocalizedString(context, prefs, "L_Cancel_Text"), "", getLocalizedString(context, prefs, "L_Yes_Text")) {
            @Override
            public void confirm() {
                super.confirm();
                CmapApplication.isExitRequested = true;
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        }.show();
    }

    /**
     * Throws on null, because sanitizeFileName passes null through.
     */
    @SuppressLint("DefaultLocale")
    public static String sanitizeFileNameLower(String name) {
        return sanitizeFileName(name).toLowerCase();
    }

    /**
     * Logs the user out in SessionManager, then restarts StartManager on a cleared task.
     * Public-auth apps switch to an anonymous session and send LogOutPublic; others send LogIn and
     * LogOutPrivate. The activity is finished first, and the start is posted to the main looper.
     */
    public static void logoutAndRestart(final Context context) {
        SessionManager.logoutUser(context, AppPrefs.create(context));
        final Intent intent = new Intent(context, StartManager.class);
        Bundle bundle = new Bundle();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String key;
        if (CmapApplication.appConfig.getAuthenticationMode().equals("public")) {
            SessionManager.setAnonymousSession();
            key = "LogOutPublic";
        } else {
            bundle.putBoolean("LogIn", true);
            key = "LogOutPrivate";
        }
        bundle.putBoolean(key, true);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        intent.putExtras(bundle);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AppUtils.startActivityIfResolvable(context, intent);
            }
        });
    }

    /**
     * Dispatches a key event to the activity. A context that is not an activity fails the cast and
     * shows the error toast.
     */
    public static void simulateBackPress(Context context, AppPrefs prefs) {
        try {
            ((Activity) context).dispatchKeyEvent(new KeyEvent(0, 4));
        } catch (Exception e) {
            showErrorOrNoConn(context, prefs);
        }
    }

    public static String buildAbsoluteUrl(String path) {
        String relative = CmapApplication.baseUrl.endsWith("/") && path.startsWith("/") ? path.substring(1) : path;
        return CmapApplication.baseUrl + relative;
    }

    /**
     * The URL of the home page (the current home item's dashboard). Without a home item it is the
     * dashboard page address of the server.
     */
    public static String getHomeUrl(Context context, AppPrefs prefs) {
        Item homeItem = new CatalogStore(context).loadHomeItem();
        return homeItem != null ? ItemDispatcher.buildItemUrl(homeItem) : CmapApplication.baseUrl + ItemDispatcher.dashboardPath;
    }

    /**
     * Opens the system wireless settings when an activity resolves them.
     */
    public static void openWirelessSettings(Context context) {
        startActivityIfResolvable(context, new Intent("android.settings.WIRELESS_SETTINGS"));
    }

    /**
     * Turns literal backslash-n pairs, as stored in localized texts, into the platform line
     * separator. A null text stays null.
     */
    public static String replaceNewlines(String text) {
        try {
            text = text.replace("\\n", System.getProperty("line.separator"));
        } catch (Exception ignored) {
        }
        return text;
    }

    /**
     * Shows the crash toast and schedules StartManager 100 ms later through AlarmManager. It then
     * exits with status 2, whether or not the scheduling worked.
     */
    public static void restartAfterCrash(Context context) {
        try {
            showMessageToast(context, context.getString(R.string.crash_message));
            logWithLevel("[Application]", "Restart", Log.ERROR);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 123456, new Intent(context, StartManager.class),
                    268435456);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        } catch (Exception ignored) {
        } finally {
            System.exit(2);
        }
    }

    /**
     * Keeps digits and dots, so "1,5 GB" parses as 1.5. Text with several separators, such as
     * "1,234.5", or with no digits makes parseFloat throw NumberFormatException.
     */
    public static Float parseFloatFromString(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char charAt = text.charAt(i);
            if (!Character.isDigit(charAt) && charAt != '.') {
                // Decimal commas become dots
                if (charAt == ',') {
                    buffer.append('.');
                }
            } else {
                buffer.append(charAt);
            }
        }
        return Float.parseFloat(buffer.toString());
    }

    /**
     * Opens account settings with Refresh_Cache also set.
     */
    public static void openSettingsRefreshingCache(Context context) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("Settings", true);
        bundle.putBoolean("Refresh_Cache", true);
        openUserAccount(context, bundle);
    }

    /**
     * Opens UserAccount_Activity with Settings set, finishing the current activity.
     */
    public static void openAccountSettings(Context context) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("Settings", true);
        openUserAccount(context, bundle);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Decodes with the platform default charset. Invalid Base64 and empty input come back
     * unchanged.
     */
    public static String decodeBase64String(String value) {
        try {
            if (value != null && !value.equals("")) {
                return new String(Base64.decode(value, 0));
            }
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * True when the server answers a request to its base URL within five seconds. The request runs
     * on its own thread, so the main thread may call this; it waits for the answer.
     */
    public static boolean isServerReachable(Context context) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    Response response = HttpHelper.get(CmapApplication.baseUrl);
                    if (response == null) {
                        return false;
                    }
                    // The body is closed to release the connection. Any response counts, whatever
                    // its status code.
                    HttpHelper.closeBody(response.body());
                    return true;
                }
            }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            return false;
        } finally {
            // shutdown does not cancel a request still running after the timeout; that request
            // finishes in the background.
            executor.shutdown();
        }
    }

    /**
     * Compares the application labels of foreground processes with this app's label, so labels
     * decide the result, not package names. Since Android 5.0, getRunningAppProcesses lists only
     * the caller's own processes. A device that is not interactive, or any error, gives false.
     */
    public static boolean isAppInForeground(Context context) {
        if (context != null) {
            try {
                boolean interactive = isDeviceInteractive(context);
                logWithLevel("[Interactive]", "? " + interactive, Log.ERROR);
                if (interactive) {
                    PackageManager packageManager = context.getPackageManager();
                    List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                            .getRunningAppProcesses();
                    if (runningAppProcesses != null) {
                        List<CharSequence> labels = new ArrayList<>();
                        for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
                            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                try {
                                    labels.add(packageManager.getApplicationLabel(packageManager.getApplicationInfo(info.processName,
                                            128)));
                                } catch (PackageManager.NameNotFoundException ignored) {
                                }
                            }
                        }
                        return labels.contains(packageManager.getApplicationLabel(context.getApplicationInfo()));
                    }
                }
            } catch (Exception e) {
                Log.e("[Forground Package]", "Error", e);
            }
        }
        return false;
    }

    /**
     * "a\nb" becomes "a<br/>b", first as a real line break and then as the HTML tag.
     */
    public static String newlinesToHtml(String text) {
        try {
            text = replaceNewlines(text);
            text = text.replace(System.getProperty("line.separator"), "<br/>");
        } catch (Exception ignored) {
        }
        return text;
    }

    /**
     * The getpolicies reply is the policy text itself (shown as HTML): it is trimmed and its line
     * breaks become "<br/>". An empty reply gives "".
     */
    public static String parsePasswordPolicy(String response) {
        return newlinesToHtml(removeNonBreakingSpaces(response));
    }

    /**
     * Finishes the current activity and opens the user account screen with getUserCxt set.
     */
    public static void onWebTokenValidated(Context context) {
        logWithLevel("[Authentication]", "Web Token Validated", Log.ERROR);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        startActivityIfResolvable(context, createUserAccountIntent(context));
    }

    /**
     * Tries a market: link and switches to the web store URL when no app resolves it. It then sets
     * fixed flags and finishes the current activity before starting the intent.
     */
    public static void openStorePage(Context context) {
        Intent intent = new Intent("android.intent.action.VIEW");
        try {
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
        }
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
        }
        intent.setFlags(67141632);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        startActivityIfResolvable(context, intent);
    }

    /**
     * True only when all four tags appear: <Error>, <Code>, <Source> and <Description>.
     */
    public static boolean isErrorResponse(String response) {
        boolean empty = isNullOrEmpty(response);
        boolean isError = false;
        if (empty) {
            return false;
        }
        return response.contains("<Error>") && response.contains("<Code>") && response.contains("<Source>") && response.contains("<Description>")
                ? true : isError;
    }

    public static String removeNonBreakingSpaces(String text) {
        if (isNullOrEmpty(text)) {
            return "";
        }
        return text.trim().replaceAll("[\\u00A0]", "");
    }

    /**
     * True when the installed versionName is older than the configured minimum. Any failure, such
     * as a version that cannot be parsed, means no update.
     */
    public static boolean isUpdateRequired(Context context) {
        try {
            Version current = new Version(getPackageInfo(context).versionName);
            Version minimum = new Version(CmapApplication.appConfig.getMinVersion());
            logDebug("[App Update]", " " + current.get() + "/" + minimum.get());
            if (isOlderVersion(current, minimum)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Climbs parent activities to the first FragmentCallbacks host. A context that is not an
     * activity is returned itself, and an activity with no host above it gives null.
     */
    public static Context getRootContext(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof FragmentCallbacks) {
            return (Context) new WeakReference<>(context).get();
        }
        return context instanceof Activity ? getRootContext(((Activity) context).getParent()) : context;
    }

    /**
     * Finds the quoted placeholder names after App.V_KEY_FORM and App.V_VALUE_FORM and replaces
     * every occurrence in the page with the configured form token name and value. With
     * "App.V_KEY_FORM = 'KX'" every KX becomes the token name. Errors leave the html unchanged.
     */
    public static String replaceFormTokens(String html) {
        try {
            if (html.contains("App.V_KEY_FORM") && html.contains("App.V_VALUE_FORM ")) {
                String keyPlaceholder = substringBetween(html.substring(html.indexOf("App.V_KEY_FORM")), "'", "'");
                String valuePlaceholder = substringBetween(html.substring(html.indexOf("App.V_VALUE_FORM")), "'", "'");
                if (!TextUtils.isEmpty(keyPlaceholder) && !TextUtils.isEmpty(valuePlaceholder)) {
                    String formTokenName = CmapApplication.appConfig.getFormTokenName();
                    String formTokenValue = CmapApplication.appConfig.getFormTokenValue();
                    html = html.replace(keyPlaceholder, formTokenName).replace(valuePlaceholder, formTokenValue);
                }
            }
        } catch (Exception e) {
            Log.e("Update Document", "Err", e);
        }
        return html;
    }

    /**
     * Climbs parent activities to a Main_Entry. When none is found, the context passed in at the
     * top level searched is returned.
     */
    public static Context getMainEntryContext(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof Main_Entry) {
            return (Context) new WeakReference<>(context).get();
        }
        if (context instanceof Activity) {
            Activity parent = ((Activity) context).getParent();
            if (parent != null) {
                context = getMainEntryContext(parent);
            }
        }
        return context;
    }

    /**
     * A URL that cannot be parsed comes back unchanged, so the result may be the whole URL.
     */
    public static String getHost(String url) {
        try {
            url = new URL(url).getHost();
        } catch (Exception ignored) {
        }
        return url;
    }

    /**
     * Anything starting with http is kept as is; other paths are appended to baseUrl without
     * adding a slash.
     */
    public static String toAbsoluteUrl(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        if (path.startsWith("http")) {
            return path;
        }
        return CmapApplication.baseUrl + path;
    }

    /**
     * Shows the dialog stored on CmapApplication once and then clears it; this applies only to
     * activity contexts. Errors are swallowed.
     */
    public static void showPendingDialog(Context context) {
        if (context != null && CmapApplication.pendingErrorDialog != null && context instanceof Activity) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CmapApplication.pendingErrorDialog.show();
                        CmapApplication.pendingErrorDialog = null;
                    } catch (Throwable ignored) {
                    }
                }
            }, (Activity) context);
        }
    }
}
