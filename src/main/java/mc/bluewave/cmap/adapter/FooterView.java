/*
 * Builds a horizontally scrolling bar of shortcut buttons. The constructor inflates the bar and
 * finds its tracks container. buildView fills it with home, launcher and index shortcuts,
 * depending on app configuration and catalog contents, and addItem appends more. createShortcut
 * inflates each button, binds its caption, image and badges, and wires the item's listeners. While
 * building, it remembers a shortcut matching the shared scroll-target suffix, and scrollToActive
 * later scrolls to it.
 */
package mc.bluewave.cmap.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import mc.bluewave.cmap.R;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.image.ImageUtils;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

public class FooterView {

	private Context context;
	private final HorizontalScrollView scrollView;
	private ViewGroup tracks;
	private LayoutInflater inflater;
	/**
	 * Null unless a built shortcut matched the shared target suffix; when null, scrollToActive
	 * scrolls to the right end instead.
	 */
	private View scrollTarget = null;
	private AppPrefs settings;
	private int buttonTextSize = 10;
	private CatalogStore catalogStore;

	public FooterView(Context context, AppPrefs settings, CatalogStore catStore) {
		this.context = new WeakReference<Context>(context).get();
		this.settings = settings;
		this.catalogStore = catStore;
		// Each instance keeps its own inflater, made from its own context.
		inflater = inflater == null ? LayoutInflater.from(this.context) : inflater.cloneInContext(this.context);
		// Inflated without a parent, so the caller must attach the view returned by buildView.
		scrollView = (HorizontalScrollView) inflater.inflate(R.layout.fastbarshortcuts, null);
		tracks = (ViewGroup) scrollView.findViewById(R.id.tracks);
	}

	private void addTrack(View track) {
		tracks.addView(track);
	}

	/**
	 * Captions over 15 characters are cut: a 20-character caption shows its first 15 plus "...". A
	 * null caption hides the title view entirely.
	 */
	private void bindCaption(ShortcutViewHolder holder, Item item) { 
		if (item.getItemCaption() != null) {
			if (item.getItemCaption().length() > 15) {
				holder.title.setText(item.getItemCaption().substring(0, 15) + "...");
			} else {
				holder.title.setText(item.getItemCaption());
			}
		} else {
			holder.title.setVisibility(View.GONE);
		}
	}

	/**
	 * Resizes only in landscape on an Activity with density 2 and screen width 800, giving a
	 * square of 2 × 33 = 66 pixels. A null icon leaves the layout's own image in place. Badges are
	 * only ever made visible here, never hidden.
	 */
	private void bindImage(ShortcutViewHolder holder, Item item, Bitmap icon) {

		if (icon != null) {
			holder.icon.setScaleType(ScaleType.FIT_XY);
			int newIconHeight = 0;
			int newIconWidth = 0;
			if (context instanceof Activity) {
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					if ((AppUtils.getDensity((Activity) context) == 2f)
							&& (AppUtils.getScreenWidth((Activity) context) == 800)) {
						newIconWidth = (int) (AppUtils.getDensity((Activity) context) * 33.0F);
						newIconHeight = newIconWidth;
					}
				}
			}

			// A zero size means no sizing rule matched, so the bitmap is used at its own size.
			if (newIconHeight == 0 || newIconWidth == 0) {
				holder.icon.setImageBitmap(icon);
			} else {
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(newIconWidth, newIconHeight);
				holder.icon.setLayoutParams(rlp);
				holder.icon.setImageBitmap(ImageUtils.scaleBitmap(icon, newIconHeight, newIconWidth));
			}
		}

		if (item.isFromUser()) {
			holder.userBadge.setVisibility(View.VISIBLE);
		}
		if (item.getRuleByAction("authenticate") != null) {
			holder.lockIcon.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Returns the inflated shortcut without attaching it; callers pass it to addTrack.
	 */
	public View createShortcut(Item item, Bitmap icon) {

		ShortcutViewHolder holder = new ShortcutViewHolder();
		LinearLayout tooltip = (LinearLayout) inflater.inflate(R.layout.shortcut, null);
		holder.container = (LinearLayout) tooltip.findViewById(R.id.fsb);
		holder.icon = (ImageView) tooltip.findViewById(R.id.icon);
		holder.userBadge = (ImageView) tooltip.findViewById(R.id.shortcut);
		holder.lockIcon = (ImageView) tooltip.findViewById(R.id.lockpart);
		holder.title = (TextView) tooltip.findViewById(R.id.title);

		bindCaption(holder, item);

		bindImage(holder, item, icon);

		holder.container.setOnClickListener(item.getListener());

		if (CmapApplication.appConfig.isCustomizationActivated())
			holder.container.setOnLongClickListener(item.getOnLongClickListener());
		
		TitleBarStyler.styleButtonText(this.context, this.settings, holder.container, holder.title, this.buttonTextSize, false);

		// Clearing the shared suffix after the first match keeps any later shortcut from replacing
		// this target.
		if (CmapApplication.fastBarScrollTargetSuffix != null && item.getURLSuffix() == CmapApplication.fastBarScrollTargetSuffix) {
			scrollTarget = tooltip;
			CmapApplication.fastBarScrollTargetSuffix = null;
		}

		return tooltip;
	}

	/**
	 * Adds shortcuts in a fixed order: home, launcher, index. Home needs start mode "home" (any
	 * case) and a loadable home item. Launcher and index each need their feature enabled and a
	 * catalog with at least one item.
	 */
	public void addAllItems() {

		if (CmapApplication.appConfig.getStartMode().equalsIgnoreCase("home")) {
			if (catalogStore.loadHomeItem() != null) 
			{
				Item homeItem = AppUtils.createHomeItem(context, settings, catalogStore);
				String icpath = AppUtils.getResourceName("HOME");
				addTrack(createShortcut(homeItem, AppUtils.getIconBitmap(context, icpath))); 

			}
		}
		if (CmapApplication.appConfig.isLauncherActivated()) {
			if (catalogStore.loadLauncherCatalog() != null) {
				if (!AppUtils.isListEmpty(catalogStore.loadLauncherCatalog().getItems())) {
					Item item = AppUtils.createLauncherItem(context, settings);
					String icpath = AppUtils.getResourceName("Launcher");
					addTrack(createShortcut(item, AppUtils.getIconBitmap(context, icpath)));
				}
			}
		}
		if (CmapApplication.appConfig.isIndexActivated()) 
			{
			if (catalogStore.loadMobilityCatalog() != null) 
				{
					if (!AppUtils.isListEmpty(catalogStore.loadMobilityCatalog().getItems())) 
					{
						Item item = AppUtils.createIndexItem(context, settings);
						String icpath = AppUtils.getResourceName("INDEX");
						addTrack(createShortcut(item, AppUtils.getIconBitmap(context, icpath)));
					}
				}
			}
	}

	/**
	 * Uses the cached bitmap for iconPath when one exists, otherwise the default icon for the
	 * item's type.
	 */
	public void addItem(Item item, String iconPath) 
	{
		Bitmap b = AppUtils.getCachedBitmap(iconPath);
		if (b == null) 
		{
			addTrack(createShortcut(item, AppUtils.getDefaultIcon(context, item.getItemType())));
		} 
		else 
		{
			addTrack(createShortcut(item, b));
		}
	}

	/**
	 * getLeft only has a real value after layout, which the 100 ms delay allows for. Any exception
	 * during the scroll is swallowed.
	 */
	public void scrollToActive() 
	{
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() 
		{
			public void run() {
				try {
					if (scrollTarget != null)
						scrollView.smoothScrollTo(scrollTarget.getLeft(), scrollTarget.getTop());
					else
						scrollView.fullScroll(View.FOCUS_RIGHT);
				} catch (Exception e) {
				}
			}
		}, 100);
	}

	/**
	 * Each call runs addAllItems again, so calling it twice adds the same shortcuts twice.
	 */
	public HorizontalScrollView buildView() 
	{
		addAllItems();
		return scrollView;
	}

	public static class ShortcutViewHolder {
		public LinearLayout container;
		public ImageView icon;
		public ImageView userBadge;
		public ImageView lockIcon;
		public TextView title;
	}
}
