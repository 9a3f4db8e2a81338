package mc.bluewave.cmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.e.ErrorCallback;
import mc.bluewave.cmap.models.CrashReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The application's handler for uncaught exceptions. Its work (a toast, a relaunch alarm,
 * then System.exit) would end the test's JVM, so only its installation is checked here.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlingTest {

    @Before
    public void device() {
        AppDriver.prepareDevice();
    }

    @After
    public void restore() {
        CmapApplication.crashReporter = null;
    }

    @Test
    public void startedAppCatchesUncaughtExceptionsItself() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        assertEquals(CmapApplication.class, handler.getClass().getEnclosingClass());
    }

    @Test
    public void registeredCrashReporterTakesOver() {
        final List<Application> created = new ArrayList<>();
        CmapApplication.crashReporter = new ErrorCallback() {
            @Override
            public void reportCrash(Throwable ex, CrashReport.Priority priority) {
            }

            @Override
            public void onApplicationCreated(Application application) {
                created.add(application);
            }
        };
        Thread.UncaughtExceptionHandler before = (thread, exception) -> { };
        Thread.setDefaultUncaughtExceptionHandler(before);

        // the process starts again with the reporter registered
        RuntimeEnvironment.getApplication().onCreate();

        assertEquals(1, created.size());
        assertSame(RuntimeEnvironment.getApplication(), created.get(0));
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
    }
}
