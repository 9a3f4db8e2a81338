/*
 * Shows a grid of the visible sub-items of the catalog item whose URL suffix arrives in the
 * fragment arguments. onCreate builds the settings, catalog store and item dispatcher;
 * onCreateView inflates the grid; onActivityCreated reads the arguments, fills the grid and
 * attaches the item handlers. The framework calls these in that order, so each step can use what
 * the one before it created. A tap opens the item's images through the dispatcher, and a long
 * press opens a shortcut dialog when customization is on. Page analytics are sent on resume unless
 * the arguments turn them off.
 */
package mc.bluewave.cmap.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.analytics.AnalyticsTracker;
import mc.bluewave.cmap.e.ActivityCallbacks;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.dispatch.GridLoader;
import mc.bluewave.cmap.dispatch.ItemDispatcher;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.dialogs.ShortcutDialog;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 * Of the ActivityCallbacks hooks, touch, activity-result and pause do nothing here, back is never
 * consumed and isInteractive reports false.
 */
public class AlbumFragment extends Fragment implements ActivityCallbacks {

	/**
	 * Both are read from the arguments in onActivityCreated; analyticTag is passed on with every
	 * item tap and used for page tracking on resume.
	 */
	private String urlSuffix;
	private String analyticTag;

	private AppPrefs settings;
	private CatalogStore dataSource;
	private GridLoader gridAdapter;
	private ItemDispatcher presenter;

	private ArrayList<Item> items;
	private GridView gridView;

	/**
	 * noUserTruck stops onResume from calling onContentResume, and isHomeScreen makes
	 * onContentResume track the home screen instead of a page; both default to false.
	 */
	private boolean noUserTruck = false;
	private boolean isHomeScreen = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout root is cast straight to GridView, so the layout's root element has to be a
		// GridView or this throws ClassCastException.
		gridView = (GridView) inflater.inflate(AppResources.LayoutIds.album_fragment, container, false);

		// settings is already set here because onCreate runs before onCreateView.
		TitleBarStyler.styleBackgroundColor(settings, gridView);

		return gridView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = AppPrefs.create(getActivity());
		dataSource = new CatalogStore(getActivity());
		presenter = new ItemDispatcher(getActivity(), settings, dataSource);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without a configuration only a load error is shown and the grid stays empty.
		if (AppUtils.isConfigured(settings)) {
			Bundle args = getArguments();
			if (args != null) {
				urlSuffix = args.getString("URL_Suffix");
				analyticTag = args.getString("analytic_tag");

				noUserTruck = args.getBoolean("noUserTruck", false);
				isHomeScreen = args.getBoolean("isHomeScreen", false);

				Item item = dataSource.findItemByUrlSuffix(urlSuffix);
				// An unknown suffix, or a match without its own suffix, leaves the grid empty
				// without any message.
				if (item != null && item.getURLSuffix() != null) {
					items = dataSource.filterVisibleItems(item.getSubItems());
					// With no visible sub-items no adapter is built, and gridAdapter stays null,
					// which onDestroy checks for.
					if (items.size() > 0) {
						// Landscape gets 3 columns and every other orientation 2;
						// onConfigurationChanged applies the same rule on rotation.
						gridView.setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2);
						gridAdapter = new GridLoader(getActivity(), settings, gridView, items, false);
						gridAdapter.run();

						// Handlers are stored on the Item models rather than the views; each one
						// captures its own subItem through the final loop variable.
						for (final Item subItem : items) {
							subItem.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									presenter.openImages(subItem, analyticTag);
								}
							});

							// Passing null when customization is off leaves the item without a
							// long-click handler. The handler returns true, so the long press is
							// consumed.
							subItem.setOnLongClickListener(settings.getConfig().isCustomizationActivated() 
									? new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									// This fragment is passed to the dialog along with the shared
									// settings, store and dispatcher.
									new ShortcutDialog(getActivity(), AlbumFragment.this, settings, dataSource, presenter, subItem);
									return true;
								}
							} : null);
						}
					}
				}
			}
		} else {
			AppUtils.showLoadError(getActivity());
		}
	}

	@Override
	public void dispatchTouch(MotionEvent event) {
	}

    @Override
    public void onContentActivityResult(int requestCode, int resultCode, Intent data) {
    }

	@Override
	public boolean handleBackPressed() {
		return false;
	}

	@Override
	public void onContentResume() {
		// The home screen takes precedence over the tag; a non-home page with a null tag tracks
		// nothing.
		if (isHomeScreen) {
			AnalyticsTracker.trackHome(getActivity(), settings);
		} else if (analyticTag != null) {
			AnalyticsTracker.trackPage(getActivity(), settings, analyticTag);
		}
	}

	@Override
	public boolean isInteractive() {
		return false;
	}

	@Override
	public void onContentPause() {
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This uses the existing grid view, so the view has to exist when the configuration
		// changes.
		gridView.setNumColumns(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (AppUtils.isConfigured(settings)) {
			if (!noUserTruck) {
				onContentResume();
			}
		} else {
			AppUtils.showLoadError(getActivity());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// These are cleared after super.onDestroy, so any callback after this point would find
		// them null.
		settings = null;
		dataSource = null;
		presenter = null;
		if (gridAdapter != null) {
			// gridAdapter is null when the matched item had no visible sub-items.
			gridAdapter.refresh();
		}
		AppUtils.logInfo("[Photo Album]", "Destroyed!");
	}
}
