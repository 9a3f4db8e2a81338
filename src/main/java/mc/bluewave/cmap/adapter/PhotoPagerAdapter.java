/*
 * Pages through a fixed list of bitmaps, one zoomable PhotoView per page, and titles each page
 * with the caption of the Item's matching sub-item. The page count is read from the bitmap list
 * once in the constructor. Page n shows bitmap n and takes its title from sub-item n, so the two
 * must line up.
 */
package mc.bluewave.cmap.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.ui.photoview.PhotoView;

public class PhotoPagerAdapter extends PagerAdapter {

	private Context context;
	private ArrayList<Bitmap> bitmaps;
	private Item item;
	private LayoutInflater inflater;
	private int pageCount = 1;

	public PhotoPagerAdapter(Context context, Item item, ArrayList<Bitmap> bitmaps) {
		this.context = context;
		this.item = item;
		this.bitmaps = bitmaps;
		pageCount = bitmaps.size();
		if (inflater == null)
			inflater = LayoutInflater.from(context);
		else
			inflater = inflater.cloneInContext(context);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Creates a new view for each page; pages are not reused.
		PhotoView photoView = new PhotoView(container.getContext());
		photoView.setImageBitmap(bitmaps.get(position));
		container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return photoView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		try {
			// Errors while removing a page are ignored.
			container.removeView((View) object);
		}
		catch (Exception ignored) {}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so identity comparison is
		// enough.
		return view == object;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Concatenating with "" turns a null caption into the text "null".
		return "" + item.getSubItem(position).getItemCaption();
	}
}
