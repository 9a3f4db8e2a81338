package mc.bluewave.cmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Drives the app under Robolectric against the stand-in server: waits, follows started activities, reads screens. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Runs the main looper (advancing its clock) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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
    public static Intent nextStarted(final Activity from, long timeoutMillis) {
        final Intent[] next = new Intent[1];
        waitUntil(from.getClass().getSimpleName() + " to start an activity", () -> {
            next[0] = shadowOf(from).getNextStartedActivity();
            return next[0] != null;
        }, timeoutMillis);
        return next[0];
    }

    /** The texts of the visible TextViews (buttons included) of the activity's window. */
    public static List<String> visibleTexts(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible TextViews under the view. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /** Draws the activity's window into a PNG file (text shows under @GraphicsMode(NATIVE)). */
    public static void screenshot(Activity activity, File file) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View root = activity.getWindow().getDecorView();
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
