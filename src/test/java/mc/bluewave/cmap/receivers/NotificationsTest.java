package mc.bluewave.cmap.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.R;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.activities.HTML_Activity;
import mc.bluewave.cmap.fragments.HtmlFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The unread count in the title bar and the main menu, the notifications page that marks
 * them read, the document badges of the side menu, and push messages. The server's notifications
 * are carol's, whom no other test uses.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private static final String CAROL = "userName=carol&passWord=carol1234&FormToken=f0rmt0k3n";

    @Before
    public void device() {
        AppDriver.prepareDevice();
        AppDriver.allowHostedActivities();
    }

    @Test
    public void unreadCountShowsAndThePageMarksThemRead() {
        Activity main = signInCarolWith("Invoice", "Meeting");

        TextView badge = (TextView) main.findViewById(R.id.title_notif);
        assertTrue(badge.isShown());
        assertEquals("2", badge.getText().toString());
        AppDriver.pressMenu(main);
        assertTrue(AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView()).contains("Notifications"));
        AppDriver.latestDialog().dismiss();

        badge.performClick();

        final HTML_Activity page = AppDriver.hosted(main, HtmlFragment.class);
        AppDriver.waitUntil("the notifications page", () -> page.webView != null && shadowOf(page.webView).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(page.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<b>Invoice</b>") && html.contains("<b>Meeting</b>"));
        assertTrue(unreadOnServer().contains("<Result>0</Result>"));
    }

    @Test
    public void sideMenuShowsTheUnreadCountOfADocument() {
        Activity main = signInCarolWith("Welcome again");

        main.findViewById(R.id.title_back).performClick();

        View row = AppDriver.withText(CmapApplication.actionsContentView.getActionsContainer(), "Welcome");
        while (row.findViewById(R.id.notif) == null) {
            row = (View) row.getParent();
        }
        final TextView count = (TextView) row.findViewById(R.id.notif);
        AppDriver.waitUntil("the document's unread count", () -> count.isShown() && "1".equals(count.getText().toString()));
    }

    @Test
    public void pushMessageIsShownAsANotification() {
        AppDriver.firstRun();
        Application app = RuntimeEnvironment.getApplication();
        // after sign-in the app asks Google's service for a registration id
        Intent register = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if ("com.google.android.c2dm.intent.REGISTER".equals(started.getAction())) {
                register = started;
            }
        }
        assertNotNull(register);
        assertEquals("YOUR_SENDER_ID", register.getStringExtra("sender"));

        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-1"));
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "The sales report was updated"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppDriver.waitUntil("the notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("The sales report was updated", notification.extras.getString(Notification.EXTRA_TEXT));
        // a tap opens the notifications page on the screen in front
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CmapApplication.baseUrl + "MobilityNotificationPush.asp", tap.getStringExtra("Item_URL"));
    }

    /** Google's service broadcasts the intent to the app, whose receiver hands it to GCMIntentService. */
    private static void deliver(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        AppDriver.idle(100);
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
                Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
            }
        }
    }

    /** Carol's notifications on the server are the given ones (on the welcome document), unread; she signs in. */
    private static Activity signInCarolWith(String... titles) {
        String session = AppDriver.serverRequest("MobilityAuthentication.asp", null, CAROL)[1];
        AppDriver.serverRequest("MobilityNotificationPush.asp", session, null);
        for (String title : titles) {
            AppDriver.serverRequest("admin/notify/carol", null, "title=" + title + "&text=Read+me&document=docs_mobility/welcome");
        }
        Activity account = AppDriver.launchAndPickCountry(1, 1);
        AppDriver.signIn("carol", "carol1234");
        final Activity main = AppDriver.start(AppDriver.nextStarted(account));
        AppDriver.waitUntil("the unread count", () -> main.findViewById(R.id.title_notif).isShown());
        return main;
    }

    private static String unreadOnServer() {
        String session = AppDriver.serverRequest("MobilityAuthentication.asp", null, CAROL)[1];
        return AppDriver.serverRequest("MobilityProvider.asp?cmd=getNotificationCount", session, null)[0];
    }
}
