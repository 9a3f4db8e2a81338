/*
 * Feeds a grid or list with Item entries in one of two layouts fixed at construction: dashboard
 * tiles with a caption, an image, a shortcut badge and a lock, or plain image cells. add appends
 * an item and its image-cache key together, and getView reads both by position and looks the
 * bitmap up in the AppUtils cache. Click listeners come from each Item, and long-click listeners
 * do too but only while customization is active.
 */
package mc.bluewave.cmap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

public class ItemAdapter extends BaseAdapter {

	private ArrayList<Item> items;
	/**
	 * Parallel to items: the image key at position n belongs to item n.
	 */
	private ArrayList<String> imageKeys;
	/**
	 * Each adapter creates its own inflater from its own context, so inflated views belong to
	 * that context.
	 */
	private LayoutInflater inflater = null;
	private Context context;
	private AppPrefs settings;
	private boolean dashboardMode = false;

	public ItemAdapter(Context context, AppPrefs settings, boolean dashboardMode) {
		this.context = new WeakReference<Context>(context).get();
		this.settings = settings;
		// settings must be non-null, since getConfig is called on it directly.
		settings.getConfig();

		if (inflater == null)
			inflater = LayoutInflater.from(this.context);
		else
			inflater = inflater.cloneInContext(this.context);

		this.dashboardMode = dashboardMode;

		items = new ArrayList<Item>();
		imageKeys = new ArrayList<String>();
	}

	public Item getItemAt(int position) {
		try {
			// Any failed lookup, such as an out-of-range position, returns null instead of
			// throwing.
			return items.get(position);
		}
		catch (Exception ignored) {}
		return null;
	}

	public void clear() {
		if (items != null) {
			items.clear();
			// Both lists become null rather than empty.
			items = null;
		}

		if (imageKeys != null) {
			imageKeys.clear();
			imageKeys = null;
		}
	}

	public void add(Item item, String imageKey) {
		imageKeys.add(imageKey);
		items.add(item);
	}

	@Override
	public int getCount() {
		try {
			// When clear has set items to null, the exception is caught and the count is 0.
			return items.size();
		}
		catch (Exception ignored) {}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			if (dashboardMode) {
				vi = inflater.inflate(AppResources.LayoutIds.dashboard, parent, false);
				holder.dashboard = (LinearLayout) vi.findViewById(AppResources.ViewIds.dashboard);
				holder.text = (TextView) vi.findViewById(AppResources.ViewIds.textpart);
				holder.lock = (ImageView) vi.findViewById(AppResources.ViewIds.lockpart);
				holder.shortcut = (ImageView) vi.findViewById(AppResources.ViewIds.shortcutpart);
			}
			else {
				// The image_album layout supplies only the image view, so the dashboard-only
				// holder fields stay null and every use of them is guarded by dashboardMode.
				vi = inflater.inflate(AppResources.LayoutIds.image_album, parent, false);
			}

			holder.image = (ImageView) vi.findViewById(AppResources.ViewIds.imagepart);

			vi.setTag(holder);
		}
		else {
			holder = (ViewHolder) vi.getTag();
		}

		Item item = items.get(position);

		if (item != null) {
			if (dashboardMode) {
				bindCaption(holder.text, item);
			}

			String imageKey = "";
			if (imageKeys.size() > position) {
				imageKey = imageKeys.get(position);
			}
			bindImage(holder, item, imageKey);

			// Set even when the listener is null, which clears one left on a recycled view.
			vi.setOnClickListener(item.getListener());

			vi.setOnLongClickListener(CmapApplication.appConfig.isCustomizationActivated() ? item.getOnLongClickListener() : null);

			if (dashboardMode) {
				// Tiles are styled with the configured font size after their content is bound.
				TitleBarStyler.styleDashboardTile(context, settings, holder.dashboard, holder.text, CmapApplication.appConfig.getFontSize(), true);
			}

		}
		return vi;
	}

	private void bindCaption(TextView textView, Item item) {
		if (item.getItemCaption() != null) {
			textView.setText(item.getItemCaption());
			textView.setVisibility(View.VISIBLE);
		}
		else {
			textView.setVisibility(View.GONE);
		}
	}

	private void bindImage(ViewHolder holder, Item item, String imageKey) {
		holder.image.setScaleType(ImageView.ScaleType.FIT_XY);

		// Looks up the key exactly as given, with no prefix added.
		android.graphics.Bitmap bm = AppUtils.getCachedBitmap(imageKey);

		// Only dashboard tiles fall back to a default icon; album cells without a cached bitmap
		// hide the image.
		if (bm == null && dashboardMode) {
			bm = AppUtils.getDefaultIcon(context, item.getItemType());
		}

		if (bm != null) {
			holder.image.setImageBitmap(bm);
			holder.image.setVisibility(View.VISIBLE);
		}
		else {
			holder.image.setVisibility(View.GONE);
		}

		if (dashboardMode) {
			// The shortcut badge marks items for which isFromUser is true.
			if (item.isFromUser()) {
				holder.shortcut.setVisibility(View.VISIBLE);
			}
			else {
				holder.shortcut.setVisibility(View.GONE);
			}
			if (item.getRuleByAction("authenticate") != null) {
				holder.lock.setVisibility(View.VISIBLE);
			}
			else {
				holder.lock.setVisibility(View.GONE);
			}
		}
	}

	public static class ViewHolder {

		public LinearLayout dashboard;
		public ImageView image;
		public TextView text;
		public ImageView shortcut;
		public ImageView lock;
	}
}
