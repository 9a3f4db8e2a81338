package mc.bluewave.cmap.fragments.details;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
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
 * onActivityCreated(Bundle) adds no adapter and leaves the views as inflated.
 */
public class DirectionListFragment extends ListFragment {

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
	public static DirectionListFragment newInstance(Itinerary pItinerary) {
		DirectionListFragment fragment = new DirectionListFragment();
		fragment.itinerary = pItinerary;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View direccionlist_fragment = inflater.inflate(
				AppResources.LayoutIds.directionlist_fragment, container, false);
		// Reads settings, which is assigned in onCreate(Bundle).
		TitleBarStyler.styleBackgroundColor(settings, direccionlist_fragment);

		// styles
		roadTitle = (TextView) direccionlist_fragment.findViewById(AppResources.ViewIds.roadTitle);
		roadDuration_title = (TextView) direccionlist_fragment.findViewById(AppResources.ViewIds.roadDuration_title);
		roadDuration_title.setTextColor(CmapApplication.appConfig.getTitleFontColor());
		// Caption texts are the configured labels plus ": ", for example "Duration: ".
		roadDuration_title.setText(AppUtils.getLocalizedString(getActivity(), settings, "L_Duration_Text") + ": ");
		// Captions start visible; onActivityCreated(Bundle) hides them when the itinerary has no name.
		roadDuration_title.setVisibility(View.VISIBLE);
		roadDuration = (TextView) direccionlist_fragment.findViewById(AppResources.ViewIds.roadDuration);
		roadDistance_title = (TextView) direccionlist_fragment.findViewById(AppResources.ViewIds.roadDistance_title);
		roadDistance_title.setTextColor(CmapApplication.appConfig.getTitleFontColor());
		roadDistance_title.setText(AppUtils.getLocalizedString(getActivity(), settings, "L_Distance_Text") + ": ");
		roadDistance_title.setVisibility(View.VISIBLE);
		roadDistance = (TextView) direccionlist_fragment.findViewById(AppResources.ViewIds.roadDistance);

		return direccionlist_fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = AppPrefs.create(getActivity());

		settings.getConfig();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (AppUtils.isConfigured(settings)) {
			if (itinerary != null) {
				// With an empty name, the title and both captions are hidden, but the duration and
				// distance values are still styled and shown below.
				if (!AppUtils.isNullOrEmpty(itinerary.getmName())) {//if road is empty do not show
					TitleBarStyler.styleTitleWithText(getActivity(), settings, roadTitle, itinerary.getmName());
				} else {
					roadTitle.setVisibility(View.GONE);
					roadDuration_title.setVisibility(View.GONE);
					roadDistance_title.setVisibility(View.GONE);
				}
				
				TitleBarStyler.styleRegularText(getActivity(), settings, roadDuration, itinerary.getmTotalDuration());
				TitleBarStyler.styleRegularText(getActivity(), settings, roadDistance, itinerary.getmTotalDistance());

				TitleBarStyler.styleMenuListFromSettings(getActivity(), settings, getListView());

				// The segment list of the itinerary backs the list rows.
				setListAdapter(new DataListAdapter(getActivity(), settings, itinerary.getSegmentList(), "list-direction"));
			}
		} else {
			AppUtils.handleInvalidSettings(getActivity());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only references are cleared; the list adapter set in onActivityCreated(Bundle) stays in place.
		itinerary = null;
		settings = null;
		AppUtils.logWithLevel("[Direction Page]", "Destroyed", Log.DEBUG);
	}
}
