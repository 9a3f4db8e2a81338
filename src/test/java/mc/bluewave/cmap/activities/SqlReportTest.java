package mc.bluewave.cmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.R;
import mc.bluewave.cmap.fragments.HtmlFragment;
import mc.bluewave.cmap.fragments.SqlViewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SQL report's criteria wizard, from the launcher's Sales item to the filtered result. */
@RunWith(RobolectricTestRunner.class)
public class SqlReportTest {

    private Activity main;
    private Activity report;

    @Before
    public void device() {
        AppDriver.prepareDevice();
        AppDriver.allowHostedActivities();
    }

    @Test
    public void criteriaChosenStepByStepFilterTheResult() {
        openReport();
        pick("North");
        next("Year   [Step : 2/2 ]");
        assertTrue(report.findViewById(R.id.Back).isShown());
        // back to the region, choose another one: the choice, not the old year input, is posted
        tap("Back");
        waitForStep("Region   [Step : 1/2 ]");
        assertFalse(report.findViewById(R.id.textBox).isShown());
        pick("South");
        next("Year   [Step : 2/2 ]");
        ((EditText) report.findViewById(R.id.textBox)).setText("2025");
        tap("Next");

        String page = result();
        assertTrue(page, page.contains("<td>South</td><td>2025</td><td>1350</td>"));
        assertFalse(page, page.contains("North") || page.contains("2024"));
    }

    @Test
    public void ignoredCriterionDoesNotFilter() {
        openReport();
        pick("East");
        ((CheckBox) report.findViewById(R.id.ignorer)).setChecked(true);
        next("Year   [Step : 2/2 ]");
        ((EditText) report.findViewById(R.id.textBox)).setText("2024");
        tap("Next");

        String page = result();
        assertTrue(page, page.contains("North") && page.contains("South") && page.contains("East"));
        assertFalse(page, page.contains("2025"));
    }

    @Test
    public void resetAndRefreshStayInTheWizard() {
        openReport();
        pick("North");
        next("Year   [Step : 2/2 ]");
        tap("Refresh");
        AppDriver.waitUntil("the year again", () -> report.findViewById(R.id.textBox).isShown());
        assertTrue(AppDriver.visibleTexts(main).contains("Year   [Step : 2/2 ]"));
        tap("Reload");
        waitForStep("Region   [Step : 1/2 ]");
        assertFalse(report.findViewById(R.id.Back).isShown());
        assertNull(AppDriver.fragment(main, HtmlFragment.class));
    }

    private void openReport() {
        main = AppDriver.firstRun();
        AppDriver.tapText(main.getWindow().getDecorView(), "Sales");
        report = AppDriver.hosted(main, SqlViewFragment.class);
        waitForStep("Region   [Step : 1/2 ]");
        assertTrue(AppDriver.visibleTexts(main).containsAll(java.util.Arrays.asList("North", "South", "East")));
    }

    private void waitForStep(String label) {
        AppDriver.waitUntil(label, () -> AppDriver.visibleTexts(main).contains(label));
        AppDriver.show(main);
    }

    private void tap(String text) {
        AppDriver.tapText(report.getWindow().getDecorView(), text);
    }

    private void pick(String row) {
        ListView list = (ListView) report.findViewById(R.id.list);
        View view = AppDriver.withText(list, row);
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }

    private void next(String label) {
        tap("Next");
        waitForStep(label);
    }

    /** The result page the report opens, as its WebView loads it with the app's session. */
    private String result() {
        String url = shadowOf(AppDriver.page(main).webView).getLastLoadedUrl();
        assertEquals(CmapApplication.baseUrl + "dcview.asp?documentid=docs_mobility/sales&DocQualifier=DOCQ1_MOBILITY", url);
        return AppDriver.serverRequest(url.substring(CmapApplication.baseUrl.length()), android.webkit.CookieManager.getInstance().getCookie(url), null)[0];
    }
}
