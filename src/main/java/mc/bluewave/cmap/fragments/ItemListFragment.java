package mc.bluewave.cmap.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.adapter.DataListAdapter;
import mc.bluewave.cmap.analytics.AnalyticsTracker;
import mc.bluewave.cmap.e.ActivityCallbacks;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.dispatch.ItemDispatcher;
import mc.bluewave.cmap.models.CatalogItem;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.dialogs.ShortcutDialog;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 * Controlador (C) de los layouts que muestran una lista de elementos del catálogo.
 */
public class ItemListFragment extends ListFragment implements ActivityCallbacks {
	private ListView listView;
	private View emptyView;
	private ArrayList<Item> items;
	private DataListAdapter<Item> adapter;
	private AppPrefs settings;
	private CatalogStore catalog;
	private String title, urlSuffix, analyticTag;
	private ItemDispatcher clickHandler;
	private String filter = "";
	private boolean isHomeScreen = false;
	private boolean noUserTruck = false;
	private boolean simpleList = false;

	/**
	 * Crear un nuevo fragmento de Lista con los elementos que llegan en el
	 * parámetro.
	 * 
	 * @param item
	 *            Lista de elementos del catálogo a mostrar.
	 * @return un Fragment con los item del catálogo.
	 */
	public static ListFragment newInstance(ArrayList<Item> item) {
		// The list is stored as a field, not in the arguments Bundle, so onActivityCreated(Bundle) only loads from
		// the catalog when this list is null or empty.
		ItemListFragment listFragment = new ItemListFragment();
		listFragment.items = item;
		return listFragment;
	}

	/**
	 * Same as the single-argument version but also sets the filter handed to the adapter; the
	 * other overload leaves it as "".
	 */
	public static ListFragment newInstance(ArrayList<Item> item, String filter) {
		ItemListFragment listFragment = new ItemListFragment();
		listFragment.items = item;
		listFragment.filter = filter;
		return listFragment;
	}

	private void populateList() throws IOException {

		// An empty list hides the ListView, shows the empty view and throws, so onActivityCreated(Bundle) logs and
		// reports it and adapter stays null.
		if (AppUtils.isListEmpty(items)) {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			throw new IOException("catalogitem.xml has errors or is an empty string");
		}

		// set text color
		TitleBarStyler.styleMenuListFromSettings(getActivity(), settings, listView);

		// Each listener captures its own loop item, so a click always dispatches the item that row
		// was built from.
		for (final Item item : items) {
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					clickHandler.handleItemClick(view, item, analyticTag);
				}
			});

			// Long-press shortcuts exist only when customization is activated; returning true
			// consumes the long click.
			if (settings.getConfig().isCustomizationActivated()) {
				item.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View view) {
						new ShortcutDialog(getActivity(), ItemListFragment.this, settings, catalog, clickHandler, item);
						return true;
					}
				});
			}
		}

		// The adapter is built last, after every item has its listeners.
		adapter = AppUtils.createItemAdapter(getActivity(), settings, items, listView, simpleList, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Layout para la lista
		View datalist_fragment = inflater.inflate(
				AppResources.LayoutIds.liste_fragment, container, false);

		// Color del fondo
		TitleBarStyler.styleBackgroundColor(settings, datalist_fragment);

		listView = (ListView) datalist_fragment
				.findViewById(android.R.id.list);
		emptyView = datalist_fragment.findViewById(AppResources.ViewIds.empty);

		return datalist_fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = AppPrefs.create(getActivity());
		// Cargamos el Catalog
		catalog = new CatalogStore(getActivity());
		clickHandler = new ItemDispatcher(getActivity(), settings, catalog);
	}

	@Override
	public void dispatchTouch(MotionEvent ev) {}

	/**
	 * Controlador de las respuestas de los Intent que se lanzan desde este
	 * Fragmento. No hace nada.
	 */
	@Override
	public void onContentActivityResult(int requestCode, int resultCode, Intent data) {}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			if (AppUtils.isConfigured(settings)) {

				// primero vemos si vienen algunos argumentos (pueden venir
				// vacios
				Bundle b = getArguments();
				// Without arguments, title, urlSuffix, analyticTag and the flags keep their
				// defaults.
				if (b != null) {
					// Pillamos el titulo y suffix url
					title = b.getString("title");
					urlSuffix = b.getString("URL_Suffix");
					simpleList = b.getBoolean("simple_list");
					analyticTag = b.getString("analytic_tag");
					noUserTruck = b.getBoolean("noUserTruck", false);
					isHomeScreen = b.getBoolean("isHomeScreen", false);
				}
				// Cargamos la lista si parece estar vacia
				if (AppUtils.isListEmpty(items)) {
					// With no list and no URL_Suffix, items stays empty and populateList takes the
					// empty path.
					if (!AppUtils.isNullOrEmpty(urlSuffix)) {
						// "index" shows the sub-items of the root's first item; a missing or
						// itemless root gives an empty list.
						if (urlSuffix.equals("index")) {
							CatalogItem root = catalog.loadMobilityCatalog();
							items = (root != null && root.getItems().size() > 0) ? root
									.getItem(0).getSubItems() : new ArrayList<Item>();
						} else {
							// Pillamos los subItems del padre que
							// corresponda con el urlSuffix.
							items = catalog.findItemByUrlSuffix(urlSuffix).getSubItems();
						}
						// Visibility filtering applies only to catalog-loaded lists, never to one
						// given to newInstance.
						items = catalog.filterVisibleItems(items);
					}
				}
				populateList();

			} else {
				AppUtils.handleInvalidSettings(getActivity());
			}
		} catch (IOException ioe) {
			// The failure is reported at NORMAL priority and logged, not rethrown, so the fragment
			// stays up showing the empty view.
			CmapApplication.reportCrash(ioe, CrashReport.Priority.NORMAL);
			AppUtils.logError("[List]", "Error -->" + ioe.getMessage());
		}
	}

	@Override
	public boolean handleBackPressed() {
		return false;
	}

	@Override
	public void onContentPause() {}

	@Override
	public void onContentResume() {
		// The home flag takes precedence over analyticTag; with neither, nothing is tracked.
		if (isHomeScreen)
			AnalyticsTracker.trackHome(getActivity(), settings);
		else
			if (analyticTag != null)
				AnalyticsTracker.trackPage(getActivity(), settings, analyticTag);
	}

	@Override
	public boolean isInteractive() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (AppUtils.isConfigured(settings)) {
			// noUserTruck turns off the page tracking that would otherwise run each time onResume() runs.
			if (!noUserTruck) {
				onContentResume();
			}
		} else {
			AppUtils.handleInvalidSettings(getActivity());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		settings = null;
		catalog = null;
		items = null;
		clickHandler = null;
		// adapter is null when populateList threw or never ran.
		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}
		AppUtils.logWithLevel("[Ritch list]", "Destroy", Log.DEBUG);
	}

}
