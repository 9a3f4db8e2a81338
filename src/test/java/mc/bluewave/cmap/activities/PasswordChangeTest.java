package mc.bluewave.cmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Password change from the main menu with the server's policy; refused; forced. Uses alice and bob. */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {

    static final String OLD = "alice1234", NEW = "alice5678", BOB = "bob12345", BOB_NEW = "bob56789";

    @Before
    public void device() {
        AppDriver.prepareDevice();
        AppDriver.allowHostedActivities();
    }

    @After
    public void restorePassword() {
        AppDriver.changePasswordOnServer("alice", NEW, OLD);
        AppDriver.changePasswordOnServer("bob", BOB_NEW, BOB);
    }

    /** Alice stays signed in; on the next start she changes her password and stays signed in. */
    @Test
    public void voluntaryChangeFromTheMainMenu() {
        signedInAsAlice();
        AppDriver.destroyFinished();
        Activity account = AppDriver.start(AppDriver.nextStarted(AppDriver.relaunch()));
        Activity main = AppDriver.start(AppDriver.nextStarted(account));
        AppDriver.pressMenu(main);
        AppDriver.tapDialogEntry("Password");
        Activity splash = AppDriver.start(AppDriver.nextStarted(main));
        Dialog dialog = AppDriver.latestDialog();
        AppDriver.show(splash);
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).contains("At least 8 characters, including one digit."));

        submit(dialog, OLD, NEW, NEW);
        AppDriver.waitUntil("the screen to close", splash::isFinishing);
        assertTrue("the server holds the new password", AppDriver.changePasswordOnServer("alice", NEW, OLD));
        AppDriver.pressMenu(main);
        assertTrue("still signed in", AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView()).contains("Password"));
    }

    @Test
    public void refusedChangeKeepsThePassword() {
        Activity main = signedInAsAlice();
        AppDriver.pressMenu(main);
        AppDriver.tapDialogEntry("Password");
        Activity splash = AppDriver.start(AppDriver.nextStarted(main));
        Dialog dialog = AppDriver.latestDialog();

        submit(dialog, OLD, "short1", "short1");
        AppDriver.waitUntil("the refusal", () -> "The password could not be changed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(splash.isFinishing());
        assertEquals("", ((EditText) dialog.findViewById(R.id.passwd)).getText().toString());
        assertTrue("the server keeps the password", AppDriver.changePasswordOnServer("alice", OLD, OLD));
    }

    @Test
    public void pageDemandsAChange() {
        Activity main = signedInAsAlice();
        AppDriver.tapText(main.getWindow().getDecorView(), "Welcome");
        AppDriver.followLink(AppDriver.page(main), "cmd:mustchangepassword");
        Activity splash = AppDriver.start(AppDriver.nextStarted(main));
        AppDriver.show(splash);

        Dialog dialog = AppDriver.latestDialog();
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).contains("New password : (*)"));
        dialog.onBackPressed();
        assertTrue("a forced change can't be left", dialog.isShowing() && !splash.isFinishing());
    }

    /** Bob's posts are refused until he replaces the password the administrator gave him. */
    @Test
    public void errorDemandingAChangeLeadsToTheChangeThenSignsInWithTheNewPassword() {
        Activity account = AppDriver.launchAndPickCountry(1, 1);
        AppDriver.signIn("bob", BOB);
        Activity main = AppDriver.start(AppDriver.nextStarted(account));
        AppDriver.show(main);
        AppDriver.tapText(main.getWindow().getDecorView(), "Welcome");
        AppDriver.followLink(AppDriver.page(main), "cmd:postdata{\"url\":\"PostData.asp\",\"querystring\":\"visit=welcome\"}");
        AppDriver.waitUntil("the server's error", () -> AppDriver.latestDialog() != null
                && AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView()).contains("Change the password the administrator gave you first."));
        AppDriver.latestDialog().findViewById(R.id.ok).performClick();

        Activity splash = AppDriver.start(AppDriver.nextStarted(main));
        submit(AppDriver.latestDialog(), BOB, BOB_NEW, BOB_NEW);
        Activity again = AppDriver.start(AppDriver.nextStarted(splash));
        AppDriver.show(again);
        assertTrue(AppDriver.start(AppDriver.nextStarted(again)) instanceof Main_Entry);
        assertEquals("bob", CmapApplication.currentUser.getUserName());
        assertTrue("the server holds the new password", AppDriver.changePasswordOnServer("bob", BOB_NEW, BOB));
    }

    private static Activity signedInAsAlice() {
        Activity account = AppDriver.launchAndPickCountry(1, 1);
        AppDriver.signIn("alice", OLD);
        Activity main = AppDriver.start(AppDriver.nextStarted(account));
        AppDriver.show(main);
        return main;
    }

    private static void submit(Dialog dialog, String old, String password, String confirm) {
        ((EditText) dialog.findViewById(R.id.loggin)).setText(old);
        ((EditText) dialog.findViewById(R.id.passwd)).setText(password);
        ((EditText) dialog.findViewById(R.id.confirm)).setText(confirm);
        dialog.findViewById(R.id.Signin).performClick();
    }
}
