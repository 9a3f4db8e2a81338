/*
 * Sets a DataListAdapter with the "item-list" layout and a header on a list view, then on run()
 * adds each item to it, loading item bitmaps only when the app config enables list icons. A
 * missing AppPrefs falls back to one created from the activity, and a null or empty header becomes
 * an empty string.
 */
package mc.bluewave.cmap.dispatch;

import android.app.Activity;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.adapter.DataListAdapter;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.tools.AppUtils;

public class ListLoader implements Runnable {

    private Activity activity;
    private DataListAdapter<Item> adapter;
    private ArrayList<Item> items;
    /**
     * The true initializer is always overwritten in the constructor by the value from the app
     * config.
     */
    private boolean itemListIcon = true;

    public ListLoader(Activity activity, AppPrefs appPrefs, ListView listView, ArrayList<Item> items, String header) {
        this.activity = new WeakReference<Activity>(activity).get();
        this.items = items;
        itemListIcon = CmapApplication.appConfig.isItemListIcon();
        // Fall back to the activity's AppPrefs when none is given
        if (appPrefs == null) {
            appPrefs = AppPrefs.create(this.activity);
        }

        if (AppUtils.isNullOrEmpty(header)) {
            header = "";
        }

        adapter = new DataListAdapter<Item>(this.activity, appPrefs, "item-list", header);
        listView.setAdapter(adapter);
    }

    /**
     * Returns the list adapter of items.
     * @return DataListAdapter of Item
     */
    public DataListAdapter<Item> getAdapter(){
        return adapter;
    }

    @Override
    public void run() {

        // Unlike GridLoader, there is no per-item try here, so an exception while loading one
        // bitmap ends the run and the later items are not added.
        for (Item item : items) {
            // Stays null when icons are off, so the adapter gets no cache key; otherwise the "cn"
            // suffix matches GridLoader's key when it is not in language-name mode.
            String cacheKey = null;
            if (itemListIcon) {
                cacheKey = AppUtils.buildRemoteFileName(item, "cn");
                AppUtils.loadItemBitmapCached(this.activity, item, cacheKey);
            }

            adapter.add(item, cacheKey);
        }

    }
}
