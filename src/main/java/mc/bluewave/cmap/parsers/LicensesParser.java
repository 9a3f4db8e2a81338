/*
 * Parses a licenses document in the constructor, rebuilding the global CmapApplication.licenses
 * list and the certificate key chains, then asks AppPrefs to store each. Each License element
 * becomes a License whose environments come from its Environment descendants. Afterwards every
 * Certificat element with a Host attribute and text is turned into X509 certificates and
 * registered as a key chain for that host. The steps run in a fixed order, with licenses stored
 * before certificates are read, and any exception stops the remaining steps and is reported with
 * high priority.
 */
package mc.bluewave.cmap.parsers;

import android.content.Context;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.models.Environment;
import mc.bluewave.cmap.models.KeyChainsStore;
import mc.bluewave.cmap.models.License;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.http.pinning.CertificatePinLookup;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses licenses and environments xml data.
 */
public class LicensesParser {

	private Context context;

	/**
	 * Instantiates a new licenses parser.
	 * 
	 * @param context
	 *            the context
	 * @param preferences
	 *            the preferences
	 * @param xmlData
	 *            the xml data
	 */
	public LicensesParser(final Context context, final AppPrefs preferences,
			final String xmlData) {
		try {

			this.context = new WeakReference<Context>(context).get();

			// The list is emptied before the document is parsed, so data that fails to parse
			// leaves no licenses rather than the old ones, and nothing is stored.
			if (CmapApplication.licenses == null) {
				CmapApplication.licenses = new ArrayList<License>();
			} else {
				CmapApplication.licenses.clear();
			}

			final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			final DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();

			final Document document = documentBuilder.parse(AppUtils
					.openAssetStream(xmlData));

			document.getDocumentElement().normalize();

			// Matching elements are returned at any depth, in document order.
			final NodeList nodeList = document
					.getElementsByTagName("License");

			for (int i = 0; i < nodeList.getLength(); i++) {
				final Node node = nodeList.item(i);

				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				final Element element = (Element) node;

				// Searches all descendants of this License, so every Environment below it is
				// collected.
				final NodeList environments = element
						.getElementsByTagName("Environment");

				License license = new License(
						element.getAttribute("Label"));

				license = parseEnvironments(environments, license);
				CmapApplication.licenses.add(license);
			}

			// Runs only after all licenses are collected; if reading a license throws, this step
			// and the key chain steps are skipped.
			preferences.storeLicenses();

			final NodeList certificates = document
					.getElementsByTagName("Certificat");

			parseCertificates(certificates);

			preferences.storeKeyChains();

		} catch (final Throwable t) {
			CmapApplication.reportCrash(t, CrashReport.Priority.HIGH);
			AppUtils.logInfo("[Licenses List Parser]",
					"Error -->" + t.getMessage());
		}
	}

	/**
	 * Converts a list of XML nodes to a list of environments.
	 * 
	 * @param environments
	 *            available environments
	 * @param license
	 *            license element
	 * @return the license containing the parsed environments
	 */
	private License parseEnvironments(final NodeList environments,
			final License license) {
		for (int i = 0; i < environments.getLength(); i++) {
			final Node node = environments.item(i);

			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			final Element element = (Element) node;
			license.getEnvironments().add(
					new Environment(element
							.getAttribute("Country"),
							element.getAttribute("Label"),
							element.getAttribute("Url")));
		}

		return license;
	}

	/**
	 * Reads the certificates given per host and stores them as key chains.
	 * Clears the previously stored key chains first.
	 * 
	 * @param certificates
	 *            List of xmlNodes containing the certificates
	 */
	private void parseCertificates(final NodeList certificates) {

		// Existing key chains are dropped first, so afterwards only hosts listed in this document
		// have a chain.
		CmapApplication.keyChains = null;

		if (certificates == null) {
			return;
		}

		for (int i = 0; i < certificates.getLength(); i++) {

			final Node node = certificates.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			final Element element = (Element) node;
			// Entries without a Host attribute or with empty text are skipped.
			if (!element.hasAttribute("Host")
					|| TextUtils.isEmpty(element.getTextContent())) {
				continue;
			}

			final ArrayList<X509Certificate> x509Certificates = CertificatePinLookup
					.parseCertificates(element.getTextContent());

			// Only hosts whose text yielded at least one certificate get a key chain.
			if (!AppUtils.isListEmpty(x509Certificates)) {
				CmapApplication.addKeyChain(new KeyChainsStore(element
						.getAttribute("Host"), x509Certificates));
			}
		}
	}
}
