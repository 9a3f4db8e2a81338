package mc.bluewave.cmap.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.ListView;

import mc.bluewave.cmap.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The title bar's language button and its pop-down; a new language reloads the app in it. */
@RunWith(RobolectricTestRunner.class)
public class LanguagePopoverTest {

    private Activity main;

    @Before
    public void openMainScreen() {
        AppDriver.prepareDevice();
        main = AppDriver.firstRun();
    }

    @After
    public void restoreDemoLanguage() {
        String session = AppDriver.serverRequest("MobilityAuthentication.asp", null, "userName=demo&passWord=demo1234&FormToken=f0rmt0k3n")[1];
        AppDriver.serverRequest("MobilitySetting.asp", session, "Language=EN&DataLanguage=en-gb");
    }

    @Test
    public void pickingFrenchReloadsTheAppInFrench() {
        ListView languages = openPopDown();

        languages.performItemClick(null, 1, 1);

        // the user's data is reloaded in French, and the main screen comes back in French
        Activity account = AppDriver.start(AppDriver.nextStarted(main));
        final Activity reloaded = AppDriver.start(AppDriver.nextStarted(account));
        AppDriver.waitUntil("the language button", () -> reloaded.getWindow().getDecorView().findViewWithTag("title_language") != null);
        assertEquals("FR", ((Button) reloaded.getWindow().getDecorView().findViewWithTag("title_language")).getText().toString());
        AppDriver.pressMenu(reloaded);
        assertTrue(AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView()).contains("Param\u00e8tres"));
        assertTrue(AppDriver.serverRequest("MobilityAuthentication.asp", null, "userName=demo&passWord=demo1234&FormToken=f0rmt0k3n")[0]
                .contains("<userProductLang>FR</userProductLang><userDataLang>fr-fr</userDataLang>"));
    }

    @Test
    public void withoutNetworkTheLanguageStays() {
        ListView languages = openPopDown();
        AppDriver.setOnline(false);

        languages.performItemClick(null, 1, 1);
        AppDriver.idle(500);

        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Taps the language button of the title bar: the pop-down lists the server's languages. */
    private ListView openPopDown() {
        Button button = (Button) main.getWindow().getDecorView().findViewWithTag("title_language");
        assertEquals("EN", button.getText().toString());
        button.performClick();
        AppDriver.idle(200);
        ListView languages = LanguageSelector.languageDialog.getListView();
        assertTrue(LanguageSelector.languageDialog.isShowing());
        assertEquals("[English, Fran\u00e7ais]", String.valueOf(AppDriver.texts(languages)));
        return languages;
    }
}
