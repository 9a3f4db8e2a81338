package mc.bluewave.cmap.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.activities.HTML_Activity;
import mc.bluewave.cmap.tools.browser.JsBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** A form a page posts while offline is kept, then uploaded when the connection returns. */
@RunWith(RobolectricTestRunner.class)
public class OfflineFormsTest {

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
    public void formPostedOfflineIsUploadedWhenTheConnectionReturns() throws Exception {
        final JsBridge bridge = AppDriver.bridge(page);
        network(false);
        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
        assertFalse(AppDriver.fromPage(bridge::onLine));

        String visit = UUID.randomUUID().toString();
        JSONObject reply = new JSONObject(AppDriver.fromPage(() -> bridge.post("[{\"url\":\"Visit.asp\",\"data\":{\"visit\":\"" + visit + "\"}}]")));
        assertTrue(reply.getBoolean("complete"));
        assertEquals("The form was saved", reply.getString("message"));
        AppDriver.idle(1000);
        assertFalse(AppDriver.submissions().contains(visit));

        network(true);
        AppDriver.waitUntil("the queued form on the server", () -> AppDriver.submissions().contains("demo /cmap/Visit.asp {} {\"visit\":\"" + visit + "\"}"));
    }

    @Test
    public void entryWithNoDataIsNotSaved() throws Exception {
        final JsBridge bridge = AppDriver.bridge(page);
        JSONObject reply = new JSONObject(AppDriver.fromPage(() -> bridge.post("[{\"url\":\"Visit.asp\"}]")));
        assertFalse(reply.getBoolean("complete"));
        assertEquals("The form could not be saved", reply.getString("message"));
        java.util.List<?> queued = new mc.bluewave.cmap.core.CatalogStore(main).loadForms();
        assertTrue(queued == null || queued.isEmpty());
    }

    @Test
    public void commandLinksThatNeedTheNetworkAreRefusedOffline() {
        network(false);
        ShadowToast.reset();
        String visit = UUID.randomUUID().toString();
        AppDriver.followLink(page, "cmd:postdata{%22url%22:%22PostData.asp%22,%22querystring%22:%22visit=" + visit + "%22}");
        AppDriver.idle(1000);
        assertEquals("No connection", ShadowToast.getTextOfLatestToast());

        network(true);
        AppDriver.idle(1000);
        assertFalse(AppDriver.submissions().contains(visit));
    }

    /** The device loses or regains its Wi-Fi: the state changes, then the system broadcasts it. */
    private static void network(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        AppDriver.idle(500);
    }
}
