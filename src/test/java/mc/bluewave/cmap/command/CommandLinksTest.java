package mc.bluewave.cmap.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.activities.HTML_Activity;
import mc.bluewave.cmap.activities.StartManager;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.fragments.HtmlFragment;
import mc.bluewave.cmap.fragments.details.MapDispatchFragment;
import mc.bluewave.cmap.models.DocumentNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The cmd: links (and other schemes) a page hands to the app, each command family. */
@RunWith(RobolectricTestRunner.class)
public class CommandLinksTest {

    private static final java.util.List<String> LAUNCHER = java.util.Arrays.asList("Welcome", "Documents", "Gallery", "Stores");

    private Activity main;
    private HTML_Activity page;

    @Before
    public void device() {
        AppDriver.prepareDevice();
        AppDriver.allowHostedActivities();
    }

    @Test
    public void postDataSendsTheFormToTheServer() {
        openWelcome(AppDriver.DEMO_LOGIN, AppDriver.DEMO_PASSWORD);
        String visit = UUID.randomUUID().toString();
        AppDriver.followLink(page, "cmd:postdata{%22url%22:%22PostData.asp%22,%22querystring%22:%22visit=" + visit + "%22}");

        waitForToast("Sent");
        assertTrue(AppDriver.submissions().contains("demo /cmap/PostData.asp {visit=" + visit + ", FormToken=f0rmt0k3n}"));

        // a post the server refuses shows the server's error
        AppDriver.followLink(page, "cmd:postdata{%22url%22:%22MobilitySetting.asp%22,%22querystring%22:%22visit=" + visit + "%22}");
        AppDriver.waitUntil("the server's error", () -> dialogTexts().contains("No known setting in the request"));

        // a bare flag in the query string is sent with an empty value
        AppDriver.followLink(page, "cmd:postdata{%22url%22:%22PostData.asp%22,%22querystring%22:%22visit=" + visit + "&draft%22}");
        AppDriver.waitUntil("the flagged post", () -> AppDriver.submissions().contains("demo /cmap/PostData.asp {visit=" + visit + ", draft=, FormToken=f0rmt0k3n}"));
    }

    @Test
    public void phoneLinksDialAndCallMePostsFirst() throws Exception {
        openWelcome(AppDriver.DEMO_LOGIN, AppDriver.DEMO_PASSWORD);
        deviceHandles(Intent.ACTION_VIEW, "tel");
        AppDriver.followLink(page, "tel:+37790000001");
        assertDial("tel:+37790000001");

        // the number typed in the call-me dialog reaches the server as typed
        String call = UUID.randomUUID().toString();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppDriver.followLink(page, "cmd:callme{%22url%22:%22CallMe.asp%22,%22querystring%22:%22call=" + call
                + "%22,%22params%22:{%22number%22:%22$MOBILE_NUMBER%22},%22confirmphonenumber%22:%22true%22,%22phonetocall%22:%22+37790000002%22}");
        AppDriver.waitUntil("the number dialog", () -> dialogTexts().toString().contains("Which number should we call?"));
        AppDriver.first(AppDriver.latestDialog().getWindow().getDecorView(), EditText.class).setText("+377 6 12 34 56 78");
        AppDriver.tapText(AppDriver.latestDialog().getWindow().getDecorView(), "OK");
        waitForToast("Sent");
        assertTrue(AppDriver.submissions(), AppDriver.submissions().contains("demo /cmap/CallMe.asp {call=" + call + ", number=+377 6 12 34 56 78, FormToken=f0rmt0k3n}"));
        assertDial("tel:+37790000002");
    }

    @Test
    public void cameraMediaUploadsThePickedImage() throws Exception {
        openWelcome(AppDriver.DEMO_LOGIN, AppDriver.DEMO_PASSWORD);
        deviceHandles(Intent.ACTION_CHOOSER, null);
        Uri picked = galleryImage();
        String doc = UUID.randomUUID().toString();
        AppDriver.followLink(page, "cmd:getCameraMedia{%22url%22:%22Upload.asp%22,%22max%22:1,%22defaultView%22:2,%22querystring%22:%22doc="
                + doc + "%22}");

        // "choose from storage": photo or video, then the system picker for an image
        AppDriver.waitUntil("the media type choice", () -> AppDriver.latestDialog() != null);
        AppDriver.tapDialogEntry("Photo");
        Intent chooser = AppDriver.nextStarted(main);
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        waitForToast("Upload complete");
        assertTrue(AppDriver.submissions(), AppDriver.submissions().contains("demo /cmap/Upload.asp {doc=" + doc
                + ", FormToken=f0rmt0k3n} file_0(" + imageFile().length() + " bytes)"));

        // asking for another file, then cancelling the picker, still uploads the file picked first
        String second = UUID.randomUUID().toString();
        AppDriver.followLink(page, "cmd:getCameraMedia{%22url%22:%22Upload.asp%22,%22max%22:2,%22defaultView%22:2,%22querystring%22:%22doc="
                + second + "%22}");
        AppDriver.waitUntil("the media type choice", () -> AppDriver.latestDialog() != null);
        AppDriver.tapDialogEntry("Photo");
        shadowOf(main).receiveResult(AppDriver.nextStarted(main), Activity.RESULT_OK, new Intent().setData(picked));
        AppDriver.waitUntil("the question for another file", () -> dialogTexts().contains("Yes"));
        AppDriver.tapText(AppDriver.latestDialog().getWindow().getDecorView(), "Yes");
        AppDriver.waitUntil("the media type choice", () -> dialogTexts().contains("Photo"));
        AppDriver.tapDialogEntry("Photo");
        shadowOf(main).receiveResult(AppDriver.nextStarted(main), Activity.RESULT_CANCELED, null);
        AppDriver.waitUntil("the first file's upload", () -> AppDriver.submissions().contains("demo /cmap/Upload.asp {doc=" + second
                + ", FormToken=f0rmt0k3n} file_0(" + imageFile().length() + " bytes)"));
    }

    @Test
    public void navigationLinksOpenItemsPagesAndTheStartScreen() {
        openWelcome(AppDriver.DEMO_LOGIN, AppDriver.DEMO_PASSWORD);
        AppDriver.followLink(page, "cmd:launchCatalogItem{%22url%22:%22docs_mobility/brochure/page1%22,%22querystring%22:%22tab=2%22}");
        page = AppDriver.nextPage(main, page);
        assertEquals(CmapApplication.baseUrl + "dcview.asp?documentid=docs_mobility/brochure/page1&tab=2", url());
        assertTrue(AppDriver.visibleTexts(main).contains("Brochure page 1"));

        // another host's page opens as an external page
        AppDriver.followLink(page, "cmd:OpenURL{%22url%22:%22http://example.org/offer%22}");
        page = AppDriver.nextPage(main, page);
        assertEquals("http://example.org/offer", url());

        // the launcher replaces the page; the start page (launcher mode) comes as a new screen
        AppDriver.followLink(page, "cmd:goToLauncher");
        AppDriver.waitUntil("the launcher", () -> AppDriver.fragment(main, HtmlFragment.class) == null
                && AppDriver.visibleTexts(main).containsAll(LAUNCHER));
        page = AppDriver.openPage(main, "Welcome");
        AppDriver.followLink(page, "cmd:goToStartPage");
        Activity start = AppDriver.start(AppDriver.nextStarted(main));
        assertTrue(AppDriver.visibleTexts(start).containsAll(LAUNCHER));
    }

    @Test
    public void termsAreShownThenAcceptedBackToTheDocument() {
        openWelcome(AppDriver.DEMO_LOGIN, AppDriver.DEMO_PASSWORD);
        AppDriver.followLink(page, "cmd:displaytermsandconditions{%22URLSuffix%22:%22docs_mobility/welcome%22}");
        page = AppDriver.nextPage(main, page);
        assertEquals(CmapApplication.baseUrl + "MobilityTermsAndConditions.asp?tnc=docs_mobility/welcome", url());
        assertTrue(AppDriver.visibleTexts(main).contains("Terms and conditions"));

        AppDriver.followLink(page, "cmd:termsandconditionaccepted");
        waitForToast("Terms accepted");
        page = AppDriver.nextPage(main, page);
        assertEquals(CmapApplication.baseUrl + "dcview.asp?documentid=docs_mobility/welcome", url());
    }

    @Test
    public void logoffEndsTheSessionAfterConfirmation() {
        openWelcome(AppDriver.DEMO_LOGIN, AppDriver.DEMO_PASSWORD);
        String session = AppDriver.sessionCookie();
        AppDriver.followLink(page, "cmd:logoff");
        AppDriver.waitUntil("the sign-out question", () -> dialogTexts().toString().contains("Do you want to sign out?"));
        AppDriver.tapText(AppDriver.latestDialog().getWindow().getDecorView(), "OK");

        Intent next = AppDriver.nextStarted(main);
        assertEquals(StartManager.class.getName(), next.getComponent().getClassName());
        assertEquals("cmd:authenticate", AppDriver.serverRequest("dcview.asp?documentid=docs_mobility/welcome", session, null)[0]);
    }

    @Test
    public void resetAppNeedsTheResetRight() {
        openWelcome("alice", "alice1234");
        AppDriver.followLink(page, "cmd:resetApp");
        waitForToast("You may not reset the application");
        assertNull(AppDriver.latestDialog());
    }

    @Test
    public void resetAppWipesTheAppAndStartsAgain() {
        openWelcome(AppDriver.DEMO_LOGIN, AppDriver.DEMO_PASSWORD);
        AppDriver.followLink(page, "cmd:resetApp");
        AppDriver.waitUntil("the reset question", () -> dialogTexts().toString().contains("Reset the application and sign out?"));
        AppDriver.tapText(AppDriver.latestDialog().getWindow().getDecorView(), "Yes");

        // the restarted app knows no environment any more: it asks for the country again
        Activity start = AppDriver.start(AppDriver.nextStarted(main));
        assertEquals("mc.bluewave.cmap.activities.SelectCountry_Activity", AppDriver.nextStarted(start).getComponent().getClassName());
    }

    @Test
    public void refreshLinksReloadTagsAndDocumentCounts() {
        openWelcome(AppDriver.DEMO_LOGIN, AppDriver.DEMO_PASSWORD);
        AppPrefs prefs = AppPrefs.create(main);
        String document = url();
        page.webView.loadUrl("about:blank");
        AppDriver.followLink(page, "cmd:refreshTagUser");
        // the tags didn't change: the document is loaded again
        AppDriver.waitUntil("the document to reload", () -> document.equals(url()));

        // the counts now stored are the server's (other tests may have read demo's notifications)
        ArrayList<DocumentNotification> stale = new ArrayList<DocumentNotification>();
        stale.add(new DocumentNotification("stale", 9));
        prefs.storeDocumentNotifications(stale);
        AppDriver.followLink(page, "cmd:refreshcatalognotif");
        AppDriver.waitUntil("the document counts", () -> prefs.getDocumentNotifications() != null
                && (prefs.getDocumentNotifications().isEmpty() || !"stale".equals(prefs.getDocumentNotifications().get(0).documentId)));
        String counts = AppDriver.serverRequest("MobilityCatalogNotif.asp", AppDriver.sessionCookie(), null)[0];
        assertEquals(counts.split("<Notification ").length - 1, prefs.getDocumentNotifications().size());
        for (DocumentNotification n : prefs.getDocumentNotifications()) {
            assertTrue(counts, counts.contains("URLSuffix=\"" + n.documentId + "\" Count=\"" + n.count + "\""));
        }
    }

    @Test
    public void sendEmailDownloadsTheAttachmentsAndOffersMailApps() throws Exception {
        openWelcome(AppDriver.DEMO_LOGIN, AppDriver.DEMO_PASSWORD);
        deviceHandles(Intent.ACTION_CHOOSER, null);
        AppDriver.followLink(page, "cmd:sendemail{%22to%22:[%22sales@example.org%22],%22subject%22:%22Manual%22,%22body%22:%22See%20attached%22,"
                + "%22attachedFiles%22:[{%22url%22:%22dcview.asp?documentid=docs_mobility/manual%22,%22name%22:%22manual.pdf%22}]}");

        Intent chooser = AppDriver.nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sales@example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Manual", email.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        // the manual was downloaded (in the user's session) before the mail apps were offered
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(files.get(0).getPath()).toPath())).startsWith("%PDF"));
    }

    @Test
    public void geolocationHandsOverToTheMap() {
        openWelcome(AppDriver.DEMO_LOGIN, AppDriver.DEMO_PASSWORD);
        AppDriver.followLink(page, "cmd:geolocation{%22destination%22:%22map%22,%22id%22:[%221%22],%22distance%22:%2210%22}");
        AppDriver.waitUntil("the map screen", () -> AppDriver.fragment(main, MapDispatchFragment.class) != null);
        assertEquals("1", CmapApplication.geoCommand.getSelectedIDs().get(0));
        assertEquals(10, CmapApplication.geoCommand.getDistance());
    }

    // ── helpers ──────────────────────────────────────────────────

    /** Signs in and opens the Welcome document from the launcher. */
    private void openWelcome(String login, String password) {
        Activity account = AppDriver.launchAndPickCountry(1, 1);
        AppDriver.signIn(login, password);
        main = AppDriver.start(AppDriver.nextStarted(account));
        page = AppDriver.openPage(main, "Welcome");
    }

    private String url() {
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    private static void waitForToast(String text) {
        AppDriver.waitUntil("the message " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static java.util.List<String> dialogTexts() {
        return AppDriver.latestDialog() == null ? new ArrayList<String>() : AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView());
    }

    private void assertDial(String number) {
        Intent dial = AppDriver.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(number, dial.getDataString());
    }

    /** An app of the device handles the action (the dialer, the system's chooser ...). */
    private static void deviceHandles(String action, String scheme) throws Exception {
        ComponentName app = new ComponentName("device.app", "device.app." + action);
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(app, filter);
    }

    private static File imageFile() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
    }

    /** An image in the device's media store, as the gallery picker returns it. */
    private static Uri galleryImage() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(imageFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(imageFile());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        return uri;
    }

    /** The device's media store: one image, with its file path. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {imageFile().getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
