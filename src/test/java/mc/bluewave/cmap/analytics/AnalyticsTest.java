package mc.bluewave.cmap.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.jalravia.WaitTask;
import com.jalravia.WaitTaskDb;

import java.util.ArrayList;
import java.util.List;

import mc.bluewave.cmap.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Page hits for the configured analytics provider. The hit collector is a third party, so
 * it is given an address on this machine where nothing answers: the hits wait in the offline
 * queue, where they are checked.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Before
    public void device() {
        AppDriver.prepareDevice();
    }

    @Test
    public void pageOpenedOfflineWaitsInTheQueueAsAHit() {
        String previous = AppDriver.serverRequest("admin/config", null,
                "AnalyticsProvider=xiti&AnalyticsClientKey=5551&AnalyticsSubDomain=127.0.0.1:1")[0];
        try {
            openSettingsOffline();

            AppDriver.waitUntil("the settings hit", () -> queued().contains("http://127.0.0.1:1/hit.xiti?s=5551&p=Settings&cn=offline"));
        } finally {
            AppDriver.serverRequest("admin/config", null, previous);
        }
    }

    @Test
    public void withoutAProviderNothingIsTracked() {
        openSettingsOffline();
        AppDriver.idle(1000);

        assertEquals(new ArrayList<String>(), queued());
    }

    private static void openSettingsOffline() {
        Activity main = AppDriver.firstRun();
        AppDriver.setOnline(false);
        AppDriver.pressMenu(main);
        AppDriver.tapDialogEntry("Settings");
        AppDriver.start(AppDriver.nextStarted(main));
    }

    private static List<String> queued() {
        List<String> urls = new ArrayList<>();
        for (WaitTask task : new WaitTaskDb(RuntimeEnvironment.getApplication()).getAll()) {
            urls.add(task.getUrl());
        }
        return urls;
    }
}
