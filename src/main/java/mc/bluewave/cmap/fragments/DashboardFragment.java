/*
 * Builds the paged launcher dashboard. configurePager works out how many icon rows and columns fit
 * the screen from the dashboard cell size, orientation, screen size and fast-bar setting. It then
 * sizes pages from the shared launcher catalog and gives the pager a new grid adapter and
 * indicator. refreshPager rebuilds only when the loaded catalog is not empty and clears the shared
 * shortcuts-changed flag; it runs on activity creation and on any resume that finds the flag set.
 * A configuration change rebuilds the pager after a fade-in.
 */
package mc.bluewave.cmap.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.adapter.GridPagerAdapter;
import mc.bluewave.cmap.analytics.AnalyticsTracker;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.dispatch.ItemDispatcher;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.animatedviewpager.CustomViewPager;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;
import mc.bluewave.cmap.ui.viewpagerindicator.LinePageIndicator;

public class DashboardFragment extends Fragment implements ViewPager.OnPageChangeListener {

	/**
	 * Number of pager pages, recomputed on every configurePager call.
	 */
	private int pageCount;

	private CustomViewPager pager;
	private LinePageIndicator indicator;
	private GridPagerAdapter adapter;

	private AppPrefs settings;
	private CatalogStore dataSource;
	private ItemDispatcher presenter;

	/**
	 * noUserTruck suppresses home tracking on resume; isHomeScreen allows it. Both come from the
	 * arguments.
	 */
	private boolean noUserTruck = false;
	private boolean isHomeScreen = false;

	private void configurePager() {

		int orientation = this.getResources().getConfiguration().orientation;
		final boolean isLargeScreen = this.getResources().getBoolean(AppResources.Bools.screen_large);
		final boolean isFastBarActivated = settings.getConfig().isFastBarActivated();

		// Worked example: a 200 px cell on a 1080 x 1920 portrait screen gives 1920/200 = 9.6,
		// cast to 9, minus 1 = 8 rows, and 1080/200 = 5.4, giving 4 columns.
		float dashboardSize = this.getResources().getDimensionPixelSize(AppResources.Dimens.dashbord_size);
		int screenWidth = AppUtils.getScreenWidth(getActivity());
		int screenHeight = AppUtils.getScreenHeight(getActivity());

		if (orientation == Configuration.ORIENTATION_PORTRAIT){
			// In portrait the longer screen side is used for height, whatever getScreenHeight
			// reported.
			screenHeight = AppUtils.getScreenMaxSide(getActivity());
		}

		int rowCount = (int) (screenHeight / dashboardSize) - 1;
		int columnCount = (int) (screenWidth / dashboardSize) - 1;

		// The fast bar takes away one row, in portrait or on any screen that is not large, but
		// only when more than one row is left; in the example, 8 rows become 7.
		if (rowCount > 1 && isFastBarActivated && (orientation == Configuration.ORIENTATION_PORTRAIT || !isLargeScreen)) {
			rowCount -= 1;
		}
		// A count at or below 1 on a large screen, or at or below 0 otherwise, is raised by
		// exactly one, so 1 becomes 2 on a large screen.
		if (rowCount <= (isLargeScreen ? 1 : 0)) {
			rowCount += 1;
		}

		// A landscape screen that fits only 3 or fewer columns is forced to 5 columns. On screens
		// that are not large, rows are then capped at 2 with the fast bar or 3 without it.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && columnCount <= 3) {			
			if (!isLargeScreen & rowCount > (isFastBarActivated ? 2 : 3)) {
				rowCount = isFastBarActivated ? 2 : 3;
			}				
			columnCount = 5;			
		}

		// In the portrait example 7 x 4 gives 28 icons per page.
		int iconCount = rowCount * columnCount;
		pageCount = pageCountFor(iconCount);

		// The dispatcher is bound to this fragment again on every rebuild.
		presenter.bindCatalogListeners(this);

		// A new adapter replaces the previous one on every call, so rotations and refreshes always
		// rebuild the pages.
		adapter = new GridPagerAdapter(getActivity(), settings, pager, pageCount, columnCount, iconCount);

		pager.setTransitionEffect(CustomViewPager.TransitionEffect.Tablet);
		pager.setAdapter(adapter);

		TitleBarStyler.styleLineIndicator(settings, indicator);

		// When the catalog was locked, the indicator is placed at the last page instead of the first
		// page.
		indicator.setViewPager(pager, CmapApplication.launcherShortcutsChanged ? Math.max(pageCount - 1, 0) : 0);
	}

	private int pageCountFor(int iconCount) {
		// The catalog size is divided as a float. For example, 30 items over 28 icons gives
		// 1.0714..., which truncates to 1 and is raised to 2 because its text does not end in
		// ".0"; 56 over 28 gives "2.0" and stays 2; an empty catalog gives 0.
		Float pageTotal = CmapApplication.launcherCatalog.size() / Float.parseFloat(Integer.toString(iconCount));
		int page = pageTotal.intValue();
		String floatingValue = pageTotal + "";
		// round up when a partial page remains
		if (!floatingValue.endsWith(".0")) {
			page++;
		}		
		return page;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layoutView = (LinearLayout) inflater.inflate(AppResources.LayoutIds.launcher_fragment, container, false);

		TitleBarStyler.styleBackgroundColor(settings, layoutView);

		pager = (CustomViewPager) layoutView.findViewById(AppResources.ViewIds.pager);
		indicator = (LinePageIndicator) layoutView.findViewById(AppResources.ViewIds.indicator);

		return layoutView;
	}

	/**
	 * launcherShortcutsChanged is cleared even when the catalog is empty, so the locked refresh in onResume
	 * happens once per lock.
	 */
	public void refreshPager() {
		// An empty catalog leaves the pager as it was.
		if (!AppUtils.isCatalogEmpty(dataSource.loadLauncherCatalog())) {
			configurePager();	
		}				
		CmapApplication.launcherShortcutsChanged = false;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = AppPrefs.create(getActivity());
		dataSource = new CatalogStore(getActivity());
		presenter = new ItemDispatcher(getActivity(), settings, dataSource);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	public void openHomeScreen() {
		// Home tracking happens only for fragments opened as the home screen.
		if (isHomeScreen) {
			AnalyticsTracker.trackHome(getActivity(), settings);
		}
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (AppUtils.isConfigured(settings)) {
			Bundle args = getArguments();
			if (args != null) {
				noUserTruck = args.getBoolean("noUserTruck", false);
				isHomeScreen  = args.getBoolean("isHomeScreen", false);
			}
			// The pager is built even when no arguments are given; the flags then keep their false
			// defaults.
			refreshPager();

		} else {
			AppUtils.showLoadError(getActivity());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (AppUtils.isConfigured(settings)) {
			// The fade-in starts on the old pager, and configurePager then rebuilds it for the new
			// orientation.
			Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
			pager.startAnimation(anim);

			configurePager();

		} else {
			AppUtils.showLoadError(getActivity());
		}		
	}

	@Override
	public void onResume() {
		super.onResume();
		if (AppUtils.isConfigured(settings)) {

			// A pending shortcut change takes priority: that resume rebuilds the pager and skips
			// home tracking.
			if (CmapApplication.launcherShortcutsChanged) {
				refreshPager();
			} else if (!noUserTruck) {
				openHomeScreen();
			}
		} else {
			AppUtils.showLoadError(getActivity());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// All references are dropped after super.onDestroy, so later lifecycle or rotation calls
		// would find them null.
		adapter = null;
		pager = null;
		settings = null;
		dataSource = null;
		presenter = null;

		AppUtils.logInfo("[Dashboard]", "Destroyed!");
	}
}
