package mc.bluewave.cmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import java.util.List;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The configuration the server sends at every start (branding, features, reset, publishing). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigurationLoadTest {

    private String restoreConfig, restoreMessages;

    @Before
    public void device() {
        AppDriver.prepareDevice();
    }

    @After
    public void restoreServer() {
        if (restoreConfig != null) {
            AppDriver.serverRequest("admin/config", null, restoreConfig);
        }
        if (restoreMessages != null) {
            AppDriver.serverRequest("admin/messages/EN", null, restoreMessages);
        }
    }

    private static String nextScreen(Activity from) {
        return AppDriver.nextStarted(from).getComponent().getClassName();
    }

    /** A later start, signed in with the stored account: the main screen's menu texts. */
    private static List<String> menuAfterRelaunch() {
        Activity start = AppDriver.relaunch();
        Activity account = AppDriver.start(AppDriver.nextStarted(start));
        Activity main = AppDriver.start(AppDriver.nextStarted(account));
        AppDriver.pressMenu(main);
        return AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView());
    }

    @Test
    public void brandingAndFeaturesOfTheConfigurationShowOnTheLoginScreen() {
        restoreConfig = AppDriver.serverRequest("admin/config", null, "BackgroundColor=%23203040&HiddenLostPasswordButton=true")[0];

        AppDriver.launchAndPickCountry(1, 1);

        ColorDrawable background = (ColorDrawable) AppDriver.latestDialog().findViewById(R.id.auth).getBackground();
        assertEquals(0xFF203040, background.getColor());
        List<String> texts = AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Sign in") && !texts.contains("Forgot your password?"));
    }

    @Test
    public void changedResetKeyWipesTheDataAndStartsAfresh() {
        AppDriver.firstRun();
        // an emptied key resets nothing
        restoreConfig = AppDriver.serverRequest("admin/config", null, "ResetKey=")[0];
        assertEquals(UserAccount_Activity.class.getName(), nextScreen(AppDriver.relaunch()));

        AppDriver.serverRequest("admin/config", null, "ResetKey=2");
        Activity start = AppDriver.relaunch();
        Intent restart = AppDriver.nextStarted(start);
        assertEquals(StartManager.class.getName(), restart.getComponent().getClassName());
        assertTrue(start.isFinishing());
        // the stored environment is gone with the rest: the country is asked again
        assertEquals(SelectCountry_Activity.class.getName(), nextScreen(AppDriver.start(restart)));
    }

    @Test
    public void newTextsArriveOnlyWithANewPublishKey() {
        AppDriver.firstRun();
        restoreMessages = AppDriver.serverRequest("admin/messages/EN", null, "L_SettingsTitle_Text=Preferences")[0];
        List<String> menu = menuAfterRelaunch();
        assertTrue(menu.toString(), menu.contains("Settings") && !menu.contains("Preferences"));

        restoreConfig = AppDriver.serverRequest("admin/config", null, "PublishKey=2")[0];
        menu = menuAfterRelaunch();
        assertTrue(menu.toString(), menu.contains("Preferences"));
        assertFalse(menu.toString(), menu.contains("Settings"));
    }
}
