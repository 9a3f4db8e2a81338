/*
 * Reads document notification counts from an XML asset, one per Notification element, and hands
 * them to AppPrefs. The constructor does the whole job: it parses the document, builds a
 * DocumentNotification from each element's URLSuffix and Count, stores the list and, when the side
 * menu is ready, pushes the stored counts to it. Errors are reported and logged, never thrown.
 */
package mc.bluewave.cmap.parsers;

import android.content.Context;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.dispatch.SideMenuUpdater;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.models.DocumentNotification;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NotificationParser {
    private Context context;
    /**
     * Built fresh on each parse and only read within the constructor.
     */
    private ArrayList<DocumentNotification> notifications;
    private AppPrefs listener;

    public NotificationParser(Context context, AppPrefs listener, String xmlURL) {
        try {
            this.context = new WeakReference<>(context).get();
            this.listener = listener;

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // external entities are never resolved
            dBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            InputStream inStreamDoc = AppUtils.openAssetStream(xmlURL);
            Document doc = dBuilder.parse(inStreamDoc);
            doc.getDocumentElement().normalize();
            notifications = new ArrayList<DocumentNotification>();
            NodeList nodeListDoc = doc.getDocumentElement().getElementsByTagName("Notification");
            for (int i = 0; i < nodeListDoc.getLength(); i++) {
                Node node = nodeListDoc.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) nodeListDoc.item(i);
                    // A missing URLSuffix yields an empty path.
                    String path = element.getAttribute("URLSuffix");
                    int newDocs = 0;
                    // Count defaults to 0 when absent; Count="3" on URLSuffix "news" gives
                    // ("news", 3). A non-numeric Count throws and ends the loop, so nothing is
                    // stored.
                    if (element.hasAttribute("Count")) {
                        newDocs = Integer.parseInt(element.getAttribute("Count"));
                    }
                    notifications.add(new DocumentNotification(path, newDocs));
                }
            }
            listener.storeDocumentNotifications(notifications);
            // Side menu counts are pushed here only while the side menu is ready, using the values just
            // stored.
            if (CmapApplication.sideMenuReady)
                SideMenuUpdater.updateDocumentCounts(this.context, listener.getDocumentNotifications());
        } catch (Throwable throwable) {
            CmapApplication.reportCrash(throwable, CrashReport.Priority.NORMAL);
            AppUtils.logInfo("[Document-Notification Parser]", "Error -->" + throwable.getMessage());
        }
    }
}
