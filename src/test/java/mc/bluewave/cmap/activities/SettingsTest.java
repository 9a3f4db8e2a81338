package mc.bluewave.cmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import mc.bluewave.cmap.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings screen from the main menu; changes go to the server, a new language reloads the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Activity main;

    @Before
    public void openMainScreen() {
        AppDriver.prepareDevice();
        main = AppDriver.firstRun();
    }

    @After
    public void restoreDemoSettings() {
        AppDriver.serverRequest("MobilitySetting.asp", demoSignIn()[1], "Currency=EUR&Language=EN&DataLanguage=en-gb");
    }

    @Test
    public void currencyChangeIsStoredOnTheServer() {
        PreferenceActivity settings = openSettings();
        ListPreference currency = (ListPreference) settings.findPreference("Currency");
        assertEquals("EUR", currency.getSummary());

        choose(settings, currency, "USD");

        AppDriver.waitUntil("the new currency", () -> "USD".equals(currency.getSummary()));
        assertEquals("USD", CmapApplication.currentUser.getCurrency());
        assertTrue(demoSignIn()[0].contains("<UserCurrency>USD</UserCurrency>"));
    }

    @Test
    public void languageChangeReloadsTheAppInThatLanguage() {
        PreferenceActivity settings = openSettings();

        choose(settings, (ListPreference) settings.findPreference("Language"), "Fran\u00e7ais");

        // the account screen reloads the user's data in the new language, then the main screen shows
        Activity account = AppDriver.start(AppDriver.nextStarted(settings));
        Activity reloaded = AppDriver.start(AppDriver.nextStarted(account));
        AppDriver.pressMenu(reloaded);
        assertTrue(AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView()).contains("Param\u00e8tres"));
        assertTrue(demoSignIn()[0].contains("<userProductLang>FR</userProductLang><userDataLang>fr-fr</userDataLang>"));
    }

    @Test
    public void withoutNetworkAChangeIsNotMade() {
        PreferenceActivity settings = openSettings();
        ListPreference currency = (ListPreference) settings.findPreference("Currency");
        AppDriver.setOnline(false);

        choose(settings, currency, "GBP");

        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
        assertEquals("EUR", currency.getSummary());
        assertEquals("EUR", CmapApplication.currentUser.getCurrency());
        assertTrue(demoSignIn()[0].contains("<UserCurrency>EUR</UserCurrency>"));
    }

    /** Main menu, Settings: the settings screen once its preferences are built. */
    private PreferenceActivity openSettings() {
        AppDriver.pressMenu(main);
        AppDriver.tapDialogEntry("Settings");
        final PreferenceActivity settings = AppDriver.start(AppDriver.nextStarted(main));
        AppDriver.waitUntil("the preferences", () -> settings.findPreference("Currency") != null);
        return settings;
    }

    /** Taps the preference's row and the entry in the list it opens. */
    private static void choose(PreferenceActivity settings, ListPreference preference, String entry) {
        ListView rows = settings.getListView();
        for (int position = 0; position < rows.getCount(); position++) {
            if (rows.getItemAtPosition(position) == preference) {
                rows.performItemClick(null, position, position);
            }
        }
        AppDriver.idle(200);
        AppDriver.tapDialogEntry(entry);
        AppDriver.idle(200);
    }

    /** The demo user signs in as another client: the user's context as the server now sends it, and a session. */
    private static String[] demoSignIn() {
        return AppDriver.serverRequest("MobilityAuthentication.asp", null, "userName=demo&passWord=demo1234&FormToken=f0rmt0k3n");
    }
}
