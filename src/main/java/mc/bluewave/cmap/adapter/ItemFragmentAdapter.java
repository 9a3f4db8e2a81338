/*
 * Supplies pager fragments and routes activity results, touches, back presses and interactivity
 * checks to the fragment at a page position. Normally getItem builds a fragment from the item's
 * rules and type. showFragments swaps out a live page: it removes the old fragment and stores the
 * replacement. getItemPosition then reports the old fragment as gone, and the next getItem returns
 * the replacement and clears the swap state.
 */
package mc.bluewave.cmap.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import mc.bluewave.cmap.e.ActivityCallbacks;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.dispatch.ItemDispatcher;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.animatedviewpager.CustomViewPager;

/**
 * Pages one fragment per Item. The fragments list holds each built fragment at its page position, and the dispatch methods
 * index it by page position.
 */
public class ItemFragmentAdapter extends FragmentStatePagerAdapter {

	private ArrayList<Fragment> fragments;
	private FragmentManager fm;
	private ArrayList<Item> items;
	private CustomViewPager viewPager;
	/**
	 * Passed into every item bundle and into the auth error fragment.
	 */
	private String rootPath = "";

	private WeakReference<Activity> activityRef;
	private ItemDispatcher dispatcher;
	/**
	 * Set by showFragments and cleared by reset once getItem has handed out nextFragment.
	 */
	private boolean isSwapPending = false;
	private Fragment currentFragment;
	private Fragment nextFragment;

	public ItemFragmentAdapter(Activity activity, CatalogStore catstore, FragmentManager fragmentManager, CustomViewPager viewpager,
			ArrayList<Item> itemsArray, String rootPath) {
		super(fragmentManager);
		this.fm = fragmentManager;
		activityRef = new WeakReference<Activity>(activity);
		this.fragments = new ArrayList<Fragment>();
		this.viewPager = viewpager;
		this.items = itemsArray;
		this.rootPath = rootPath;

		dispatcher = new ItemDispatcher(activityRef.get(), null, catstore);
	}

	/**
	 * Any exception, such as a position beyond the item list, returns vfragment, which getItem
	 * passes as null.
	 */
	private Fragment createFragment(int position, Fragment vfragment) {

		try {
			Item item = items.get(position);
			return item.getRuleByAction("authenticate") != null ? createAuthFragment(position, item, vfragment)
					: createItemFragment(position, item, vfragment);

		} catch (Exception e) {
			return vfragment;
		}

	}

	private Fragment createAuthFragment(int position, Item item, Fragment vfragment) {
		Fragment fr = AppUtils.createAuthErrorFragment(activityRef.get(), item, rootPath,
				"- Authentiocation Is Required to Open this Document -", true, "Log On ?");
		trackFragment(position, fr);
		return fr;

	}

	/**
	 * Pads with nulls up to the position: placing at 3 in an empty list adds four nulls, then sets
	 * index 3.
	 */
	private void trackFragment(int position, Fragment fr) {
		while (fragments.size() <= position) {
			fragments.add(null);
		}
		fragments.set(position, fr);
	}

	/**
	 * Every fragment gets fromFlipView; every page except the first also gets noUserTruck. An
	 * empty bundle is created first if none is set.
	 */
	private void applyArguments(Fragment fr, int position) {
		if (fr.getArguments() == null) {
			fr.setArguments(new Bundle());
		}
		fr.getArguments().putBoolean("fromFlipView", true);
		if (position > 0) {
			fr.getArguments().putBoolean("noUserTruck", true);
		}
	}

	private Fragment createItemFragment(int position, Item item, Fragment vfragment) {

		// Null when the type has no fragment; then nothing is tracked and getItem returns null.
		Fragment fr = ItemDispatcher.createFragment(item.getItemType());

		if (fr != null) {
			Bundle args = dispatcher.createItemBundle(item, rootPath);

			if (args != null) {
				fr.setArguments(args);
			}
			trackFragment(position, fr);
		}

		return fr;
	}

	/**
	 * Expects currentFragment to be in the list; otherwise indexOf gives -1 and set throws.
	 */
	private void replaceCurrent() {

		int index = fragments.indexOf(currentFragment);
		fragments.set(index, nextFragment);

	}

	private void reset() {

		currentFragment = null;
		nextFragment = null;
		isSwapPending = false;
	}

	@Override
	public int getItemPosition(Object object) {

		// POSITION_NONE makes the pager drop that page and ask getItem for it again, which is how
		// the swap takes effect.
		if (currentFragment != null && object.equals(currentFragment)) {
			return POSITION_NONE;
		}
		return POSITION_UNCHANGED;
	}

	@Override
	public Fragment getItem(int position) {

		Fragment fragment = null;
		// The pending replacement is returned for whatever position is requested first.
		if (isSwapPending && nextFragment != null) {
			fragment = nextFragment;
			replaceCurrent();
			reset();
		} else {
			fragment = createFragment(position, null);
		}

		if (fragment != null) {
			viewPager.setObjectForPosition(fragment, position);
			applyArguments(fragment, position);
		}
		return fragment;
	}

	public void dispatchActivityResult(int postion, int requestCode, int resultCode, Intent data) {

		Fragment frag = fragments.get(postion);
		if (frag != null && frag instanceof ActivityCallbacks) {
			((ActivityCallbacks) frag).onContentActivityResult(requestCode, resultCode, data);
		}

	}

	public void dispatchTouch(int postion, MotionEvent ev) {

		try {
			Fragment frag = fragments.get(postion);
			if (frag != null && frag instanceof ActivityCallbacks) {
				((ActivityCallbacks) frag).dispatchTouch(ev);
			}
		} catch (Exception e) {
		}
	}

	@SuppressLint("Recycle")
	public void showFragments(Fragment vfragment, Fragment nfragment) {

		this.currentFragment = vfragment;
		this.nextFragment = nfragment;

		// commit is asynchronous; notifyDataSetChanged then makes the pager query getItemPosition
		// for each page.
		FragmentTransaction ft = fm.beginTransaction();
		ft.remove(vfragment);
		ft.commit();
		isSwapPending = true;
		notifyDataSetChanged();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the recorded view first, then lets the state adapter handle the fragment itself.
		container.removeView(viewPager.getViewForPosition(position));
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {

		// Concatenation turns a null caption into the text "null".
		return "" + items.get(position).getItemCaption();
	}

	public ArrayList<Fragment> getFragments() {
		return this.fragments;
	}

	/**
	 * Out-of-range positions are caught and report false.
	 */
	public boolean isInteractive(int postion) {

		try {
			Fragment frag = fragments.get(postion);
			if (frag != null && frag instanceof ActivityCallbacks) {
				if (((ActivityCallbacks) frag).isInteractive()) {
					return true;
				}
			}
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * Unlike isInteractive, there is no catch here, so an untracked position throws.
	 */
	public boolean handleBackPressed(int postion) {
		Fragment frag = fragments.get(postion);
		if (frag != null && frag instanceof ActivityCallbacks) {
			return ((ActivityCallbacks) frag).handleBackPressed();
		}
		return false;
	}
}
