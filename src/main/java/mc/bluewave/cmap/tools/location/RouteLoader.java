/*
 * Fetches a directions route from CmapApplication.currentLocation to a chosen location and hands
 * the result to a subclass through four callbacks. loadRoute stores the destination and travel
 * mode. requestRoute builds the query string, including the language from the settings, logs an
 * analytics event and starts RouteTask. The task calls onLoadStarted on the UI thread and
 * downloads and parses the response in the background. On completion it calls onLoadFinished, then
 * exactly one of onRouteLoaded or onLoadFailed.
 */
package mc.bluewave.cmap.tools.location;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.net.URL;
import java.net.URLConnection;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.analytics.AnalyticsTracker;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.location.Itinerary;
import mc.bluewave.cmap.models.location.Location;
import mc.bluewave.cmap.parsers.ItineraryParser;
import mc.bluewave.cmap.tools.AppUtils;

/**
 * Description : Loads an Itinerary between the current position and a
 * destination.
 *
 */
public abstract class RouteLoader {

	private Context mContext;
	private String mUrl = "";
	/**
	 * Defaults to driving and keeps the last non-empty mode given to loadRoute, so a later call
	 * with a null or empty mode reuses the previous one.
	 */
	private String mTravelMode = "driving";
	/**
	 * Written by RouteTask on the background thread and read in onPostExecute; a new load
	 * overwrites the previous result.
	 */
	private Itinerary mItinerary;
	private Location mEnd;
	private AppPrefs mSettings;

	public RouteLoader(Context context, AppPrefs settings) {
		mContext = context;
		mSettings = settings;
	}

	protected abstract void onLoadStarted();

	protected abstract void onLoadFinished();

	protected abstract void onRouteLoaded(Itinerary itinerary);

	protected abstract void onLoadFailed();

	/**
	 * A null destination is ignored: no request is made and no callback fires.
	 */
	public void loadRoute(Location endLoc, String travelMode) {
		if (endLoc != null) {
			mEnd = endLoc;

			if (!AppUtils.isNullOrEmpty(travelMode)) {
				mTravelMode = travelMode;
			}

			this.requestRoute();
		}
	}

	private void requestRoute() {
		mUrl = makeURL(CmapApplication.currentLocation, mEnd.getmPosition(), true);
		AppUtils.logDebug("[Itenerary Path]", " " + mUrl);
		AnalyticsTracker.trackGeoAction(mContext, mSettings, mEnd.getmName(),
				"Itinerary");
		new RouteTask().execute();
	}

	/**
	 * Coordinates are written with Double.toString, e.g. latitude 48.85 and longitude 2.35 give
	 * origin=48.85,2.35; requestRoute always passes sensor as true.
	 */
	private String makeURL(LatLng from, LatLng to, boolean sensor) {
		double sourcelatitude = from.latitude;
		double sourcelongitude = from.longitude;
		double destlatitude = to.latitude;
		double destlongitude = to.longitude;

		StringBuilder url = new StringBuilder();
		// Setting cmap.directions.url points the directions requests at another server.
		url.append(System.getProperty("cmap.directions.url", "http://maps.googleapis.com/maps/api/directions/json"));
		url.append("?origin=");// from
		url.append(Double.toString(sourcelatitude));
		url.append(",");
		url.append(Double.toString(sourcelongitude));
		url.append("&destination=");// to
		url.append(Double.toString(destlatitude));
		url.append(",");
		url.append(Double.toString(destlongitude));
		url.append("&language=" + mSettings.getLanguage().getID());
		url.append("&sensor=" + sensor);
		url.append("&mode=" + mTravelMode);

		return url.toString();
	}

	class RouteTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			onLoadStarted();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				URL url = new URL(mUrl);
				final URLConnection urlconn = url.openConnection();
				// Any exception from connecting or parsing is logged and becomes a false result,
				// which onPostExecute reports through onLoadFailed.
				mItinerary = ItineraryParser.parseItinerary(mEnd.getmId(),
						urlconn.getInputStream());
				return true;
			} catch (Exception e) {
				Log.e("[RouteLoader]", "", e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onLoadFinished();
			// A parse that succeeds but yields no itinerary or an empty polyline is also reported
			// as a failure.
			if (result && mItinerary != null
					&& !AppUtils.isListEmpty(mItinerary.getmPolyline())) {
				onRouteLoaded(mItinerary);
			} else {
				onLoadFailed();
			}
		}
	}

}
