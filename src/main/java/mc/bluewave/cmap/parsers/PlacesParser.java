/*
 * Parses two kinds of XML documents, categories and points of interest, into global
 * CmapApplication lists and stores them through AppPrefs. Each public method calls parseRoot,
 * checks the root element's name, then hands the root to readCategories or readInterestPlaces.
 * Those replace the global list, build one model object per child element that has attributes, and
 * store the list only when it is not empty. Points of interest take their coordinates from their
 * attributes or, failing that, from geocoding their address. They are posted on the event bus one
 * by one and may start a background image download.
 */
package mc.bluewave.cmap.parsers;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.models.Email;
import mc.bluewave.cmap.models.location.Categorie;
import mc.bluewave.cmap.models.location.Location;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.eventbus.BusProvider;
import mc.bluewave.cmap.tools.eventbus.LocationPointEvent;
import mc.bluewave.cmap.tools.location.LocationUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Parses points of interests *. */
public class PlacesParser {

	/**
	 * Starts as "CONN_KO" and is overwritten by each successful parse, so a later failure on the
	 * same instance returns the last success string instead.
	 */
	private String result = "CONN_KO";
	private Context context;
	private AppPrefs prefs;

	/**
	 * Instantiates a new places parser.
	 * 
	 * @param context
	 *            used for file download
	 * @param prefs
	 *            used to store favorites
	 */
	public PlacesParser(final Context context, final AppPrefs prefs) {
		this.context = context;
		this.prefs = prefs;
	}

	private LatLng parseLatLng(final String latitude, final String longitude,
			final String address) {

		try {
			// Only the first comma is turned into a dot, so "43,5" parses as 43.5; a missing or
			// non-numeric attribute makes Double.valueOf throw and falls back to geocoding the
			// address.
			String lat = latitude.replaceFirst(",", ".").trim();
			String lng = longitude.replaceFirst(",", ".").trim();
			Double latDouble = Double.valueOf(lat);
			Double lngDouble = Double.valueOf(lng);

			return new LatLng(latDouble, lngDouble);
		} catch (Throwable e) {
			return LocationUtils.geocodeAddress(context, address);

		}

	}

	private void storeCategoriesIfPresent() {

		if (!CmapApplication.categories.isEmpty()) {
			prefs.storeCategories();
		}
	}

	/**
	 * Parses the categories for places of interest from the child nodes of the
	 * given root element.
	 * 
	 * @param element
	 *            the root element for categories
	 */
	private void readCategories(final Element element) {
		// A new list replaces the old one, so categories from an earlier parse are dropped even
		// when this document holds none.
		CmapApplication.categories = new ArrayList<Categorie>();

		final NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			final Node node = children.item(i);

			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			final Element childnode = (Element) node;

			// Child elements without attributes are skipped.
			if (!node.hasAttributes()) {
				continue;
			}

			final Categorie categorie = readCategory(childnode);
			CmapApplication.categories.add(categorie);

		}
		storeCategoriesIfPresent();
	}

	private void readLocationDetails(final Element element,
			final Location location) {
		location.setmDescription(element
				.getAttribute("Description"));
		location.setmPhone(element
				.getAttribute("PhoneNumber"));

		location.setmMobilePhone(element
				.getAttribute("MobileNumber"));

		location.setmFax(element
				.getAttribute("FaxNumber"));

		// EMAIL
		parseEmail(element, location);

		location.setmCountry(element
				.getAttribute("Country"));
		location.setmCity(element.getAttribute("City"));
		location.setmZipCode(element
				.getAttribute("ZipCode"));
		location.setmURL_Site(element
				.getAttribute("Website"));

		final String imageId = element
				.getAttribute("ImageId");
		final String trimmedImageId = imageId.trim();

		// An empty or "0" ImageId means no image, so neither the marker id is set nor a download
		// started.
		if (AppUtils.isNullOrEmpty(trimmedImageId)
				|| trimmedImageId.equals("0")) {
			return;
		}

		location.setmMarker_Id(trimmedImageId);

		// The download runs on its own thread and may finish after the location has been added and
		// stored.
		new Thread() {
			@Override
			public void run() {
				// The request URL is CmapApplication.baseUrl followed by the path, for example
				// baseUrl + "geolocationprovider.asp?cmd=getimage&IMAG_ID=12".
				AppUtils.downloadImageToFile(
						context,
						CmapApplication.baseUrl
								+ "geolocationprovider.asp?cmd=getimage&IMAG_ID="
								+ trimmedImageId, trimmedImageId,
						false);
			}
		}.start();
	}

	/**
	 * Reads a single Category entry.
	 * 
	 * @param element
	 *            the categorie element
	 * @return new categorie, read from the xml node
	 */
	private Categorie readCategory(final Element element) {
		final Categorie categorie = new Categorie();

		if (element.hasAttribute("Id")) {
			categorie.setcID(element
					.getAttribute("Id"));
		}

		if (element.hasAttribute("Label")) {
			categorie.setcName(element
					.getAttribute("Label"));
		}

		if (element.hasAttribute("IDParent")) {
			categorie.setcParentID(element
					.getAttribute("IDParent"));
		}

		// The IsTag text is trimmed and parsed with false as the fallback.
		if (element.hasAttribute("IsTag")) {
			categorie.setTag(AppUtils.parseBooleanString(
					element.getAttribute("IsTag").trim(),
					false));
		}

		// The selected state is looked up in the preferences by category id.
		categorie
				.setSelected(LocationUtils.isIdSelected(prefs,
						categorie.getcID()));

		return categorie;
	}

	private void storeLocationsIfPresent() {

		if (!CmapApplication.locations.isEmpty()) {
			AppPrefs.create(context).storeLocations();
		}
	}

	/**
	 * Sets email data to a new Location.
	 * 
	 * @param element
	 *            the element
	 * @param location
	 *            the location
	 */
	private void parseEmail(final Element element, final Location location) {
		final String emailAttribute = element
				.getAttribute("Email");

		// Without an Email attribute the location gets no email object.
		if (AppUtils.isNullOrEmpty(emailAttribute)) {
			return;
		}

		// Builds one recipient, with copy and blind copy lists each holding a single empty entry;
		// subject and body have non-breaking spaces removed.
		final Email emailObject = new Email(new String[] { emailAttribute });
		emailObject.setmCc(new String[] { "" });
		emailObject.setmBcc(new String[] { "" });

		emailObject.setmSubject(AppUtils.removeNonBreakingSpaces(element
				.getAttribute("EmailSubject")));
		emailObject.setmBody(AppUtils.removeNonBreakingSpaces(element
				.getAttribute("EmailBody")));

		location.setmEmail(emailObject);
	}

	/**
	 * Returns the normalized root element, or null after reporting the error when the data cannot
	 * be opened or parsed; callers treat null as failure.
	 */
	private Element parseRoot(final String xmlData) {
		try {

			final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			final DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();

			final Document document = documentBuilder.parse(AppUtils
					.openAssetStream(xmlData));

			document.getDocumentElement().normalize();

			return document.getDocumentElement();
		} catch (final Throwable e) {
			CmapApplication.reportCrash(e, CrashReport.Priority.NORMAL);
			AppUtils.logInfo("[Places Parser]", "Error -->"
					+ e.getMessage());
			return null;
		}
	}

	private void readInterestPlaces(final Element root) {
		CmapApplication.locations = new ArrayList<Location>();

		final NodeList children = root.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {

			// Each child is handled in its own try, so one bad entry is logged and skipped while
			// the rest still load.
			try {
				final Node node = children.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				final Element element = (Element) node;

				if (!node.hasAttributes()) {
					continue;
				}

				final String id = element
						.getAttribute("Id");

				// Entries without an Id are skipped.
				if (AppUtils.isNullOrEmpty(id)) {
					continue;
				}

				// A missing or empty Label falls back to the title "POI".
				final String title = AppUtils.isNullOrEmpty(element
						.getAttribute("Label")) ? "POI"
						: element.getAttribute("Label");

				final String address = element
						.getAttribute("Address");

				final LatLng latLng = parseLatLng(
						element.getAttribute("Latitude"),
						element.getAttribute("Longitude"),
						address);

				final Location location = new Location(id, latLng, title,
						address);

				readLocationDetails(element, location);

				CmapApplication.locations.add(location);

				// Posted as soon as each location is added and before the list is stored, so
				// subscribers receive points one at a time.
				BusProvider.getInstance()
						.post(new LocationPointEvent(location));

			} catch (final Exception e) {
				Log.e("[POI Parser]", "Error", e);
			}
		}

		storeLocationsIfPresent();
	}

	/**
	 * Parses the categories xml data
	 * 
	 * @param xmlData
	 *            the xml data
	 * @return "RESPONSE_OK" if parsing was done successfully
	 */
	public String parseCategories(final String xmlData) {
		final Element root = parseRoot(xmlData);

		// A root not named Categories, ignoring case, is rejected without touching the global
		// list.
		if (root == null
				|| !root.getNodeName().equalsIgnoreCase(
						"Categories")) {
			return result;
		}

		readCategories(root);

		return result = "RESPONSE_OK";
	}

	/**
	 * Parses the places of interest xml data
	 * 
	 * @param xmlData
	 *            the xml data
	 * @return "InterestPlaces" if parsing was done successfully
	 */
	public String parseInterestPlaces(final String xmlData) {
		final Element root = parseRoot(xmlData);

		if (root == null
				|| !root.getNodeName().equalsIgnoreCase(
						"InterestPlaces")) {
			return result;
		}

		readInterestPlaces(root);

		return result = "InterestPlaces";
	}
}
