/*
 * Lets a RelativeLayout act as a Checkable, for example as a list row, by passing its check state
 * on to each Checkable descendant. After inflation it walks the child tree once and records every
 * Checkable view. setChecked and toggle then push the state to those views and mirror it in the
 * pressed state.
 */
package mc.bluewave.cmap.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Description : RelativeLayout acting as a Checkable widget
 *
 */
public class CheckableRelativeLayout extends RelativeLayout implements
		Checkable {

	private boolean checked;
	private List<Checkable> checkableViews;

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		checked = false;
		checkableViews = new ArrayList<Checkable>(5);
	}

	/**
	 * Depth-first walk; a view that is both Checkable and a ViewGroup is added, and its children
	 * are searched too.
	 */
	private void collectCheckableViews(View v) {
		if (v instanceof Checkable) {
			checkableViews.add((Checkable) v);
		}

		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0, len = vg.getChildCount(); i < len; i++) {
				collectCheckableViews(vg.getChildAt(i));
			}
		}
	}

	public List<Checkable> getCheckableViews() {
		return checkableViews;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	/**
	 * Only views present at inflation are collected; views added later reach the list only through
	 * setCheckableViews.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// find all Checkable children
		for (int i = 0, len = getChildCount(); i < len; i++) {
			View v = getChildAt(i);
			collectCheckableViews(v);
		}
	}

	public void setCheckableViews(List<Checkable> checkableViews) {
		this.checkableViews = checkableViews;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// setPressed runs inside the loop, so with no Checkable children the pressed state is left
		// unchanged.
		for (final Checkable c : checkableViews) {
			c.setChecked(checked);
			this.setPressed(checked);
		}
	}

	@Override
	public void toggle() {
		// Each child toggles from its own state, so a child already out of step with this layout's
		// flag stays out of step.
		checked = !checked;
		for (final Checkable c : checkableViews) {
			c.toggle();
			this.setPressed(checked);
		}
	}
}
