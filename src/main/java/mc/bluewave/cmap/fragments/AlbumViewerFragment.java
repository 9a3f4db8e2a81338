/*
 * Pages through the images of one catalog item in a ViewPager with a title indicator.
 * onActivityCreated reads the target suffix, the start page and the analytics flags from the
 * arguments, finds the item and calls setupViewer. setupViewer decodes cached image files into a
 * list of bitmaps: one per visible sub-item for an "ImagesView" item, otherwise the item's own
 * image. When the item has sub-items, page changes come back through onPageSelected, which tracks
 * each page under the album's analytics tag.
 */
package mc.bluewave.cmap.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.adapter.PhotoPagerAdapter;
import mc.bluewave.cmap.analytics.AnalyticsTracker;
import mc.bluewave.cmap.e.ActivityCallbacks;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;
import mc.bluewave.cmap.ui.viewpagerindicator.TitlePageIndicator;

public class AlbumViewerFragment extends Fragment implements ViewPager.OnPageChangeListener, ActivityCallbacks {

	private ViewPager pager;

	private String urlSuffix, parentUrlSuffix, analyticTag;

	private AppPrefs settings;
	private CatalogStore dataSource;

	/**
	 * Zero-based page to show; onActivityCreated converts the one-based argument, and
	 * onPageSelected keeps it up to date.
	 */
	private int currentIndex = 0;
	private PhotoPagerAdapter pagerAdapter;
	private TitlePageIndicator indicator;

	private Item item;
	/**
	 * Owned by this fragment and shared with the pager adapter; it is emptied before each rebuild
	 * and on destroy.
	 */
	private ArrayList<Bitmap> bitmaps;

	private boolean noUserTruck = false;
	private boolean isHomeScreen = false;

	private void setupViewer() {

		// An existing list is reused and emptied, so a rebuild never keeps bitmaps from the
		// previous item.
		if (bitmaps == null) {
			bitmaps = new ArrayList<Bitmap>();
		} else {
			bitmaps.clear();
		}

		// The type check ignores case, so "imagesview" also selects the per-sub-item branch.
		if (item.getItemType().equalsIgnoreCase("ImagesView")) {
			for (Item i : item.getSubItems()) {
				// A hidden sub-item adds no page, and neither does one whose image file is
				// missing.
				if (dataSource.isVisible(i)){
					loadBitmap(i);
				}				
			}
		} else {
			loadBitmap(item);
		}
		pagerAdapter = new PhotoPagerAdapter(getActivity(), item, bitmaps);
		pager.setAdapter(pagerAdapter);
		indicator.setViewPager(pager);

		// The page change is animated; currentIndex is 0 when the arguments give no start page.
		pager.setCurrentItem(currentIndex, true);

		// The indicator is shown and listened to only when the item has sub-items, so a
		// single-image item has no indicator and does not reach onPageSelected through it.
		if (!AppUtils.isListEmpty((List) item.getSubItems())) {
			indicator.setOnPageChangeListener(this);
			indicator.setVisibility(View.VISIBLE);
		} else {
			indicator.setVisibility(View.GONE);
		}
	}

	private void loadBitmap(Item item) {
		// The remote file name is built from the item with "cn" and then looked up locally; a null
		// or empty path means the file is absent and no bitmap is added.
		String imagePath = AppUtils.getFilePathIfExists(getActivity(), AppUtils.buildRemoteFileName(item, "cn"));
		if (!AppUtils.isNullOrEmpty(imagePath)) {			
			bitmaps.add(BitmapFactory.decodeFile(imagePath));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(AppResources.LayoutIds.album_viewer, container, false);

		pager = (ViewPager) view.findViewById(AppResources.ViewIds.pager);
		indicator = (TitlePageIndicator) view.findViewById(AppResources.ViewIds.indicator);

		TitleBarStyler.styleBackgroundColor(settings, view);
		return view;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = AppPrefs.create(getActivity());
		dataSource = new CatalogStore(getActivity());
	}

	@Override
	public void dispatchTouch(MotionEvent event) {
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	@Override
	public void onContentActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onPageSelected(int position) {
		this.currentIndex = position;
		try 
		{
			// getSubItem can fail for an index with no sub-item; the catch below swallows that and
			// skips tracking for the page.
			String pageTag = item.getSubItem(currentIndex).getItemCaption();
			// Drops everything after the last "::" before joining the caption. For example,
			// "Home::Album" becomes "Home". The shortened tag is kept, and onContentResume then tracks
			// it.
			if (!AppUtils.isNullOrEmpty(analyticTag) && analyticTag.contains("::")){
				analyticTag = analyticTag.substring(0, analyticTag.lastIndexOf("::"));
			}

			// The page caption is joined onto the shortened album tag to form the tracked page
			// name.
			AnalyticsTracker.trackPage(getActivity(), settings, AnalyticsTracker.joinTag(analyticTag, pageTag));
		} 
		catch (Exception ex) {
			// ignore failures such as an out-of-bounds index
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (AppUtils.isConfigured(settings)) {
			Bundle args = getArguments();
			if (args != null) {
				urlSuffix = args.getString("URL_Suffix");
				parentUrlSuffix = args.getString("Parent_URL_Suffix");

				if (!AppUtils.isNullOrEmpty(parentUrlSuffix)){

					// A non-empty parent suffix replaces the item's own suffix, so the viewer
					// shows the parent album, and currentIndex selects the page within it.
					urlSuffix = parentUrlSuffix;
				}

				analyticTag = args.getString("analytic_tag");

				noUserTruck = args.getBoolean("noUserTruck", false);
				isHomeScreen = args.getBoolean("isHomeScreen", false);

				// getInt gives 0 when the key is missing. The argument is one-based: 3 becomes
				// index 2, while 1, 0 and any negative value become 0.
				currentIndex = args.getInt("currentIndex");
				currentIndex = (currentIndex != 0 && currentIndex - 1 >= 0) ? currentIndex - 1 : 0;

				item = dataSource.findItemByUrlSuffix(urlSuffix);
				// The item must exist and have a non-empty suffix; otherwise a localized error
				// toast is shown and the pager stays empty.
				if (item != null && !AppUtils.isNullOrEmpty(item.getURLSuffix())) {
					setupViewer();
				} else {
					AppUtils.showMessageToast(getActivity(), AppUtils.getLocalizedString(getActivity(), settings, "L_Error_Text"));
				}
			}
		} else {
			AppUtils.showLoadError(getActivity());
		}
	}

	@Override
	public boolean handleBackPressed() {
		return false;
	}

	@Override
	public void onContentResume() {
		// Same rule as onPageSelected's base tag: home wins, otherwise the current, possibly
		// shortened, tag is tracked if it is not null.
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
	public void onResume() {
		super.onResume();
		// An unconfigured app shows the load error on every resume as well as on creation.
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

		settings = null;
		dataSource = null;

		// The list is emptied before it is dropped, so the pager adapter, which holds the same
		// list, no longer sees any bitmaps.
		if (bitmaps != null) {
			bitmaps.clear();
			bitmaps = null;
		}
		pagerAdapter = null;
		AppUtils.logWithLevel("[Photo Album Viewer]", "Destroyed", Log.DEBUG);
	}
}
