/*
 * Pages the shared launcher catalog as grids. Each page shows up to pageSize items in a grid with
 * the given column count, filled by a GridLoader. Pages are registered with and looked up from the
 * custom view pager by position. The page count comes from the caller, not from the catalog size.
 */
package mc.bluewave.cmap.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import mc.bluewave.cmap.R;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.dispatch.GridLoader;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.ui.animatedviewpager.CustomViewPager;
import mc.bluewave.cmap.ui.animatedviewpager.OutlineContainer;

public class GridPagerAdapter extends PagerAdapter {

	private int columns;
	private int pageSize;
	private int pageCount = 1;
	/**
	 * Read once here, so catalog changes after construction are not reflected in page slicing.
	 */
	private int totalItems = 0;
	private Activity activity;
	private AppPrefs settings;
	private CustomViewPager viewPager;

	private LayoutInflater inflater;

	public GridPagerAdapter(Activity activity, AppPrefs settings, CustomViewPager viewPager, int pageCount,
			int columns, int pageSize) {
		this.activity = new WeakReference<Activity>(activity).get();
		this.viewPager = viewPager;
		this.settings = settings;
		this.pageCount = pageCount;
		this.columns = columns;
		this.pageSize = pageSize;
		this.totalItems = CmapApplication.launcherCatalog.size();
		inflater = inflater == null ? LayoutInflater.from(this.activity) : inflater.cloneInContext(this.activity);

	}

	/**
	 * With pageSize 12 and 30 items, page 0 covers indices 0–12 and page 2 covers 24–30. The page
	 * index must fall within the catalog, or head exceeds tail and subList throws.
	 */
	private ArrayList<Item> getPageItems(int i) {

		int head = i * pageSize;
		int tail = totalItems;
		if ((totalItems - head) > pageSize) {
			tail = head + pageSize;
		}
		return CmapApplication.launcherCatalog.subList(head, tail);

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		GridView view = (GridView) inflater.inflate(R.layout.gridview, container, false);
		view.setNumColumns(columns);
		GridLoader gridLoader = new GridLoader(activity, settings, view, getPageItems(position), true);
		// The loader runs synchronously, so the grid is filled before the view is added.
		gridLoader.run();
		viewPager.addView(view);
		viewPager.setObjectForPosition(view, position);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

		// Removes the view the pager recorded for this position, not the object passed in.
		container.removeView(viewPager.getViewForPosition(position));
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page wrapped in an OutlineContainer matches through its first child.
		if (view instanceof OutlineContainer)
			return ((OutlineContainer) view).getChildAt(0) == object;
		else
			return view == object;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

}
