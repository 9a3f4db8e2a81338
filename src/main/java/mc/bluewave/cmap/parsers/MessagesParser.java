/*
 * Stores localized texts for the current language from a messages document. The constructor reads
 * the language id from AppPrefs, parses the XML string as UTF-8, and passes the children of every
 * Strings element to readStrings. readStrings saves each child element's text under its _locID
 * key. The language is marked as stored only after all of them have been saved.
 */
package mc.bluewave.cmap.parsers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.tools.AppUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses messages for a specific language <br>
 * Used for localizing the application
 */
public class MessagesParser {

	AppPrefs prefs;
	String languageId;

	/**
	 * Instantiates a new messages parser.
	 * 
	 * @param preferences
	 *            the preferences
	 * @param xmlData
	 *            the xml data
	 */
	public MessagesParser(final AppPrefs preferences, final String xmlData) {

		try {
			this.prefs = preferences;
			this.languageId = preferences.getLanguage().getID();

			AppUtils.logInfo("[Messages Parser]", " " + languageId);
			final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			final DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();

			final Document document = documentBuilder
					.parse(new ByteArrayInputStream(xmlData
							.getBytes(StandardCharsets.UTF_8)));

			// Merges adjacent text nodes, so the first child read in readStrings holds the
			// element's whole text when it has no nested markup.
			document.getDocumentElement().normalize();

			final NodeList nodeList = document
					.getElementsByTagName("Strings");

			for (int i = 0; i < nodeList.getLength(); i++) {

				final Node node = nodeList.item(i);

				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				final Element element = (Element) node;

				final NodeList subNodeList = element.getChildNodes();
				readStrings(subNodeList);
			}

			// Skipped when anything above throws, so a partly stored language is never marked as
			// stored.
			preferences.markLanguageStored();

		} catch (final Throwable t) {
			CmapApplication.reportCrash(t, CrashReport.Priority.HIGH);
			AppUtils.logInfo("[Messages List Parser]",
					"Error -->" + t.getMessage());
		}
	}

	private void readStrings(final NodeList nodeList) {

		for (int i = 0; i < nodeList.getLength(); i++) {
			final Node node = nodeList.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {

				final Element element = (Element) node;

				final String key = element
						.getAttribute("_locID");
				final Node firstChild = element.getFirstChild();
				// An element with no children is stored with an empty value; an element with
				// _locID "k" and text "Hello" stores "Hello" under "k".
				final String value = firstChild != null ? firstChild.getTextContent() : "";

				prefs.storeLocalizedText(languageId, key, value);
			}

		}
	}

}
