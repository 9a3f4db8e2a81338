package mc.bluewave.cmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.R;
import mc.bluewave.cmap.tools.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A configuration asking for a newer version than the installed one; the update screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "mc.bluewave.cmap.tools.AppUtils", shadows = UpdateVersionTest.ProcessEnd.class)
public class UpdateVersionTest {

    /** Ending the app's process would end the test's JVM: here the app's request is recorded. */
    @Implements(AppUtils.class)
    public static class ProcessEnd {
        static boolean requested;

        @Implementation
        protected static void killProcess() {
            requested = true;
        }
    }

    private String restore;

    @Before
    public void device() {
        AppDriver.prepareDevice();
        ProcessEnd.requested = false;
        restore = AppDriver.serverRequest("admin/config", null, "Version=99.0")[0];
    }

    @After
    public void restoreServer() {
        AppDriver.serverRequest("admin/config", null, restore);
    }

    /** The first start, as the country is chosen, finds the server wanting 99.0: the update screen. */
    private Dialog updateDialog() {
        Activity start = AppDriver.launch();
        AppDriver.pickCountry(start, 1, 1);
        Intent next = AppDriver.nextStarted(start);
        assertEquals(UpdateVersionActivity.class.getName(), next.getComponent().getClassName());
        Activity update = AppDriver.start(next);
        AppDriver.show(update);
        Dialog dialog = AppDriver.latestDialog();
        List<String> texts = AppDriver.texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Update") && texts.contains("Cancel"));
        assertTrue(texts.toString(), texts.toString().contains("Current version : 1.0"));
        return dialog;
    }

    @Test
    public void updateOpensTheStorePage() {
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.jalneno.global"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        storeApp.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(store, storeApp);

        updateDialog().findViewById(R.id.positive).performClick();

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.jalneno.global", opened.getDataString());
        assertTrue(!ProcessEnd.requested);
    }

    @Test
    public void cancelClosesTheApp() {
        updateDialog().findViewById(R.id.negative).performClick();

        assertTrue(ProcessEnd.requested);
    }
}
