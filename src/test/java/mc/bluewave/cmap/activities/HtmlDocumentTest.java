package mc.bluewave.cmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import mc.bluewave.cmap.AppDriver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A catalog document in the WebView, with the session cookies and the page's JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class HtmlDocumentTest {

    private Activity main;
    private HTML_Activity page;

    @Before
    public void openWelcome() {
        AppDriver.prepareDevice();
        AppDriver.allowHostedActivities();
        main = AppDriver.firstRun();
        page = AppDriver.openPage(main, "Welcome");
    }

    @Test
    public void documentLoadsWithTheSessionOfTheApp() {
        String url = shadowOf(page.webView).getLastLoadedUrl();
        assertEquals(CmapApplication.baseUrl + "dcview.asp?documentid=docs_mobility/welcome", url);
        assertTrue(page.webView.getSettings().getUserAgentString().endsWith(" bws_apmobility"));
        // the WebView sends the app's session cookie, with which the server serves the user's page
        String cookie = CookieManager.getInstance().getCookie(url);
        assertEquals(AppDriver.sessionCookie(), cookie);
        assertTrue(AppDriver.serverRequest("dcview.asp?documentid=docs_mobility/welcome", cookie, null)[0]
                .contains("This portal serves Demo User"));
        assertTrue(AppDriver.bridge(page).onLine());
    }

    @Test
    public void formPostedThroughTheBridgeReachesTheServer() throws Exception {
        final String visit = UUID.randomUUID().toString();
        String reply = AppDriver.fromPage(() -> AppDriver.bridge(page).post("[{\"url\":\"Customer.asp\",\"data\":{\"customer\":\"" + visit + "\"}},"
                + "{\"url\":\"Visit.asp\",\"data\":{\"visit\":\"" + visit + "\"}}]"));

        JSONObject result = new JSONObject(reply);
        assertTrue(result.getBoolean("complete"));
        assertEquals("The form was saved", result.getString("message"));
        // the dependency first, then the form, each as its JSON body, in the user's session
        String received = AppDriver.submissions();
        int customer = received.indexOf("demo /cmap/Customer.asp {} {\"customer\":\"" + visit + "\"}");
        int form = received.indexOf("demo /cmap/Visit.asp {} {\"visit\":\"" + visit + "\"}");
        assertTrue(received, customer >= 0 && form > customer);
    }

    @Test
    public void linksOfThePageOpenDocumentsNativelyAndOtherSitesWithoutTheBridge() {
        AppDriver.followLink(page, CmapApplication.baseUrl + "dcview.asp?documentid=docs_mobility/brochure/page2");
        page = AppDriver.nextPage(main, page);
        assertEquals(CmapApplication.baseUrl + "dcview.asp?documentid=docs_mobility/brochure/page2", shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(AppDriver.visibleTexts(main).contains("Brochure page 2"));

        AppDriver.followLink(page, "http://example.org/news");
        page = AppDriver.nextPage(main, page);
        assertEquals("http://example.org/news", shadowOf(page.webView).getLastLoadedUrl());
        assertNull(shadowOf(page.webView).getJavascriptInterface("__cmap"));
        // the document stays underneath: back returns to it
        main.onBackPressed();
        AppDriver.waitUntil("the document again", () -> AppDriver.visibleTexts(main).contains("Brochure page 2"));
    }

    @Test
    public void otherSiteWhoseCertificateFailsIsNotLoaded() {
        AppDriver.followLink(page, "https://example.org/news");
        page = AppDriver.nextPage(main, page);
        final List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        shadowOf(page.webView).getWebViewClient().onReceivedSslError(page.webView, handler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://example.org/news"));

        // the user is warned; even the positive button does not load the page over that connection
        ((AlertDialog) AppDriver.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil("the answer to the WebView", () -> !answers.isEmpty());
        assertEquals(Arrays.asList("cancel"), answers);
    }

    @Test
    public void pageSetsTheHeaderTitle() throws Exception {
        // a page reached inside the document (not the document itself) names itself in the header
        AppDriver.followLink(page, CmapApplication.baseUrl + "MobilityNotificationPush.asp");
        shadowOf(page.webView).setCanGoBack(true);
        AppDriver.fromPage(() -> {
            AppDriver.bridge(page).setHeaderTitle("My notifications");
            return null;
        });
        AppDriver.waitUntil("the page title in the header", () -> AppDriver.visibleTexts(main).contains("My notifications"));
    }

    @Test
    public void cachedUserIsValidatedAgainstTheStoredCredentials() throws Exception {
        AppDriver.fromPage(() -> {
            AppDriver.bridge(page).setCachedUser("demo", "demo1234", false, true);
            return null;
        });
        assertFalse(AppDriver.fromPage(() -> AppDriver.bridge(page).validateCachedUser("demo", "wrong", false, true)));
        AppDriver.waitUntil("the login error", () -> "Invalid login or password".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(AppDriver.fromPage(() -> AppDriver.bridge(page).validateCachedUser("demo", "demo1234", false, true)));
        Intent next = AppDriver.nextStarted(main);
        assertEquals(UserAccount_Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("ValidateCachedUser", false));
    }
}
