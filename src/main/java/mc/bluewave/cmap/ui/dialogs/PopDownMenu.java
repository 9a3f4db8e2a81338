/*
 * Shows a popup list anchored below or above a given view, with an arrow image pointing at the
 * anchor. The constructor inflates the layout and keeps the arrow, scroller and list views.
 * bindAdapter attaches the data, the click listener and the checked row. show() measures the
 * content, picks a horizontal and vertical position from the screen size, moves the arrow, applies
 * the side animation and displays the popup. setItemClickListener must be called before
 * bindAdapter, because the listener is only handed to the list there.
 */
package mc.bluewave.cmap.ui.dialogs;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.lang.ref.WeakReference;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.adapter.DataListAdapter;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 * Popup menu anchored to an arbitrary view.
 */
public class PopDownMenu<T> extends BasePopup {
	private Context context2;
	private LayoutInflater inflater;
	private ImageView arrowUp;
	private View popupView;
	private LinearLayout scroller;
	private int menuWidth = 0;
	// 0 = right animation, 1 = left animation
	private int anchorSide = 0;
	private AdapterView.OnItemClickListener itemClickListener;
	private ListView listView;
	private int selectedIndex = -1;
	private AppPrefs catalogHelper;

	public PopDownMenu(Context context, AppPrefs catalogHelper, View anchorView, int anchorSide) {
		super(context);
		this.context2 = new WeakReference<Context>(context).get();
		this.catalogHelper = catalogHelper;
		this.anchorView = anchorView;
		this.anchorSide = anchorSide;

		inflater = (LayoutInflater) this.context2
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating in the constructor sets arrowUp, scroller and listView before show() or
		// bindAdapter() read them.
		inflateLayout(AppResources.LayoutIds.popup_vertical);
	}

	/**
	 * Moves the pointer arrow horizontally to match the anchor position.
	 *
	 * @param x
	 *            horizontal centre of the arrow in pixels
	 */
	private void positionArrow(int x) {
		int arrowWidth = arrowUp.getMeasuredWidth();
		arrowUp.setVisibility(View.VISIBLE);
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrowUp.getLayoutParams();
		// Offsets the arrow by half its width so its centre sits at x; for example, x = 250 with a
		// 20 px arrow gives a left margin of 240.
		param.leftMargin = x - (arrowWidth / 2);
	}

	/**
	 * Applies a directional animation based on the anchor side.
	 */
	private void applyAnimation() {
		// Any anchorSide other than 0 or 1 leaves the popup's current animation style unchanged.
		switch (anchorSide) {
			case 0:
				popup.setAnimationStyle(AppResources.Styles.Animations_PopDownMenu_Right);
				break;
			case 1:
				popup.setAnimationStyle(AppResources.Styles.Animations_PopDownMenu_Left);
				break;
		}
	}

	public void inflateLayout(int resourceId) {
		popupView = inflater.inflate(resourceId, null);

		arrowUp = (ImageView) popupView.findViewById(AppResources.ViewIds.arrow_up);
		scroller = (LinearLayout) popupView.findViewById(AppResources.ViewIds.scroller);
		setListView((ListView) popupView.findViewById(AppResources.ViewIds.ln_list));

		popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		this.setContentView(popupView);
	}

	/**
	 * Setting this after bindAdapter has no effect on the list until bindAdapter runs again.
	 */
	public void setItemClickListener(AdapterView.OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public void setListView(ListView value) {
		this.listView = value;
	}

	/**
	 * Attaches an adapter to the list and marks the currently selected row.
	 *
	 * @param adapter
	 *            data source for the list
	 * @param selectedIndex
	 *            zero-based row index to check, or {@code -1} for none
	 */
	public void bindAdapter(DataListAdapter<T> adapter, int selectedIndex) {
		this.selectedIndex = selectedIndex;
		// Single choice mode is what lets setItemChecked in updateSelection mark exactly one row.
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(itemClickListener);

		TitleBarStyler.styleDivider(context2, catalogHelper, getListView());
		// This runs after setAdapter so the stored index refers to rows of the adapter just bound.
		updateSelection();
	}

	/**
	 * Scrolls to and checks the configured selected index on the list view.
	 */
	public void updateSelection() {
		// An index of -1 or any other negative value leaves the list unscrolled and unchecked.
		if (getListView() != null && selectedIndex > -1) {
			getListView().setSelection(selectedIndex);
			getListView().setItemChecked(selectedIndex, true);
			getListView().invalidate();
		}
	}

	/**
	 * Calculates the position for the popup menu based on screen
	 * boundaries and displays it anchored to the configured view.
	 */
	public void show() {
		applyPopup();

		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchorView.getWidth(), location[1] + anchorView.getHeight());

		popupView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int popupHeight = popupView.getMeasuredHeight();
		// The measured width is cached on the first show and reused on later calls.
		if (menuWidth == 0) {
			menuWidth = popupView.getMeasuredWidth();
		}

		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		int margin = AppUtils.dimenToPx(context2, AppResources.Dimens.qa_margin);

		int popupX;
		// Near the right edge, the menu's right side is aligned with the anchor's right side. For
		// example, with a 1080 px screen, an anchor at left 900 and 100 wide, and a 300 px menu,
		// popupX becomes 900 - 200 = 700; the result is clamped at 0.
		if (anchorRect.left + menuWidth > screenWidth) {
			popupX = anchorRect.left - (menuWidth - anchorView.getWidth());
			if (popupX < 0) {
				popupX = 0;
			}
		} else {
			// An anchor wider than the menu gets the menu centred under it; otherwise both left
			// edges line up.
			if (anchorView.getWidth() > menuWidth) {
				popupX = anchorRect.centerX() - (menuWidth / 2);
			} else {
				popupX = anchorRect.left;
			}
		}

		// The arrow's x is relative to the popup's left edge; in the example above, 950 - 700 =
		// 250.
		int arrowX = anchorRect.centerX() - popupX;

		int topRoom = anchorRect.top;
		int bottomRoom = screenHeight - margin - anchorRect.bottom;
		// The popup opens on whichever side of the anchor has more room, and ties go below.
		boolean showOnTop = topRoom > bottomRoom;

		int popupY;
		if (showOnTop) {
			// When the popup is too tall for the space above, it is pinned near the top and the
			// scroller is shortened to the room left above the anchor.
			if (popupHeight > topRoom) {
				popupY = 15;
				scroller.getLayoutParams().height = topRoom - anchorView.getHeight();
			} else {
				popupY = anchorRect.top - popupHeight;
			}
		} else {
			popupY = anchorRect.bottom;
			if (popupHeight > bottomRoom) {
				// Below the anchor, the scroller is capped to the space that remains above the
				// bottom margin.
				scroller.getLayoutParams().height = bottomRoom;
			}
		}

		positionArrow(arrowX);
		applyAnimation();
		popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, popupX, popupY);
	}

	public ListView getListView() {
		return listView;
	}
}
