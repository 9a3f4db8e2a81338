package mc.bluewave.cmap.tools.securestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the app keeps (credentials, server address, catalog) is encrypted on disk and reads back. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedPreferencesTest {

    @Before
    public void device() {
        AppDriver.prepareDevice();
    }

    @Test
    public void storedCredentialsAndCatalogAreEncryptedAndReadBack() throws IOException {
        AppDriver.firstRun();
        String config = onDisk("_config.db"), items = onDisk("_items.db");

        for (String clear : new String[] {"demo1234", ">demo<", "loggin", "password", CmapApplication.baseUrl}) {
            assertFalse(clear + " in clear on disk", config.contains(clear));
        }
        assertTrue(items.length() > 1000);
        assertFalse("catalog titles in clear on disk", items.contains("Welcome"));
        AppPrefs prefs = AppPrefs.create(RuntimeEnvironment.getApplication());
        CmapApplication.loginPassword = null;
        assertEquals("demo", prefs.getStoredLogin());
        assertEquals("demo1234", prefs.getPassword());
    }

    private static String onDisk(String name) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Path file = app.getDataDir().toPath().resolve("shared_prefs/" + app.getPackageName() + "." + name + ".xml");
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
