/*
 * Feeds a list view with rows built from a generic list, choosing one of three row layouts by each
 * element's runtime type. Item rows get a caption, a description, an icon, a lock and an arrow;
 * Segment rows get two text lines; any other object shows its toString text and may show a check
 * box. getView inflates a row or reuses one, keeps its child views in a RowHolder tag, calls the
 * matching bind method, and then bindPosition styles the row by its place in the list. The items
 * list and the captions list of image keys grow together through add, and the listType string
 * switches click handling and styling.
 */
package mc.bluewave.cmap.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.Environment;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.models.Language;
import mc.bluewave.cmap.models.License;
import mc.bluewave.cmap.models.location.Segment;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.image.ImageUtils;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

public class DataListAdapter<T> extends BaseAdapter {

	private Activity activity;

	private ArrayList<T> items;
	private ArrayList<String> captions;
	private AppPrefs settings;
	/**
	 * Read only when binding Item rows; the highlight-only constructor takes both values from the
	 * app config.
	 */
	private boolean showIcons = true;
	private boolean showDescriptions = true;
	private boolean selectable = false;
	private boolean hasDisabledItem = false;
	/**
	 * -1 marks no disabled row, and it is read only when hasDisabledItem is true.
	 */
	private int disabledPosition = -1;

	private LayoutInflater inflater = null;
	/**
	 * Matched by prefix ("item"), by exact value ("item-main-menu", "list-direction") and by
	 * suffix ("licences", "environments"); an empty string falls through to plain data-row
	 * styling.
	 */
	private String listType = "";

	/**
	 * Passed to formatHighlightedCaption for every Item caption.
	 */
	private String highlightText = "";

	/**
	 * Starts with an empty list, so rows arrive only through add.
	 */
	public DataListAdapter(Activity activity, AppPrefs settings, String listType, String highlightText) {
		init(activity, settings, null, listType);
		this.highlightText = highlightText;
		showIcons = CmapApplication.appConfig.isItemListIcon();
		showDescriptions = CmapApplication.appConfig.isItemListDescription();

	}

	public DataListAdapter(Activity activity, AppPrefs settings, ArrayList<T> items, String listType) {
		init(activity, settings, items, listType);
	}

	public DataListAdapter(Activity activity, AppPrefs settings, ArrayList<T> items, String listType, boolean createCheckbox) {
		init(activity, settings, items, listType);
		this.selectable = createCheckbox;
	}

	/**
	 * When checkDisabledItem is true, isEnabled returns false for disabledItemPosition.
	 */
	public DataListAdapter(Activity activity, AppPrefs settings, ArrayList<T> items, String listType, boolean selectableItems, int disabledItemPosition,
			boolean checkDisabledItem) {
		init(activity, settings, items, listType);
		this.selectable = selectableItems;
		this.disabledPosition = disabledItemPosition;
		this.hasDisabledItem = checkDisabledItem;
	}

	public DataListAdapter(Activity activity, AppPrefs settings, ArrayList<T> items, String listType, boolean showIcons, boolean showDescriptions, String highlightText) {
		init(activity, settings, items, listType);
		this.highlightText = highlightText;
		this.showIcons = showIcons;
		this.showDescriptions = showDescriptions;
	}

	/**
	 * Delegates with an empty highlight string.
	 */
	public DataListAdapter(Activity activity, AppPrefs settings, ArrayList<T> items, String listType, boolean showIcons, boolean showDescriptions) {
		this(activity, settings, items, listType, showIcons, showDescriptions, "");
	}

	@SuppressWarnings("unchecked")
	private void init(Activity activity, AppPrefs settings, ArrayList<T> items, String listType) {
		this.activity = new WeakReference<Activity>(activity).get();
		// A null settings argument falls back to AppPrefs.create, and the parameter is reassigned
		// as well, so getConfig runs on the instance that is stored.
		this.settings = settings = (settings != null) ? settings : AppPrefs.create(this.activity);
		settings.getConfig();

		// setItems turns null into an empty list, so getCount and getItem never see a null list.
		setItems(items);
		// Constructors that take a ready list start with no image keys, so bindItem uses "" as the
		// key for those positions.
		this.captions = new ArrayList<String>();
		this.listType = listType;
		if (inflater == null)
			inflater = LayoutInflater.from(this.activity);
		else
			inflater = inflater.cloneInContext(this.activity);
	}

	@SuppressWarnings("unchecked")
	public DataListAdapter<T> setItems(ArrayList<T> items) {
		// Keeps a reference to the caller's list rather than copying it, and returns this so calls
		// can be chained.
		this.items = (items == null) ? new ArrayList<T>() : items;
		return this;
	}

	public void clear() {
		if (items != null) {
			// Because items can be the caller's own list, that list is emptied too before a new
			// one replaces it.
			items.clear();
			items = new ArrayList<T>();
		}
	}

	/**
	 * captions holds image keys by position. A null key is stored as an empty key, so positions
	 * stay aligned with items.
	 */
	public void add(T item, String itemImageKey) {
		if (itemImageKey != null) {
			captions.add(itemImageKey);
		}
		else {
			captions.add("");
		}
		// The caption is added first, so both lists grow by one and position n in captions belongs
		// to item n.
		items.add(item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so an id changes when an element moves.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		RowHolder rowHolder = null;

		T item = null;

		if (items.size() >= position)
			item = getItem(position);

		if (item != null) {
			// A recycled view keeps its holder without any type check, so it must come from a row
			// of the same element type.
			if (convertView == null) {
				rowHolder = new RowHolder();

				// Each layout looks up only its own extra views, and holder fields for views a
				// layout lacks stay null.
				if (item instanceof Item) {
					vi = inflater.inflate(AppResources.LayoutIds.richlistrow, parent, false);
					rowHolder.textRow = (ViewGroup) vi.findViewById(AppResources.ViewIds.textrl);
					rowHolder.bottomText = (TextView) vi.findViewById(AppResources.ViewIds.bottomtext);
					rowHolder.next = (ImageView) vi.findViewById(AppResources.ViewIds.next);
					rowHolder.lock = (ImageView) vi.findViewById(AppResources.ViewIds.lock);
				}
				else if (item instanceof Segment) {
					vi = inflater.inflate(AppResources.LayoutIds.directionslistrow, parent, false);
					rowHolder.bottomText = (TextView) vi.findViewById(AppResources.ViewIds.bottomtext);
				}
				else {
					vi = inflater.inflate(AppResources.LayoutIds.dataitem, parent, false);
					rowHolder.check = (CheckBox) vi.findViewById(AppResources.ViewIds.check);
					rowHolder.next = (ImageView) vi.findViewById(AppResources.ViewIds.next);
				}

				// These three views are looked up for every layout.
				rowHolder.row = (RelativeLayout) vi.findViewById(AppResources.ViewIds.itemrl);
				rowHolder.topText = (TextView) vi.findViewById(AppResources.ViewIds.toptext);
				rowHolder.icon = (ImageView) vi.findViewById(AppResources.ViewIds.icon);

				// Storing the holder as the tag lets recycled rows skip the findViewById lookups.
				vi.setTag(rowHolder);
			}
			else {
				rowHolder = (RowHolder) vi.getTag();
			}

			if (item instanceof Item) {
				bindItem(position, vi, rowHolder, (Item) item);
			}
			else if (item instanceof Segment) {
				bindSegment(rowHolder, (Segment) item);
			}
			else {
				bindObject(rowHolder, item);
			}

			// Runs after content binding, so position styling is applied on top of whatever the
			// bind methods set.
			bindPosition(rowHolder, position);
		}

		// Clears a pressed state that a recycled view might still carry.
		vi.setPressed(false);

		return vi;
	}

	private void bindItem(int position, View vi, RowHolder rowHolder, Item item) {

		bindItemText(rowHolder, item);
		String imageKey = "";
		// Uses an empty image key when add was never called for this position.
		if (captions.size() > position) {
			imageKey = captions.get(position);
		}
		bindItemImage(rowHolder, item, imageKey);

		if (item.getListener() != null) {
			// Main-menu rows only get their arrow styled; no click listener is set here.
			if (listType.equals("item-main-menu")) {
				TitleBarStyler.styleNextArrow(activity, rowHolder.next);
			}
			else {
				vi.setOnClickListener(item.getListener());
				// Writes the row's current position back into the item each time the row is bound.
				item.setItemOrder(position);
				// A long-click listener is attached only while customization is active in the app
				// config.
				if (item.getOnLongClickListener() != null && CmapApplication.appConfig.isCustomizationActivated()) {
					vi.setOnLongClickListener(item.getOnLongClickListener());
				}
				// An item with an "authenticate" rule shows the lock in place of the arrow.
				if (item.getRuleByAction("authenticate") == null) {
					rowHolder.lock.setVisibility(View.GONE);
					TitleBarStyler.styleNextArrow(activity, rowHolder.next);
				}
				else {
					rowHolder.lock.setVisibility(View.VISIBLE);
					rowHolder.next.setVisibility(View.GONE);
				}
			}
		}
		else {
			// Clearing the listener and clickability undoes what a recycled row may have held.
			vi.setOnClickListener(null);
			vi.setClickable(false);
			rowHolder.next.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("unused")
	private void bindObject(RowHolder rowHolder, T obj) {

		// Every non-Item, non-Segment row shows the object's toString text.
		if (obj.toString() != null)
			rowHolder.topText.setText(obj.toString());

		if (obj instanceof Language) {
			Language item = (Language) obj;
			TitleBarStyler.setLanguageIcon(activity, item.getLN_Key(), rowHolder.icon);
			rowHolder.check.setVisibility(View.GONE);
			rowHolder.next.setVisibility(View.GONE);
		}
		else if (obj instanceof License) {
			License item = (License) obj;

			// With one environment the arrow is hidden but still takes up space; with two or more
			// it shows; with zero its visibility stays as it was.
			if (item.getEnvironments().size() == 1) {
				rowHolder.next.setVisibility(View.INVISIBLE);
			}
			else if (item.getEnvironments().size() > 1) {
				rowHolder.next.setVisibility(View.VISIBLE);
			}
		}

		else if (obj instanceof Environment) {
			// environments get no check box styling
		}

		else {
			// Every type not matched above gets its check box styled according to selectable.
			TitleBarStyler.styleCheckBox(activity, rowHolder.check, selectable);
		}
	}

	private void bindPosition(RowHolder holder, int position) {
		// Passes the position and the last index; for example, with five items row 4 passes (4,
		// 4).
		String pos = TitleBarStyler.getPositionKey(position, items.size() - 1);

		if (listType.startsWith("item")) {
			// The last flag is false only for the main menu.
			TitleBarStyler.styleItemRow(activity, settings, holder.row, pos, holder.topText, holder.bottomText, !listType.equals("item-main-menu"));
		}
		else if (listType.equals("list-direction")) {
			TitleBarStyler.styleDirectionRow(activity, holder.topText, holder.bottomText);
		}
		else {
			// The last flag is false for list types ending in "licences" or "environments".
			TitleBarStyler.styleDataRow(activity, settings, holder.row, pos, holder.topText, !listType.endsWith("licences") && !listType.endsWith("environments"));
		}
	}

	private void bindItemText(RowHolder rowHolder, Item item) {
		if (rowHolder.topText != null) {
			// The caption is wrapped in highlight markup and then parsed as HTML.
			String topText = TitleBarStyler.formatHighlightedCaption(item.getItemCaption(), highlightText, true);
			rowHolder.topText.setText(Html.fromHtml(topText));
		}
		else {
			rowHolder.topText.setVisibility(View.GONE);
		}

		if (showDescriptions && rowHolder.bottomText != null) {
			String bottomText = item.getItemDesc();
			rowHolder.bottomText.setText(Html.fromHtml(bottomText));
		}
		else {
			rowHolder.bottomText.setVisibility(View.GONE);
		}
	}

	private void bindItemImage(RowHolder rowHolder, Item item, String imageKey) {
		if (listType.equals("item-main-menu")) {
			rowHolder.icon.setScaleType(ImageView.ScaleType.CENTER);
			// Main-menu icons come from a resource id and are centred, not scaled.
			rowHolder.icon.setImageResource(item.getMenu_Icon());
		}
		else if (showIcons) {

			String itemType = item.getURLSuffix();

			// The cache key joins the URL suffix and the image key; for example, suffix "news" and
			// key "12" give "news_12".
			android.graphics.Bitmap im = AppUtils.getCachedBitmap(itemType + "_" + imageKey);

			if (im == null) {
				// Falls back to the default icon for the item's type when the cache has no bitmap.
				im = AppUtils.getDefaultIcon(activity, item.getItemType());
			}

			// Converts 50dp to pixels; at density 0.75 this gives (int) 37.5 = 37.
			int iconSize = (int) (AppUtils.getDensity(activity) * 50f);
			rowHolder.icon.setScaleType(ImageView.ScaleType.FIT_XY);

			android.graphics.Bitmap bm = im;
			// if the screen is ldpi, scale the icon down to 50dp
			if (AppUtils.getDensity(activity) < 1f) {
				bm = ImageUtils.scaleBitmap(im, iconSize, iconSize);
			}

			rowHolder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
			rowHolder.icon.setImageBitmap(bm);
		}
		else {
			// With icons turned off, the icon view is removed from the layout.
			rowHolder.icon.setVisibility(View.GONE);
		}
	}

	private void bindSegment(RowHolder rowHolder, Segment segment) {
		if (segment.toString() != null)
			rowHolder.topText.setText(segment.toString());
		// Segment rows use only the text views found in directionslistrow.
		rowHolder.bottomText.setText(segment.getDescription());
	}

	/**
	 * Which fields are filled depends on the layout that was inflated; the others stay null.
	 */
	public static class RowHolder {

		public RelativeLayout row;
		public TextView topText;
		public TextView bottomText;
		public ImageView icon;
		public ImageView lock;
		public ImageView next;
		public CheckBox check;
		public ViewGroup textRow;
	}

	@Override
	public boolean isEnabled(int position) {

		// Only the single configured position is disabled; every other row keeps the default
		// result.
		if (hasDisabledItem && position == disabledPosition) {
			return false;
		}

		return super.isEnabled(position);
	}
}
