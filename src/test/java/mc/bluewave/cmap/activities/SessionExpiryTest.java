package mc.bluewave.cmap.activities;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import mc.bluewave.cmap.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server ended the session and answers 302 Location: cmd:authenticate; the app signs in
 * again with the stored credentials and reloads the page. Uses alice (her password may change).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionExpiryTest {

    private Activity main;
    private HTML_Activity page;

    @Before
    public void device() {
        AppDriver.prepareDevice();
        AppDriver.allowHostedActivities();
    }

    @After
    public void restorePassword() {
        AppDriver.changePasswordOnServer("alice", "alice5678", "alice1234");
    }

    @Test
    public void expiredSessionSignsInAgainAndReloadsThePage() {
        String ended = welcomePageWithEndedSession();
        String url = shadowOf(page.webView).getLastLoadedUrl();
        page.webView.loadUrl("about:blank");

        Activity account = reconnect();
        AppDriver.waitUntil("the sign-in to end", account::isFinishing);
        AppDriver.returnTo(main);

        assertNotNull(AppDriver.sessionCookie());
        assertNotEquals(ended, AppDriver.sessionCookie());
        AppDriver.waitUntil("the page to reload", () -> url.equals(shadowOf(page.webView).getLastLoadedUrl()));
    }

    @Test
    public void passwordChangedElsewhereAsksForTheLogin() {
        welcomePageWithEndedSession();
        AppDriver.changePasswordOnServer("alice", "alice1234", "alice5678");

        reconnect();
        AppDriver.waitUntil("the login form", () -> AppDriver.latestDialog() != null
                && AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView()).contains("Invalid login or password"));
        assertTrue(AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView()).contains("alice"));
    }

    /** Alice reads the Welcome page, then the server ends her session; returns its cookie. */
    private String welcomePageWithEndedSession() {
        Activity account = AppDriver.launchAndPickCountry(1, 1);
        AppDriver.signIn("alice", "alice1234");
        main = AppDriver.start(AppDriver.nextStarted(account));
        AppDriver.destroyFinished();
        AppDriver.tapText(main.getWindow().getDecorView(), "Welcome");
        page = AppDriver.page(main);
        String ended = AppDriver.sessionCookie();
        AppDriver.serverRequest("MobilityLogout.asp", ended, null);
        return ended;
    }

    /** The user follows a link, the server redirects to cmd:authenticate; returns the account screen. */
    private Activity reconnect() {
        AppDriver.followLink(page, "cmd:authenticate");
        Activity start = AppDriver.start(AppDriver.nextStarted(main));
        Activity account = AppDriver.start(AppDriver.nextStarted(start));
        AppDriver.show(account);
        return account;
    }
}
