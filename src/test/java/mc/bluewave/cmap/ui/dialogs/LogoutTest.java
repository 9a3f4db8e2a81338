package mc.bluewave.cmap.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.R;
import mc.bluewave.cmap.activities.StartManager;
import mc.bluewave.cmap.activities.UserAccount_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log out from the main menu; the server's session ends and the login form comes back. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Before
    public void device() {
        AppDriver.prepareDevice();
    }

    @Test
    public void logOutFromTheMainMenu() {
        Activity main = AppDriver.firstRun();
        String session = AppDriver.sessionCookie();
        AppDriver.pressMenu(main);
        AppDriver.tapDialogEntry("Sign out");
        AppDriver.show(main);
        AppDriver.latestDialog().findViewById(R.id.positive).performClick();

        Intent restart = AppDriver.nextStarted(main);
        assertEquals(StartManager.class.getName(), restart.getComponent().getClassName());
        Activity start = AppDriver.start(restart);
        Activity account = AppDriver.start(AppDriver.nextStarted(start));
        assertTrue(account instanceof UserAccount_Activity);
        AppDriver.waitUntil("the login dialog", () -> AppDriver.latestDialog() != null
                && AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView()).contains("Sign in"));
        AppDriver.show(account);
        assertEquals("cmd:authenticate", AppDriver.serverRequest("CatalogItemMobile.asp", session, null)[0]);
    }
}
