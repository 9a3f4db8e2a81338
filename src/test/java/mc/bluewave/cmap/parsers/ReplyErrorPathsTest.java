package mc.bluewave.cmap.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mc.bluewave.cmap.AppDriver;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The error branches of the reply parsers the jobs rest on, fed replies shaped as the server sends them. */
@RunWith(RobolectricTestRunner.class)
public class ReplyErrorPathsTest {

    @Before
    public void device() {
        AppDriver.prepareDevice();
    }

    @Test
    public void errorDocumentStatusIsItsWholeDescription() {
        // HttpRequestManager turns an empty status into CONN_KO instead of showing a dialog
        assertEquals("", statusOf("<Error><Code>E1</Code><Source>Portal</Source><Description></Description></Error>"));
        assertEquals("Login & password are required",
                statusOf("<Error><Code>E1</Code><Source>Portal</Source><Description>Login &amp; password are required</Description></Error>"));
    }

    @Test
    public void reportStepNeedsItsCountAndEndsWithoutOne() {
        CriterionParser parser = new CriterionParser();

        assertEquals("CONN_KO", parser.parseCriterion("<CriterionList Count=\"two\"><Criterion IDCriterion=\"1\"/></CriterionList>"));
        assertEquals("END_REPORT", parser.parseCriterion("<CriterionList><CriterionExecuted/></CriterionList>"));
        assertEquals("FORM", parser.parseCriterion("<CriterionList Count=\"2\"><Criterion IDCriterion=\"12\" Label=\"Region\" Order=\"0\">"
                + "<Presentation Type=\"2\"/><Object IDObject=\"7\" Type=\"CHAR\"/><row O7=\"North\"/></Criterion></CriterionList>"));
        assertEquals(2, CmapApplication.applicationForm.getSTEPS_COUNT());
        assertTrue(CmapApplication.applicationForm.getCRITERION().getData().contains("North"));
    }

    @Test
    public void unreadableNotificationCountKeepsThePreviousOne() {
        CmapApplication.notificationCount = 3;

        new PushNotificationParser("<Notifications><Result> 5 </Result></Notifications>", AppPrefs.create(RuntimeEnvironment.getApplication()));
        assertEquals(3, CmapApplication.notificationCount);

        new PushNotificationParser("<Notifications><Result>5</Result></Notifications>", AppPrefs.create(RuntimeEnvironment.getApplication()));
        assertEquals(5, CmapApplication.notificationCount);
    }

    private static String statusOf(String reply) {
        return new ServerErrorParser(RuntimeEnvironment.getApplication(), AppPrefs.create(RuntimeEnvironment.getApplication()), reply).getStatus();
    }
}
