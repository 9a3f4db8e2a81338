/*
 * Puts an ItemAdapter on a grid view at construction, then on run() loads each item's bitmap and
 * adds the item to that adapter under a cache key. The language-name flag picks the key suffix, is
 * passed on to the adapter, and turns on title-bar styling of the grid.
 */
package mc.bluewave.cmap.dispatch;

import android.app.Activity;
import android.util.Log;
import android.widget.GridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import mc.bluewave.cmap.adapter.ItemAdapter;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

public class GridLoader implements Runnable {

	private Activity activity;
	private ItemAdapter adapter;
	private boolean useLanguageName;
	private ArrayList<Item> items;

	public GridLoader(Activity activity, AppPrefs appPrefs, GridView gridView,ArrayList<Item> itemList, boolean ln) {
		this.activity = new WeakReference<Activity>(activity).get();
		this.items = itemList;
		this.useLanguageName = ln;

		adapter = new ItemAdapter(this.activity, appPrefs, useLanguageName);
		gridView.setAdapter(adapter);

		if (useLanguageName) {
			TitleBarStyler.styleGridView(this.activity, appPrefs, gridView);
		}
	}

	public void refresh(){
		// Only the adapter is emptied; the item list is kept, so running again adds the same items
		// back.
		adapter.clear();
	}

	@Override
	public void run() {
		for (Item item : items) {
			try {
				// With the language-name flag an item gets the "_ln" suffix, otherwise "cn", so
				// the two modes cache the same item under different keys.
				String cacheKey = useLanguageName ? AppUtils.buildRemoteFileName(item, "_ln") : AppUtils.buildRemoteFileName(item, "cn");
				AppUtils.loadItemBitmapCached(activity, item,cacheKey);
				adapter.add(item,cacheKey);
			} catch (Exception e) {
				// only the failing item is skipped; the rest are still added
				Log.e("GridLoader", "Loading grid item failed", e);
			}
		}
	}

}
