package mc.bluewave.cmap.fragments.details;

import android.os.Bundle;
import android.support.v4.app.z;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.adapter.DataListAdapter;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.location.Itinerary;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 * Lists an itinerary's segments. The itinerary is set only through newInstance; when it is null,
 * d(Bundle) adds no adapter and leaves the views as inflated.
 */
public class DirectionListFragment extends z {

	private AppPrefs settings;
	private Itinerary itinerary;
	private TextView roadDistance, roadTitle, roadDuration,
			roadDuration_title, roadDistance_title;

	/**
	 * Fragment para cargar en la lista el listado de las direcciones del
	 * Itinerario.
	 * 
	 * @param pItinerary
	 *            Ruta con las direcciones a listar.
	 * @return Fragment para cargarse en la lista.
	 */
	public static z newInstance(Itinerary pItinerary) {
		DirectionListFragment fragment = new DirectionListFragment();
		fragment.itinerary = pItinerary;
		return fragment;
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View direccionlist_fragment = inflater.inflate(
				AppResources.LayoutIds.directionlist_fragment, container, false);
		// Reads settings, which is assigned in a(Bundle).
		TitleBarStyler.styleBackgroundColor(settings, direccionlist_fragment);

		// styles
		roadTitle = (TextView) direccionlist_fragment.findViewById(AppResources.ViewIds.roadTitle);
		roadDuration_title = (TextView) direccionlist_fragment.findViewById(AppResources.ViewIds.roadDuration_title);
		roadDuration_title.setTextColor(CmapApplication.appConfig.getTitleFontColor());
		// Caption texts are the configured labels plus ": ", for example "Duration: ".
		roadDuration_title.setText(AppUtils.getLabel(k(), settings, "L_Duration_Text") + ": ");
		// Captions start visible; d(Bundle) hides them when the itinerary has no name.
		roadDuration_title.setVisibility(View.VISIBLE);
		roadDuration = (TextView) direccionlist_fragment.findViewById(AppResources.ViewIds.roadDuration);
		roadDistance_title = (TextView) direccionlist_fragment.findViewById(AppResources.ViewIds.roadDistance_title);
		roadDistance_title.setTextColor(CmapApplication.appConfig.getTitleFontColor());
		roadDistance_title.setText(AppUtils.getLabel(k(), settings, "L_Distance_Text") + ": ");
		roadDistance_title.setVisibility(View.VISIBLE);
		roadDistance = (TextView) direccionlist_fragment.findViewById(AppResources.ViewIds.roadDistance);

		return direccionlist_fragment;
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		settings = AppPrefs.create(k());

		settings.getConfig();
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		if (AppUtils.hasValidSettings(settings)) {
			if (itinerary != null) {
				// With an empty name, the title and both captions are hidden, but the duration and
				// distance values are still styled and shown below.
				if (!AppUtils.isNullOrEmpty(itinerary.getmName())) {//if road is empty do not show
					TitleBarStyler.styleTitleWithText(k(), settings, roadTitle, itinerary.getmName());
				} else {
					roadTitle.setVisibility(View.GONE);
					roadDuration_title.setVisibility(View.GONE);
					roadDistance_title.setVisibility(View.GONE);
				}
				
				TitleBarStyler.styleRegularText(k(), settings, roadDuration, itinerary.getmTotalDuration());
				TitleBarStyler.styleRegularText(k(), settings, roadDistance, itinerary.getmTotalDistance());

				TitleBarStyler.showNotificationBadge(k(), settings, a());

				// The segment list of the itinerary backs the list rows.
				a(new DataListAdapter(k(), settings, itinerary.getSegmentList(), "list-direction"));
			}
		} else {
			AppUtils.handleInvalidSettings(k());
		}
	}

	@Override
	public void v() {
		super.v();
		// Only references are cleared; the list adapter set in d(Bundle) stays in place.
		itinerary = null;
		settings = null;
		AppUtils.log("[Direction Page]", "Destroyed", 3);
	}
}
