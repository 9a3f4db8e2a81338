package mc.bluewave.cmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.util.List;

import mc.bluewave.cmap.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The system settings' "Manage space" button of the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageSpaceTest {

    @Before
    public void device() {
        AppDriver.prepareDevice();
    }

    /** True when the folder (or what is left of it) holds no file, only empty folders. */
    private static boolean noFileUnder(File folder) {
        File[] children = folder.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i].isFile() || !noFileUnder(children[i])) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void confirmedManageSpaceClearsTheAppData() {
        AppDriver.firstRun();
        Application app = RuntimeEnvironment.getApplication();
        final File files = app.getFilesDir();
        assertFalse(noFileUnder(files));

        // the activity the manifest names for the system's button
        Intent manage = new Intent().setClassName(app, app.getApplicationInfo().manageSpaceActivityName);
        AppDriver.start(manage);
        AlertDialog dialog = (AlertDialog) AppDriver.latestDialog();
        List<String> texts = AppDriver.texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Reset the application and sign out?"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppDriver.waitUntil("the stored files deleted", () -> noFileUnder(files));
        // nothing of the first run is left: the next start asks for the country again
        Activity start = AppDriver.relaunch();
        assertEquals(SelectCountry_Activity.class.getName(), AppDriver.nextStarted(start).getComponent().getClassName());
    }
}
