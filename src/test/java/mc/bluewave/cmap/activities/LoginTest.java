package mc.bluewave.cmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.R;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.fragments.HtmlFragment;
import mc.bluewave.cmap.parsers.UserContextParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Classic login as the server configures it; stay signed in on the next start; lost password; web sign-in on the portal's page. */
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

        assertEquals(CmapApplication.baseUrl + "LostPassword.asp", shadowOf(AppDriver.page(page).webView).getLastLoadedUrl());
    }

    @Test
    public void webSignInOnThePortalsPageReachesTheMainScreen() {
        String previous = AppDriver.serverRequest("admin/config", null, "AuthenticationType=web")[0];
        try {
            Activity start = AppDriver.launch();
            AppDriver.pickCountry(start, 2, 1);
            Activity main = AppDriver.start(AppDriver.nextStarted(AppDriver.start(AppDriver.nextStarted(start))));
            HTML_Activity page = AppDriver.hosted(main, HtmlFragment.class);
            AppDriver.waitUntil("the sign-in page", () -> page.webView != null && shadowOf(page.webView).getLastLoadDataWithBaseURL() != null);
            // the page posts its form, hidden fields included, with the web view's cookies
            String fields = "";
            Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(shadowOf(page.webView).getLastLoadDataWithBaseURL().data);
            while (hidden.find()) {
                fields += "&" + hidden.group(1) + "=" + hidden.group(2);
            }
            String[] refused = AppDriver.serverRequest("login.asp", CookieManager.getInstance().getCookie(CmapApplication.baseUrl), "userName=carol&passWord=wrong" + fields);
            assertTrue(refused[0].contains("Invalid login or password") && refused[0].contains("<form"));
            assertNull(refused[1]);

            String[] signedIn = AppDriver.serverRequest("login.asp", CookieManager.getInstance().getCookie(CmapApplication.baseUrl), "userName=carol&passWord=carol1234" + fields);
            CookieManager.getInstance().setCookie(CmapApplication.baseUrl, signedIn[1]);
            // the page it goes on to sends the web view to the app's command
            AppDriver.followLink(page, AppDriver.serverRequest(signedIn[0], CookieManager.getInstance().getCookie(CmapApplication.baseUrl), null)[0]);
            Activity account = AppDriver.start(AppDriver.nextStarted(AppDriver.start(AppDriver.nextStarted(main))));
            assertEquals(Main_Entry.class.getName(), AppDriver.nextStarted(account).getComponent().getClassName());
            assertEquals("carol", CmapApplication.currentUser.getUserName());
            assertEquals("Demo Monaco", CmapApplication.environmentLabel);
            // the app holds the session the page started, and the server keeps it
            assertTrue(AppDriver.sessionCookie().contains(signedIn[1].split("=")[1]));
            assertFalse(AppDriver.serverRequest("dcview.asp?documentid=docs_mobility/welcome", signedIn[1], null)[0].startsWith("cmd:"));
        } finally {
            AppDriver.serverRequest("admin/config", null, previous);
        }
    }

    @Test
    public void userContextKeepsTextThatTheParserDeliversInPieces() {
        AppDriver.firstRun();
        StringBuilder picture = new StringBuilder();
        while (picture.length() < 40000) {
            picture.append("iVBORw0KGgoAAAANSUhEUgAA");
        }
        // the reply of the sign-in, as HttpRequestManager hands it on, with a long picture and an escaped character
        new UserContextParser(RuntimeEnvironment.getApplication(), AppPrefs.create(RuntimeEnvironment.getApplication()),
                "<UserContext><userUID>42</userUID><userName>demo</userName><userFullName>Demo &amp; Co</userFullName>"
                + "<PictureData>" + picture + "</PictureData></UserContext>");

        assertEquals("Demo & Co", CmapApplication.currentUser.getUserFullName());
        assertEquals(picture.toString(), CmapApplication.currentUser.getBase64_UserSideMenuIcon());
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
