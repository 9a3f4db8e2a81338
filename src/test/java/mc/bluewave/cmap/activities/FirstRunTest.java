package mc.bluewave.cmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.List;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The first run from the launcher, through country choice and login, to the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstRunTest {

    @Before
    public void device() {
        AppDriver.prepareDevice();
    }

    @Test
    public void launcherToMainScreenWithTheDemoAccount() {
        Activity main = AppDriver.firstRun();

        assertTrue(main instanceof Main_Entry);
        assertEquals("http://" + System.getProperty("cmap.countries.url").split("/")[2] + "/cmap/", CmapApplication.baseUrl);
        assertEquals("Demo France", CmapApplication.environmentLabel);
        assertEquals("demo", CmapApplication.currentUser.getUserName());
        // the launcher grid shows the server's launcher items that the demo user may see
        List<String> texts = AppDriver.visibleTexts(main);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Welcome", "Documents", "Gallery", "Sales")));
    }

    @Test
    public void wrongPasswordIsRefused() {
        final Activity account = AppDriver.launchAndPickCountry(1, 1);
        AppDriver.signIn(AppDriver.DEMO_LOGIN, "not-the-password");

        AppDriver.waitUntil("the login failure message", () -> AppDriver.latestDialog() != null
                && AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView()).contains("Invalid login or password"));
        assertNull(shadowOf(account).getNextStartedActivity());
        assertTrue(CmapApplication.currentUser == null || !"demo".equals(CmapApplication.currentUser.getUserName()));
    }
}
