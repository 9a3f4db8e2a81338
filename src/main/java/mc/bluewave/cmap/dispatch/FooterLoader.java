/*
 * Builds a FooterView, attaches it centred horizontally in the given footer layout, and fills it
 * from the shared static fast-bar catalog when run() executes. For each catalog item, run()
 * derives a cache key with the "fsb" suffix, loads the item bitmap under that key, has the
 * ItemDispatcher bind the item's listeners against the fragment, and then adds the item to the
 * view. A static flag set elsewhere makes run() scroll the footer to its active entry once.
 */
package mc.bluewave.cmap.dispatch;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.adapter.FooterView;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.tools.AppUtils;

/**
 * Runnable that fills the footer from CmapApplication.fastBarCatalog. The view is attached in
 * the constructor, and items are added only when run() executes.
 */
public class FooterLoader implements Runnable {

	private ItemDispatcher callback;
	/**
	 * Read through get() both in the constructor and in run(); in run() it yields null once the
	 * context has been collected.
	 */
	private WeakReference<Context> contextRef;
	private Fragment fragment;
	private FooterView footerView;

	public FooterLoader(Context context, Fragment fragment, AppPrefs appPrefs, CatalogStore catalogStore, ItemDispatcher callback, RelativeLayout footerLayout) {
		contextRef = new WeakReference<Context>(context);
		this.fragment = fragment;
		this.callback = callback;

		footerView = new FooterView(contextRef.get(), appPrefs, catalogStore);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		footerLayout.addView(footerView.buildView(), layoutParams);
	}

	@Override
	public void run() {
		try {
			if (CmapApplication.fastBarCatalog != null) {
				if (!AppUtils.isListEmpty(CmapApplication.fastBarCatalog.getItems())){
					for (Item item : CmapApplication.fastBarCatalog.getItems()) {
						String cacheKey = AppUtils.buildRemoteFileName(item, "fsb");
						AppUtils.loadItemBitmapCached(contextRef.get(), item, cacheKey);
						callback.bindItemListeners(item, fragment);
						footerView.addItem(item, cacheKey);
					}

				}
			}

            // Checked even when the catalog is null or empty; clearing the static flag after
            // scrolling keeps later runs from scrolling again until the flag is set anew.
            if(CmapApplication.fastBarShortcutsChanged){

                footerView.scrollToActive();
                CmapApplication.fastBarShortcutsChanged = false;
            }
		} catch (Exception e) {
			// The whole loop sits inside this try, so one failing item ends the run and the items
			// after it are not added.
			Log.e("[Footer]", "Error", e);
		}
	}
}
