package mc.bluewave.cmap.tools.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.provider.Settings;
import android.widget.CheckBox;

import java.util.List;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.R;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.activities.Main_Entry;
import mc.bluewave.cmap.activities.UserAccount_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * A user who allowed the fingerprint gets the fingerprint dialog on the login screen of the
 * next start. The device has a sensor (Robolectric's FingerprintManager) and a key store.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintLoginTest {

    @Before
    public void device() {
        AppDriver.prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        sensor().setIsHardwareDetected(true);
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void recognizedFingerprintSignsInWithTheStoredCredentials() {
        sensor().setDefaultFingerprints(1);
        Activity account = nextStartWithFingerprintAllowed();
        assertTrue(dialogTexts(account).contains("Touch sensor"));

        sensor().authenticationSucceeds();
        AppDriver.waitUntil("the success message", () -> dialogTexts(account).contains("Authentication succeeded."));
        Activity validation = AppDriver.start(AppDriver.nextStarted(account));
        assertTrue(validation instanceof UserAccount_Activity);
        assertTrue(AppDriver.start(AppDriver.nextStarted(validation)) instanceof Main_Entry);
        assertEquals("demo", CmapApplication.currentUser.getUserName());
        // signed in on the server: the app's session cookie opens the portal's pages
        String cookie = AppDriver.sessionCookie();
        assertNotNull(cookie);
        assertFalse(AppDriver.serverRequest("dcview.asp?documentid=docs_mobility/welcome", cookie, null)[0].startsWith("cmd:"));
    }

    @Test
    public void unrecognizedFingerprintSignsNobodyIn() {
        sensor().setDefaultFingerprints(1);
        Activity account = nextStartWithFingerprintAllowed();

        sensor().authenticationFails();
        AppDriver.waitUntil("the failure message", () -> dialogTexts(account).contains("Cannot recognize your finger print. Please try again."));
        AppDriver.idle(1000);
        // no sign-in starts: the login screen stays
        assertNull(shadowOf(account).getNextStartedActivity());
        assertFalse(account.isFinishing());
    }

    @Test
    public void noEnrolledFingerprintLeadsToTheSecuritySettings() {
        Activity account = nextStartWithFingerprintAllowed();
        assertTrue(dialogTexts(account).contains("Please register your finger from security settings."));

        fingerprintDialog(account).getView().findViewById(R.id.open_settings).performClick();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(account).getNextStartedActivity().getAction());
    }

    private static ShadowFingerprintManager sensor() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    /** The demo user signs in allowing the fingerprint (not staying signed in); the app restarts. */
    private static Activity nextStartWithFingerprintAllowed() {
        Activity account = AppDriver.launchAndPickCountry(1, 1);
        ((CheckBox) AppDriver.latestDialog().findViewById(R.id.savepasseword)).setChecked(false);
        ((CheckBox) AppDriver.latestDialog().findViewById(R.id.allowbiometric)).setChecked(true);
        AppDriver.signIn(AppDriver.DEMO_LOGIN, AppDriver.DEMO_PASSWORD);
        AppDriver.start(AppDriver.nextStarted(account));
        AppDriver.destroyFinished();
        Activity again = AppDriver.start(AppDriver.nextStarted(AppDriver.relaunch()));
        AppDriver.waitUntil("the fingerprint dialog", () -> fingerprintDialog(again) != null && fingerprintDialog(again).getView() != null);
        AppDriver.show(again);
        return again;
    }

    private static FingerprintDialog fingerprintDialog(Activity activity) {
        return AppDriver.fragment(activity, FingerprintDialog.class);
    }

    private static List<String> dialogTexts(Activity activity) {
        return AppDriver.texts(fingerprintDialog(activity).getView());
    }
}
