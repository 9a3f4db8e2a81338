/*
 * Reads the notification count from the Result elements of a response, stores it in
 * CmapApplication.notificationCount and posts it as a NotificationCountEvent.
 */
package mc.bluewave.cmap.parsers;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.eventbus.BusProvider;
import mc.bluewave.cmap.tools.eventbus.NotificationCountEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Parses the notification count response and posts it on the bus */
public class PushNotificationParser {

	public PushNotificationParser(final String xmlData, final AppPrefs prefs) {

		try {

			final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			final DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();

			final Document document = documentBuilder.parse(AppUtils
					.openAssetStream(xmlData));

			document.getDocumentElement().normalize();

			// Searches only below the root, so a root element that is itself named Result is not
			// matched.
			final NodeList nodeList = document.getDocumentElement()
					.getElementsByTagName("Result");

			// With several Result elements the last one wins. With none, notificationCount keeps its
			// previous value and that value is still posted.
			for (int i = 0; i < nodeList.getLength(); i++) {
				final Node in = nodeList.item(i);

				if (in.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				final Element element = (Element) in;
				// Non-numeric text makes Integer.parseInt throw; that is caught below, so no event
				// is posted for this response.
				CmapApplication.notificationCount = Integer.parseInt(element
						.getTextContent());

			}

			BusProvider.getInstance().post(
					new NotificationCountEvent(CmapApplication.notificationCount));
		} catch (final Throwable t) {
			// Parse failures are reported with normal priority, and the count keeps whatever value
			// it held when the failure happened.
			CmapApplication.reportCrash(t, CrashReport.Priority.NORMAL);
			AppUtils.logInfo("[Push-Notification Parser]",
					"Error -->" + t.getMessage());
		}
	}
}
