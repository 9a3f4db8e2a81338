package mc.bluewave.cmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main menu, the side menu, the fast bar and the shortcuts of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationShellTest {

    @Before
    public void device() {
        AppDriver.prepareDevice();
        AppDriver.allowHostedActivities();
    }

    @Test
    public void mainMenuEntriesLeadToTheirScreens() {
        Activity main = AppDriver.firstRun();

        AppDriver.pressMenu(main);
        Dialog menu = AppDriver.latestDialog();
        assertEquals(Arrays.asList("About", "Country", "Settings", "Password", "Notifications", "Launcher", "Index", "Sign out"), entries(menu));
        AppDriver.tapDialogEntry("Index");
        assertFalse(menu.isShowing());
        AppDriver.waitUntil("the index", () -> AppDriver.visibleTexts(main).contains("Sales report"));

        AppDriver.pressMenu(main);
        AppDriver.tapDialogEntry("Launcher");
        AppDriver.waitUntil("the launcher", () -> AppDriver.visibleTexts(main).contains("Stores"));
        AppDriver.pressMenu(main);
        AppDriver.tapDialogEntry("Settings");
        assertEquals(Setting.class.getName(), AppDriver.nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void titleBarButtonOpensTheSideMenu() {
        Activity main = AppDriver.firstRun();
        View button = main.findViewById(R.id.title_back);
        assertTrue(button.isShown());

        button.performClick();

        assertTrue(CmapApplication.actionsContentView.isActionsShown());
        List<String> menu = AppDriver.texts(CmapApplication.actionsContentView.getActionsContainer());
        assertTrue(menu.toString(), menu.containsAll(Arrays.asList("DEMO USER", "Home", "Main", "Welcome", "Manual", "Gallery")));
        AppDriver.tapText(CmapApplication.actionsContentView.getActionsContainer(), "Welcome");
        AppDriver.waitUntil("the welcome document", () -> "Welcome".contentEquals(((TextView) main.findViewById(R.id.title_text)).getText()));
        assertFalse(CmapApplication.actionsContentView.isActionsShown());
    }

    @Test
    public void fastBarTakesAShortcutMadeByALongPress() {
        Activity main = AppDriver.firstRun();
        View fastBar = main.findViewById(R.id.sculiste);
        assertEquals(Arrays.asList("Launcher", "Index", "Welcome", "Manual"), AppDriver.texts(fastBar));

        View documents = AppDriver.withText(main.findViewById(R.id.content_frame), "Documents");
        while (!documents.isLongClickable()) {
            documents = (View) documents.getParent();
        }
        documents.performLongClick();
        Dialog shortcut = AppDriver.latestDialog();
        assertTrue(AppDriver.texts(shortcut.getWindow().getDecorView()).contains("Shortcuts : Documents"));
        shortcut.findViewById(R.id.infastBar).performClick();
        shortcut.findViewById(R.id.save).performClick();

        assertEquals(Arrays.asList("Launcher", "Index", "Welcome", "Manual", "Documents"), AppDriver.texts(fastBar));
        // the shortcut is the user's own: kept on the device (written in the background) for the next start
        AppDriver.waitUntil("the stored shortcut", () -> mc.bluewave.cmap.tools.AppUtils.getNamedPreferences(main, "_items.db", true)
                .getString("_fastBar_scu", "").contains("Documents"));
        Activity account = AppDriver.start(AppDriver.nextStarted(AppDriver.relaunch()));
        Activity again = AppDriver.start(AppDriver.nextStarted(account));
        AppDriver.waitUntil("the fast bar", () -> AppDriver.texts(again.findViewById(R.id.sculiste)).contains("Documents"));
    }

    @Test
    public void withoutTheFeaturesNeitherSideMenuNorFastBarNorShortcuts() {
        String previous = AppDriver.serverRequest("admin/config", null, "ActivateSideMenu=false&FastBarActivated=false&CustomizationActivated=false")[0];
        try {
            Activity main = AppDriver.firstRun();
            assertFalse(main.findViewById(R.id.title_back).isShown());
            assertFalse(main.findViewById(R.id.sculiste).isShown());
            View documents = AppDriver.withText(main.findViewById(R.id.content_frame), "Documents");
            while (documents != null && !documents.isLongClickable()) {
                documents = documents.getParent() instanceof View ? (View) documents.getParent() : null;
            }
            if (documents != null) {
                documents.performLongClick();
            }
            assertNull(AppDriver.latestDialog());
        } finally {
            AppDriver.serverRequest("admin/config", null, previous);
        }
    }

    private static List<String> entries(Dialog menu) {
        android.widget.ListView list = AppDriver.first(menu.getWindow().getDecorView(), android.widget.ListView.class);
        String[] captions = new String[list.getCount()];
        for (int i = 0; i < captions.length; i++) {
            captions[i] = ((mc.bluewave.cmap.models.Item) list.getItemAtPosition(i)).getItemCaption();
        }
        return Arrays.asList(captions);
    }
}
