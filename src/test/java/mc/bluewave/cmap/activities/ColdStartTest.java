package mc.bluewave.cmap.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.view.View;

import java.io.File;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColdStartTest {

    static void show(String name, Activity a) {
        AppDriver.screenshot(a, new File("target/walk/" + name + ".png"));
        System.out.println("== " + a.getClass().getSimpleName() + " " + AppDriver.visibleTexts(a));
    }

    @Test
    public void launcherToMainScreen() {
        CmapApplication.skipCrashHandler = true;
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StartManager start = Robolectric.buildActivity(StartManager.class, launch).setup().get();
        show("1-start", start);
        Intent next = AppDriver.nextStarted(start, 10000);
        final Activity country = AppDriver.start(next);
        final Spinner spinner = (Spinner) country.findViewById(R.id.countrySpinner);
        AppDriver.waitUntil("countries", () -> spinner.getVisibility() == View.VISIBLE, 10000);
        show("2-country", country);
        spinner.setSelection(1);
        AppDriver.waitUntil("environments", () -> spinner.getAdapter().getCount() == 2 && country.findViewById(R.id.back).getVisibility() == View.VISIBLE, 10000);
        show("3-env", country);
        spinner.setSelection(1);
        AppDriver.waitUntil("done", () -> country.findViewById(R.id.btDone).getVisibility() == View.VISIBLE, 10000);
        show("4-done", country);
        country.findViewById(R.id.btDone).performClick();
        System.out.println("result " + shadowOf(country).getResultCode() + " " + shadowOf(country).getResultIntent());
        shadowOf(start).receiveResult(next, shadowOf(country).getResultCode(), shadowOf(country).getResultIntent());
        Intent account = AppDriver.nextStarted(start, 10000);
        System.out.println("NEXT " + account);
        final Activity user = AppDriver.start(account);
        show("6-user", user);
        AppDriver.waitUntil("login dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 10000);
        android.app.Dialog login = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("dialog " + login.getClass() + " " + AppDriver.texts(login.getWindow().getDecorView()));
        ((android.widget.EditText) login.findViewById(R.id.loggin)).setText("demo");
        ((android.widget.EditText) login.findViewById(R.id.passwd)).setText("demo1234");
        login.findViewById(R.id.Signin).performClick();
        Intent main = AppDriver.nextStarted(user, 20000);
        System.out.println("MAIN " + main);
        Activity home = AppDriver.start(main);
        show("7-main", home);

    }
}
