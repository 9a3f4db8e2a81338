/*
 * Rebuilds the global CmapApplication.settings from a settings document and stores it through
 * AppPrefs. Each element directly under the root is one list. parseListElement collects a string
 * from every child element of that list. It then assigns the list to the matching SettingList
 * setter by the container's name.
 */
package mc.bluewave.cmap.parsers;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.models.SettingList;
import mc.bluewave.cmap.tools.AppUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses settings xml data.
 */
public class SettingListParser {

	private Context context;

	/**
	 * Instantiates a new setting list parser.
	 * 
	 * @param context
	 *            the context
	 * @param preferences
	 *            the preferences
	 * @param xmlData
	 *            the xml data
	 */
	public SettingListParser(final Context context,
			final AppPrefs preferences, final String xmlData) {
		try {
			this.context = (new WeakReference<Context>(context)).get();

			final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			final DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();

			final Document document = documentBuilder.parse(AppUtils
					.openAssetStream(xmlData));

			document.getDocumentElement().normalize();

			final NodeList DataList = document.getDocumentElement()
					.getChildNodes();

			// Replaced after the document has parsed but before its lists are read, so a failure
			// while reading leaves a partly filled object that is not stored.
			CmapApplication.settings = new SettingList();

			parseElements(DataList);
			preferences.storeSettings();

		} catch (final Throwable t) {
			CmapApplication.reportCrash(t, CrashReport.Priority.HIGH);
			AppUtils.logInfo("[Setting List Parser]",
					"Error -->" + t.getMessage());
		}
	}

	/**
	 * Parses the list element.
	 * 
	 * @param XmlData
	 *            the xml data
	 */
	private void parseListElement(final Element XmlData) {

		final NodeList nodeList = XmlData.getChildNodes();
		final ArrayList<String> array = new ArrayList<String>();

		for (int i = 0; i < nodeList.getLength(); i++) {

			final Node node = nodeList.item(i);

			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			final Element element = (Element) node;
			// getTextContent joins the text of all descendants.
			final String value = element.getTextContent();

			// Text is preferred; a child element with no text and Format "abc" adds "abc", and a
			// child with neither is left out.
			if (!value.isEmpty()) {
				array.add(value);
			} else if (!element
					.getAttribute("Format").isEmpty()) {
				array.add(element
						.getAttribute("Format"));
			}

		}

		// Names are compared ignoring case; a container matching none of the four names builds its
		// list and then drops it.
		if (XmlData.getNodeName().equalsIgnoreCase(
				"CurrencyListData")) {
			CmapApplication.settings.setCurrencyList(array);
		}

		if (XmlData.getNodeName().equalsIgnoreCase(
				"VolumeUnitListData")) {
			CmapApplication.settings.setVolumeUnitList(array);
		}

		if (XmlData.getNodeName().equalsIgnoreCase(
				"DistanceUnitListData")) {
			CmapApplication.settings.setDistanceUnitList(array);
		}

		if (XmlData.getNodeName().equalsIgnoreCase(
				"ObjectFormatListData")) {
			// ObjectFormatListData fills the date format list.
			CmapApplication.settings.setDateFormatList(array);
		}

	}

	/**
	 * Parses each element node as a settings list
	 * 
	 * @param nodeList
	 *            the child nodes of the root element
	 */
	private void parseElements(final NodeList nodeList) {
		for (int i = 0; i < nodeList.getLength(); i++) {

			final Node node = nodeList.item(i);

			// Only element children are read; whitespace text between them is ignored.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				final Element element = (Element) node;
				parseListElement(element);
			}
		}
	}
}
