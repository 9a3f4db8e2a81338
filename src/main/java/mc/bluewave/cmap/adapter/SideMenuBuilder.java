/*
 * Builds a side menu directly in view groups instead of through an adapter: each add method
 * inflates one side_menu_item row, styles it, and appends it to the top container, the bottom
 * container, or a section returned by addSection. inflateRow fills the shared view and holder
 * fields, which the calling method then reads. Each add method must therefore call inflateRow
 * first and finish with the row before the next call replaces those fields. Each row is tagged
 * with a string: "User", "Home", a document name taken from the item's URL suffix, or the header
 * caption.
 */
package mc.bluewave.cmap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;
import mc.bluewave.cmap.ui.titlebar.ViewBinder;

public class SideMenuBuilder {

	private Context context;
	private LayoutInflater inflater = null;
	private LinearLayout topContainer;
	private LinearLayout bottomContainer;
	private View view;
	private SideMenuHolder holder;

	public SideMenuBuilder(Context context, LinearLayout top, LinearLayout bottom) {
		this.context = new WeakReference<Context>(context).get();

		this.topContainer = top;
		this.bottomContainer = bottom;

		if (inflater == null)
			inflater = LayoutInflater.from(this.context);
		else
			inflater = inflater.cloneInContext(this.context);
	}

	/**
	 * Inflates with no parent, so the row gets its layout params when it is added to a container.
	 */
	private void inflateRow(String verificationTag) {
		holder = new SideMenuHolder();
		view = inflater.inflate(AppResources.LayoutIds.side_menu_item, null);
		holder.topBorder = view.findViewById(AppResources.ViewIds.topBorder);
		holder.wrapper = (RelativeLayout) view.findViewById(AppResources.ViewIds.wrapper);
		holder.label = (TextView) view.findViewById(AppResources.ViewIds.label);
		holder.leftImage = (ImageView) view.findViewById(AppResources.ViewIds.leftImage);
		holder.rightImage = (ImageView) view.findViewById(AppResources.ViewIds.rightImage);
		holder.lock = (ImageView) view.findViewById(AppResources.ViewIds.lock);
		holder.notification = (TextView) view.findViewById(AppResources.ViewIds.notif);
		holder.bottomBorder = view.findViewById(AppResources.ViewIds.bottomBorder);
		view.setTag(verificationTag);
	}

	/**
	 * Returns a vertical section tagged with its title and already added to the top container;
	 * pass it to addItem to fill it.
	 */
	public ViewGroup addSection(String sectionTitle) {

		LinearLayout section = new LinearLayout(context);
		section.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		section.setOrientation(LinearLayout.VERTICAL);
		ViewBinder.styleSection(context, section);
		section.setTag(sectionTitle);
		topContainer.addView(section);

		return section;
	}

	public void addUserItem() {
		inflateRow("User");

		// The user row has a fixed height and is disabled, with no left icon.
		TitleBarStyler.setViewHeight(context, holder.wrapper, AppResources.Dimens.sm_user_height);
		holder.wrapper.setEnabled(false);
		holder.leftImage.setVisibility(View.GONE);

		bottomContainer.addView(view);
	}

	public void addItem(ViewGroup container, Item item, String title) {
		inflateRow(AppUtils.extractDocumentName(item.getURLSuffix()));
		// The bitmap cache is keyed by title, with the item type's default icon as the fallback.
		android.graphics.Bitmap bm = AppUtils.getCachedBitmap(title);
		if (bm == null)
			bm = AppUtils.getDefaultIcon(context, item.getItemType());

		holder.leftImage.setImageBitmap(bm);
		holder.leftImage.setVisibility(View.VISIBLE);

		ViewBinder.styleMenuItem(context, holder.wrapper, holder.topBorder, holder.bottomBorder, holder.label, item.getItemCaption(), true);

		// No else branch is needed because every row is freshly inflated.
		if (item.getRuleByAction("authenticate") != null) {
			holder.lock.setVisibility(View.VISIBLE);
		}

		// Clicks are attached to the wrapper rather than to the row view itself.
		holder.wrapper.setOnClickListener(item.getListener());
		holder.rightImage.setVisibility(View.GONE);
		container.addView(view);
	}

	/**
	 * The home row goes into the bottom container with a fixed height and no right arrow.
	 */
	public void addHomeItem() {
		inflateRow("Home");

		TitleBarStyler.setViewHeight(context, holder.wrapper, AppResources.Dimens.sm_home_height);
		holder.rightImage.setVisibility(View.GONE);
		bottomContainer.addView(view);
	}

	/**
	 * Header rows have no icons and are added straight to the top container, outside any section.
	 */
	public void addHeaderItem(Item item) {
		inflateRow(item.getItemCaption());

		ViewBinder.styleMenuHeader(context, holder.wrapper, holder.topBorder, holder.bottomBorder, holder.label, item.getItemCaption(), true);

		holder.rightImage.setVisibility(View.GONE);
		holder.leftImage.setVisibility(View.GONE);
		topContainer.addView(view);
	}

	public class SideMenuHolder {

		public RelativeLayout wrapper;
		public View topBorder;
		public TextView label;
		public ImageView leftImage;
		public ImageView rightImage;
		public View bottomBorder;
		public TextView notification;
		public ImageView lock;
	}
}
