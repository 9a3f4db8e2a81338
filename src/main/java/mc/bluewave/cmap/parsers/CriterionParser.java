/*
 * Reads the current step of an application form from XML with a SAX handler and fills a fresh
 * CmapApplication.applicationForm with the first criterion it finds. parseCriterion builds the
 * handler, whose constructor replaces the global form, then streams the document through it. The
 * handler sets the outer endReport flag when it meets the CriterionList element. It writes
 * criterion, presentation, object and row data into the form as their start tags arrive. The
 * returned string tells the caller whether the report has ended, a form is ready, or parsing
 * failed.
 */
package mc.bluewave.cmap.parsers;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.models.ApplicationForm;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.models.Criterion;
import mc.bluewave.cmap.tools.AppUtils;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** Parses the current criterion of the application form */
public class CriterionParser {

	/**
	 * Set only when a CriterionList element is seen; if a document has none, the value from an
	 * earlier call on the same instance is returned again.
	 */
	private boolean endReport;
	/**
	 * Cut from row values, so a row value "abcT00:00:00" is stored as "abc".
	 */
	private final String timeSuffix = "T00:00:00";

	/**
	 * Instantiates a new criterion parser.
	 */
	public CriterionParser() {
	}

	/**
	 * Parses the criterion list from a XML string
	 * 
	 * @param initInfos
	 *            the XML to be parsed
	 * @return "END_REPORT" if the report has ended otherwise "FORM"
	 */
	public String parseCriterion(final String initInfos) {

		try {

			final SAXParserFactory saxParserFactory = SAXParserFactory
					.newInstance();

			final SAXParser saxParser = saxParserFactory.newSAXParser();

			final XMLReader xmlReader = saxParser.getXMLReader();

			// Created before parsing starts because its constructor resets the global form that
			// the callbacks then write into.
			final CriterionHandler criterionHandler = new CriterionHandler();
			xmlReader.setContentHandler(criterionHandler);

			final InputStream inputStream = AppUtils.openAssetStream(initInfos);

			try {
				xmlReader.parse(new InputSource(inputStream));
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}

			return endReport ? "END_REPORT"
					: "FORM";

		} catch (final Throwable t) {
			// Any failure ends here and yields "CONN_KO", including a missing or non-numeric
			// Count, IDCriterion, Order, Type or IDObject attribute that makes Integer.parseInt
			// throw.
			CmapApplication.reportCrash(t, CrashReport.Priority.NORMAL);
			AppUtils.logInfo("[Criterion Parser]",
					"Error -->" + t.getMessage());
			return "CONN_KO";
		}

	}

	/**
	 * SAX callbacks that write straight into CmapApplication.applicationForm; criterion data stops
	 * being read once a Criterion element has closed or a CriterionExecuted element has opened.
	 */
	class CriterionHandler extends DefaultHandler {
		private boolean executed = false;
		/**
		 * Counts closing Criterion tags; any criterion data after the first one closes is ignored.
		 */
		private int closedCriterionCount = 0;

		public CriterionHandler() {
			CmapApplication.applicationForm = new ApplicationForm();
			CmapApplication.applicationForm.setCRITERION(new Criterion());
			CmapApplication.applicationForm.getCRITERION().setData(
					new ArrayList<String>());
		}

		@Override
		public void endDocument() {
		}

		@Override
		public void endElement(final String namespaceURI,
				final String simpleName, final String qualifiedName)
				throws SAXException {
			super.endElement(namespaceURI, simpleName, qualifiedName);

			if (qualifiedName
					.equalsIgnoreCase("Criterion")) {
				closedCriterionCount++;
			}

		}

		@Override
		public void startDocument() {

		}

		@Override
		public void startElement(final String namespaceURI,
				final String simpleName, final String qualifiedName,
				final Attributes attributes) throws SAXException {

			if (qualifiedName
					.equalsIgnoreCase("CriterionList")) {

				// A CriterionList with attributes means more steps remain and its Count becomes
				// the step count; one without attributes marks the end of the report.
				if (attributes.getLength() > 0) {
					endReport = false;

					CmapApplication.applicationForm
							.setSTEPS_COUNT(Integer.parseInt(attributes
									.getValue("Count")));

				} else {
					endReport = true;
				}

				AppUtils.logInfo(
						"[End report]",
						""
								+ endReport);
			} else if (qualifiedName
					.equalsIgnoreCase("CriterionExecuted")) {
				executed = true;
			} else if (!executed && closedCriterionCount == 0) {
				// only the first criterion before any executed one is read

				if (qualifiedName
						.equalsIgnoreCase("Criterion")) {
					CmapApplication.applicationForm
							.getCRITERION()
							.setIDCriterion(
									Integer.parseInt(attributes
											.getValue("IDCriterion")));
					CmapApplication.applicationForm.getCRITERION().setLabel(
							attributes
									.getValue("Label"));
					CmapApplication.applicationForm
							.getCRITERION()
							.setComments(
									attributes
											.getValue("Comments"));
					CmapApplication.applicationForm.getCRITERION().setOperator(
							attributes
									.getValue("Operator"));
					CmapApplication.applicationForm.getCRITERION().setOrder(
							Integer.parseInt(attributes
									.getValue("Order")));

				} else if (qualifiedName
						.equalsIgnoreCase("Presentation")) {
					CmapApplication.applicationForm
							.getCRITERION()
							.setPresentationType(
									Integer.parseInt(attributes
											.getValue("Type")));

				} else if (qualifiedName
						.equalsIgnoreCase("Object")) {
					CmapApplication.applicationForm
							.getCRITERION()
							.setIDObject(
									Integer.parseInt(attributes
											.getValue("IDObject")));
					CmapApplication.applicationForm
							.getCRITERION()
							.setObjectType(
									attributes
											.getValue("Type"));

				} else if (qualifiedName
						.equalsIgnoreCase("row")) {

					// The column is named after the object id, so with IDObject 12 the value is
					// read from attribute "O12"; this relies on an Object element having been read
					// first, and rows without that attribute add nothing.
					final String newData = attributes
							.getValue("O"
									+ CmapApplication.applicationForm
											.getCRITERION().getIDObject());

					if (newData != null) {

						CmapApplication.applicationForm.getCRITERION()
								.getData()
								.add(newData.endsWith(timeSuffix) ?

								newData.substring(0,
										newData.indexOf(timeSuffix)) : newData);
					}

				}
			}

			super.startElement(namespaceURI, simpleName, qualifiedName,
					attributes);
		}
	}
}
