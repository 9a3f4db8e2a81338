package mc.bluewave.cmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import java.util.List;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Choosing the country and environment (the server's license list) on the spinner screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CountrySelectionTest {

    private String restoreLicenses;

    @Before
    public void device() {
        AppDriver.prepareDevice();
    }

    @After
    public void restoreServer() {
        if (restoreLicenses != null) {
            AppDriver.serverRequest("admin/licenses", null, restoreLicenses);
        }
    }

    private static String nextScreen(Activity from) {
        return AppDriver.nextStarted(from).getComponent().getClassName();
    }

    @Test
    public void localizationInTheMainMenuChoosesAnotherCountry() {
        Activity main = AppDriver.firstRun();
        AppDriver.pressMenu(main);
        AppDriver.tapDialogEntry("Country");
        AppDriver.latestDialog().findViewById(R.id.positive).performClick();

        Activity start = AppDriver.start(AppDriver.nextStarted(main));
        AppDriver.pickCountry(start, 2, 1);
        assertEquals("Demo Monaco", ShadowToast.getTextOfLatestToast());
        assertEquals(UserAccount_Activity.class.getName(), nextScreen(start));
    }

    @Test
    public void localizationNeedsTheResetRight() {
        Activity account = AppDriver.launchAndPickCountry(1, 1);
        AppDriver.signIn("alice", "alice1234");
        Activity main = AppDriver.start(AppDriver.nextStarted(account));
        AppDriver.pressMenu(main);
        List<String> menu = AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView());
        assertTrue(menu.toString(), menu.contains("About") && !menu.contains("Country"));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void theDeviceCountryPicksItsEnvironment() {
        final Activity country = AppDriver.start(AppDriver.nextStarted(AppDriver.launch()));
        final Spinner spinner = (Spinner) country.findViewById(R.id.countrySpinner);
        final View done = country.findViewById(R.id.btDone);
        AppDriver.waitUntil("the country list", () -> spinner.getVisibility() == View.VISIBLE && spinner.getCount() > 1);
        // Monaco has no environment in France: nothing is chosen
        spinner.setSelection(2);
        AppDriver.idle(500);
        assertEquals("Select an environment", spinner.getSelectedItem());
        assertFalse(done.isShown());

        country.findViewById(R.id.back).performClick();
        spinner.setSelection(1);
        AppDriver.waitUntil("the Done button", () -> done.isShown());
        assertEquals("Demo France", spinner.getSelectedItem());
    }

    @Test
    public void theLicenseListDecidesWhetherToAsk() {
        // no license: an error, and the app closes
        restoreLicenses = AppDriver.serverRequest("admin/licenses", null, "France=&Monaco=")[0];
        Activity start = AppDriver.launch();
        assertTrue(AppDriver.visibleTexts(start).contains("Initializing..."));
        Intent pick = AppDriver.nextStarted(start);
        Activity country = AppDriver.start(pick);
        AppDriver.waitUntil("the country screen to close", country::isFinishing);
        shadowOf(start).receiveResult(pick, shadowOf(country).getResultCode(), shadowOf(country).getResultIntent());
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        assertTrue(start.isFinishing());

        // one license with one environment: chosen without asking
        AppDriver.serverRequest("admin/licenses", null, "France=FR");
        start = AppDriver.relaunch();
        pick = AppDriver.nextStarted(start);
        country = AppDriver.start(pick);
        AppDriver.waitUntil("the country screen to close", country::isFinishing);
        shadowOf(start).receiveResult(pick, shadowOf(country).getResultCode(), shadowOf(country).getResultIntent());
        assertEquals("Demo France", ShadowToast.getTextOfLatestToast());
        assertEquals(UserAccount_Activity.class.getName(), nextScreen(start));
    }
}
