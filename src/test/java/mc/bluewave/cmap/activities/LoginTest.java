package mc.bluewave.cmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: classic login as the server configures it; stay signed in on the next start; lost password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void device() {
        AppDriver.prepareDevice();
        AppDriver.allowHostedActivities();
    }

    @Test
    public void rememberedUserIsSignedInOnTheNextStart() {
        signInAndRestart(true);
        Activity account = AppDriver.start(AppDriver.nextStarted(AppDriver.relaunch()));

        assertEquals(Main_Entry.class.getName(), AppDriver.nextStarted(account).getComponent().getClassName());
        assertNull("no login form", AppDriver.latestDialog());
    }

    @Test
    public void userNotRememberedIsAskedForThePasswordOnTheNextStart() {
        signInAndRestart(false);
        Activity account = AppDriver.start(AppDriver.nextStarted(AppDriver.relaunch()));

        AppDriver.waitUntil("the login form", () -> AppDriver.latestDialog() != null);
        assertEquals("demo", ((EditText) AppDriver.latestDialog().findViewById(R.id.loggin)).getText().toString());
        assertNull(shadowOf(account).getNextStartedActivity());
    }

    @Test
    public void lostPasswordOpensTheServersPage() {
        Activity account = AppDriver.launchAndPickCountry(1, 1);
        AppDriver.latestDialog().findViewById(R.id.lostpass).performClick();
        Activity page = AppDriver.start(AppDriver.nextStarted(account));

        assertEquals(CmapApplication.apiKey + "LostPassword.asp", shadowOf(AppDriver.page(page).webView).getLastLoadedUrl());
    }

    /** Signs the demo user in with "Remember me" as given, up to the main screen; the app then ends. */
    private static void signInAndRestart(boolean remember) {
        Activity account = AppDriver.launchAndPickCountry(1, 1);
        ((CheckBox) AppDriver.latestDialog().findViewById(R.id.savepasseword)).setChecked(remember);
        AppDriver.signIn(AppDriver.DEMO_LOGIN, AppDriver.DEMO_PASSWORD);
        AppDriver.start(AppDriver.nextStarted(account));
        AppDriver.destroyFinished();
    }
}
