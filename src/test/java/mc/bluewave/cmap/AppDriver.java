package mc.bluewave.cmap;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.tools.http.HttpHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app under Robolectric against the stand-in server (started by .ci/run, or by
 * the start command): the device, the launcher, waiting, started activities, dialogs, screens.
 */
public final class AppDriver {

    public static final String DEMO_LOGIN = "demo";
    public static final String DEMO_PASSWORD = "demo1234";
    public static final long TIMEOUT = 20000;

    /** When set (the start command sets it), screens are written here as PNG files. */
    public static final String SCREENSHOTS = System.getProperty("cmap.screenshots");

    private static Map<Field, Object> pristine;
    private static int screenNumber;
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private AppDriver() {
    }

    /**
     * A fresh device: an Android id (a real device always has one), and the app's static state
     * back to what it was at the first call in this process (the sandbox keeps statics between
     * tests), with this test's application created over it.
     */
    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        started.clear(); // the activities of an earlier test or process are gone
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        try {
            if (pristine == null) {
                pristine = new HashMap<>();
                for (Field f : CmapApplication.class.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        pristine.put(f, f.get(null));
                    }
                }
            } else {
                for (Map.Entry<Field, Object> e : pristine.entrySet()) {
                    e.getKey().set(null, e.getValue());
                }
                // what the application's onCreate set belongs to this test's application
                app.onCreate();
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity the launcher starts: the MAIN/LAUNCHER entry of the manifest. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", intent);
        return start(intent);
    }

    /**
     * First run as a user does it: launcher, country and environment picked in the spinners,
     * sign-in with the given account. Returns the UserAccount_Activity showing the login dialog.
     */
    public static Activity launchAndPickCountry(int license, int environment) {
        final Activity start = launch();
        show(start);
        pickCountry(start, license, environment);
        Activity account = start(nextStarted(start));
        waitUntil("the login dialog", () -> latestDialog() != null);
        show(account);
        return account;
    }

    /**
     * On the country screen the start screen opened: license and environment picked in the
     * spinners, Done pressed, and the screen's result handed back to the start screen.
     */
    public static void pickCountry(Activity start, int license, int environment) {
        Intent pick = nextStarted(start);
        final Activity country = start(pick);
        final Spinner spinner = (Spinner) country.findViewById(R.id.countrySpinner);
        waitUntil("the country list", () -> spinner.getVisibility() == View.VISIBLE && spinner.getCount() > 1);
        show(country);
        spinner.setSelection(license);
        waitUntil("the environment list", () -> country.findViewById(R.id.back).getVisibility() == View.VISIBLE);
        show(country);
        spinner.setSelection(environment);
        waitUntil("the Done button", () -> country.findViewById(R.id.btDone).getVisibility() == View.VISIBLE);
        show(country);
        country.findViewById(R.id.btDone).performClick();
        shadowOf(start).receiveResult(pick, shadowOf(country).getResultCode(), shadowOf(country).getResultIntent());
    }

    /** Types the credentials into the login dialog and presses its sign-in button. */
    public static void signIn(String login, String password) {
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.loggin)).setText(login);
        ((EditText) dialog.findViewById(R.id.passwd)).setText(password);
        dialog.findViewById(R.id.Signin).performClick();
    }

    /** Launcher to main screen with the demo account; returns Main_Entry. */
    public static Activity firstRun() {
        return firstRunAs(DEMO_LOGIN, DEMO_PASSWORD);
    }

    /** Runs the main looper (advancing its clock) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what the main looper has due within the next milliseconds. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Creates, starts and resumes the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            started.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Pauses, stops and destroys the started activities that finished, as the system would. */
    public static void destroyFinished() {
        for (ActivityController<?> controller : new ArrayList<>(started)) {
            if (controller.get().isFinishing()) {
                started.remove(controller);
                controller.pause().stop().destroy();
            }
        }
        idle(100);
    }

    /**
     * The started activity shows again after the ones started over it finished: it is paused (as
     * when they covered it), then resumed.
     */
    public static void returnTo(Activity activity) {
        destroyFinished();
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                controller.pause().resume();
            }
        }
        idle(100);
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(final Activity from) {
        final Intent[] next = new Intent[1];
        waitUntil(from.getClass().getSimpleName() + " to start an activity", () -> {
            next[0] = shadowOf(from).getNextStartedActivity();
            return next[0] != null;
        });
        return next[0];
    }

    /** The dialog shown last, while it shows. */
    public static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts of the visible TextViews (buttons included) of the activity's window. */
    public static List<String> visibleTexts(Activity activity) {
        idle(200);
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible TextViews under the view. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /**
     * Prints the screen's activity and visible texts (and those of a dialog over it); with
     * cmap.screenshots set, also writes the screen to a numbered PNG file there.
     */
    public static void show(Activity activity) {
        List<String> texts = visibleTexts(activity);
        Dialog dialog = latestDialog();
        if (dialog != null) {
            texts.addAll(texts(dialog.getWindow().getDecorView()));
        }
        String name = activity.getClass().getSimpleName();
        System.out.println("[screen] " + name + ": " + texts);
        if (SCREENSHOTS != null) {
            File file = new File(SCREENSHOTS, String.format("%02d-%s.png", ++screenNumber, name));
            screenshot(activity.getWindow().getDecorView(), file);
            if (dialog != null && dialog.isShowing()) {
                screenshot(dialog.getWindow().getDecorView(), new File(SCREENSHOTS, String.format("%02d-%s-dialog.png", screenNumber, name)));
            }
        }
    }

    /** Draws the view into a PNG file (text shows under @GraphicsMode(NATIVE)). */
    public static void screenshot(View root, File file) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses the device's menu key on the activity. */
    public static void pressMenu(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle(200);
    }

    /** Taps the row of the list in the latest dialog that shows the text. */
    public static void tapDialogEntry(String text) {
        ListView list = first(latestDialog().getWindow().getDecorView(), ListView.class);
        List<String> all = new ArrayList<>();
        for (int position = 0; position < list.getCount(); position++) {
            View row = list.getAdapter().getView(position, null, list);
            all.addAll(texts(row));
            if (texts(row).contains(text)) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no entry " + text + " in " + all);
    }

    /** The first view of the type under the root, or null. */
    public static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Sends a request to the stand-in server as another client would (form: url-encoded pairs, or
     * null for a GET); returns the reply's body (its Location header when it redirects) and the
     * session cookie it sets, if any.
     */
    public static String[] serverRequest(String page, String cookie, String form) {
        try {
            String base = System.getProperty("cmap.countries.url").replaceAll("^(http://[^/]+/).*", "$1cmap/");
            HttpURLConnection http = (HttpURLConnection) new URL(base + page).openConnection();
            http.setInstanceFollowRedirects(false);
            if (cookie != null) {
                http.setRequestProperty("Cookie", cookie);
            }
            if (form != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            String set = http.getHeaderField("Set-Cookie");
            set = set == null ? null : set.split(";")[0];
            if (http.getResponseCode() / 100 == 3) {
                return new String[] {http.getHeaderField("Location"), set};
            }
            try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
                return new String[] {in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8), set};
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Changes an account's password on the server as another client would (tests that change a
     * password put it back with this); false when the server refuses the login or the change.
     */
    public static boolean changePasswordOnServer(String login, String from, String to) {
        String[] signIn = serverRequest("MobilityAuthentication.asp", null,
                "userName=" + login + "&passWord=" + from + "&FormToken=f0rmt0k3n");
        return signIn[1] != null && serverRequest("MobilityProvider.asp", signIn[1], "cmd=wantchangepassword&OldPassword="
                + from + "&NewPassword=" + to + "&ConfirmPassword=" + to)[0].equals("OK");
    }

    /** The server's session cookie ("name=value") in the app's HTTP cookie jar, or null. */
    public static String sessionCookie() {
        if (HttpHelper.getCookieStore() != null) {
            for (HttpCookie cookie : HttpHelper.getCookieStore().getCookies()) {
                if (cookie.getName().equals("CMAPSESSION")) {
                    return cookie.toString();
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Lets LocalActivityManager start activities inside fragments (HTML_Activity, SQLv_Activity,
     * ...): SDK 35 first asks the system context whether the intent is an SDK-sandbox activity,
     * which Robolectric's ActivityThread can't answer; a device without the SDK sandbox skips that.
     * Robolectric's getParent() also ignores the parent the hosting activity passes, so each new
     * activity gets the parent it was attached with.
     */
    public static void allowHostedActivities() {
        com.android.sdksandbox.flags.FakeFeatureFlagsImpl flags =
                new com.android.sdksandbox.flags.FakeFeatureFlagsImpl(new com.android.sdksandbox.flags.FeatureFlagsImpl());
        flags.setFlag(com.android.sdksandbox.flags.Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS", flags);
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, android.os.Bundle state) {
                Activity parent = org.robolectric.util.ReflectionHelpers.getField(activity, "mParent");
                if (parent != null) {
                    shadowOf(activity).setParent(parent);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, android.os.Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** Taps the view under the root that shows the text (its nearest clickable ancestor). */
    public static void tapText(View root, String text) {
        View view = withText(root, text);
        assertNotNull("no view shows " + text + " in " + texts(root), view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The visible view under the root whose text is the text, or null. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The activity's (support) fragment of the type that was added last, or null. */
    public static <T> T fragment(Activity activity, Class<T> type) {
        T found = null;
        for (Object f : ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                found = type.cast(f);
            }
        }
        return found;
    }

    /**
     * The app's process ends and the user taps the launcher icon again: fresh statics over the
     * stored data, activities still queued as started dropped. Returns the new StartManager.
     */
    public static Activity relaunch() {
        prepareDevice();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            idle(0);
        }
        return launch();
    }

    /**
     * Waits for the latest fragment of the type (HtmlFragment, ...) shown by the activity to have
     * started its hosted activity, and returns that one with its parent set as on a device
     * (Robolectric's getParent() returns only a parent a test sets, not LocalActivityManager's).
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T hosted(final Activity host, final Class<? extends mc.bluewave.cmap.hosting.EmbeddedActivityFragment> type) {
        final Activity[] hosted = new Activity[1];
        waitUntil("the activity of " + type.getSimpleName(), () -> {
            mc.bluewave.cmap.hosting.EmbeddedActivityFragment f = fragment(host, type);
            return f != null && (hosted[0] = f.getHostedActivity()) != null;
        });
        shadowOf(hosted[0]).setParent(host);
        return (T) hosted[0];
    }

    /**
     * The HTML page the screen shows (its HtmlFragment's HTML_Activity) once its WebView was asked
     * to load it and reported it loaded. Robolectric's WebView loads nothing: tests act as the
     * page through followLink and the registered JS bridge.
     */
    public static mc.bluewave.cmap.activities.HTML_Activity page(Activity main) {
        final mc.bluewave.cmap.activities.HTML_Activity page = hosted(main, mc.bluewave.cmap.fragments.HtmlFragment.class);
        waitUntil("the page to load", () -> page.webView != null && shadowOf(page.webView).getLastLoadedUrl() != null);
        String url = shadowOf(page.webView).getLastLoadedUrl();
        shadowOf(page.webView).getWebViewClient().onPageStarted(page.webView, url, null);
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, url);
        idle(600);
        return page;
    }

    /** Taps the screen's entry (launcher, list ...) once it shows, and returns the HTML page it opens. */
    public static mc.bluewave.cmap.activities.HTML_Activity openPage(final Activity main, final String caption) {
        waitUntil(caption + " on the screen", () -> visibleTexts(main).contains(caption));
        tapText(main.getWindow().getDecorView(), caption);
        return page(main);
    }

    /** The page the screen shows once another one replaced the given page. */
    public static mc.bluewave.cmap.activities.HTML_Activity nextPage(final Activity main, final mc.bluewave.cmap.activities.HTML_Activity current) {
        waitUntil("another page", () -> {
            mc.bluewave.cmap.fragments.HtmlFragment f = fragment(main, mc.bluewave.cmap.fragments.HtmlFragment.class);
            return f != null && f.getHostedActivity() != null && f.getHostedActivity() != current;
        });
        return page(main);
    }

    /** The page hands a link the user tapped (or a redirect) to the app, as the WebView does. */
    public static void followLink(mc.bluewave.cmap.activities.HTML_Activity page, String url) {
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, url);
    }

    /** The object the page's JavaScript reaches as window.__cmap (registered for the app's own host). */
    public static mc.bluewave.cmap.tools.browser.JsBridge bridge(mc.bluewave.cmap.activities.HTML_Activity page) {
        Object bridge = shadowOf(page.webView).getJavascriptInterface("__cmap");
        assertNotNull("no __cmap bridge on the page", bridge);
        return (mc.bluewave.cmap.tools.browser.JsBridge) bridge;
    }

    /** Runs a bridge call as the page's JavaScript makes it: on the WebView's thread, not the UI's. */
    public static <T> T fromPage(java.util.concurrent.Callable<T> call) throws Exception {
        java.util.concurrent.Future<T> result = java.util.concurrent.Executors.newSingleThreadExecutor().submit(call);
        waitUntil("the bridge call", result::isDone);
        return result.get();
    }

    /** What the server received as posted data, forms and uploads so far, one entry a line. */
    public static String submissions() {
        return serverRequest("admin/submissions", null, null)[0];
    }

    /** Launcher to main screen with the given account; returns Main_Entry. */
    public static Activity firstRunAs(String login, String password) {
        Activity account = launchAndPickCountry(1, 1);
        signIn(login, password);
        Activity main = start(nextStarted(account));
        show(main);
        return main;
    }

    /** Taps the text in the main screen's content frame (not in its header, fast bar or side menu). */
    public static void tapContent(Activity main, String text) {
        tapText(main.findViewById(R.id.content_frame), text);
    }

    /** Presses the device's back key on the activity. */
    public static void pressBack(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(300);
    }

    /** Installs an app whose activity views files of the MIME type, as a device may have. */
    public static void installViewer(String mimeType) {
        android.content.ComponentName viewer = new android.content.ComponentName("org.example.viewer", "org.example.viewer.View");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(mimeType);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The device's GPS is on and knows where it is. */
    public static void deviceAt(double latitude, double longitude) {
        android.location.LocationManager locations = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
    }

    /** Turns the device's network connection off or back on. */
    public static void setOnline(boolean online) {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
