package mc.bluewave.cmap.ui.actionscontentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Description : Side menu container. The actions pane (the side menu) lies on the left, under
 * the content pane; showActions slides the content to the right to uncover it, showContent
 * slides it back.<br/>
 * The views declared inside this view in a layout become the content; the actions pane is
 * created here and filled through getActionsContainer().
 */
public class ActionsContentView extends ViewGroup {

    /** Part of the width the open side menu takes. */
    private static final float ACTIONS_WIDTH_RATIO = 0.8f;
    private static final long SLIDE_DURATION = 250L;

    private FrameLayout actionsContainer;
    private FrameLayout contentContainer;
    private boolean actionsShown = false;

    public ActionsContentView(Context context) {
        super(context);
        init(context);
    }

    public ActionsContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ActionsContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        actionsContainer = new FrameLayout(context);
        actionsContainer.setVisibility(View.INVISIBLE);
        contentContainer = new FrameLayout(context);
        super.addView(actionsContainer, 0, generateDefaultLayoutParams());
        super.addView(contentContainer, 1, generateDefaultLayoutParams());
    }

    /**
     * Children inflated from a layout go into the content pane.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child == actionsContainer || child == contentContainer) {
            super.addView(child, index, params);
        } else {
            contentContainer.addView(child, new FrameLayout.LayoutParams(params));
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public ViewGroup getActionsContainer() {
        return actionsContainer;
    }

    public boolean isActionsShown() {
        return actionsShown;
    }

    public boolean isContentShown() {
        return !actionsShown;
    }

    /**
     * Opens the side menu.
     */
    public void showActions() {
        actionsShown = true;
        actionsContainer.setVisibility(View.VISIBLE);
        contentContainer.animate().translationX(actionsContainer.getMeasuredWidth())
                .setDuration(SLIDE_DURATION).start();
    }

    /**
     * Closes the side menu.
     */
    public void showContent() {
        actionsShown = false;
        contentContainer.animate().translationX(0).setDuration(SLIDE_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (!actionsShown) {
                            actionsContainer.setVisibility(View.INVISIBLE);
                        }
                    }
                }).start();
    }

    public void toggleActions() {
        if (actionsShown) {
            showContent();
        } else {
            showActions();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        actionsContainer.measure(MeasureSpec.makeMeasureSpec((int) (width * ACTIONS_WIDTH_RATIO),
                MeasureSpec.EXACTLY), heightSpec);
        contentContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        actionsContainer.layout(0, 0, actionsContainer.getMeasuredWidth(), b - t);
        contentContainer.layout(0, 0, r - l, b - t);
        if (changed) {
            // keeps an open menu uncovered after a rotation
            contentContainer.setTranslationX(actionsShown ? actionsContainer.getMeasuredWidth() : 0);
        }
    }
}
