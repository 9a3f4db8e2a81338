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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mc.bluewave.cmap.activities.CmapApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

    private AppDriver() {
    }

    /**
     * A fresh device: an Android id (a real device always has one), and the app's static state
     * back to what it was at the first call in this process (the sandbox keeps statics between
     * tests), with this test's application created over it.
     */
    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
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
        Activity account = start(nextStarted(start));
        waitUntil("the login dialog", () -> latestDialog() != null);
        show(account);
        return account;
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
        Activity account = launchAndPickCountry(1, 1);
        signIn(DEMO_LOGIN, DEMO_PASSWORD);
        Activity main = start(nextStarted(account));
        show(main);
        return main;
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
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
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
