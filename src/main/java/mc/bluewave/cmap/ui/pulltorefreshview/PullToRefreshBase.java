package mc.bluewave.cmap.ui.pulltorefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Description : Pull to refresh. A header above the refreshable view grows while the user pulls
 * down from the top of it; released far enough, the view refreshes: the header stays open with a
 * progress bar and the OnRefreshListener is called until onRefreshComplete().
 *
 * @param <T> type of the refreshable view
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        /** Pulling does nothing. */
        DISABLED,
        /** Pulling down from the top refreshes. */
        PULL_FROM_START
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** The pull is halved, so the header follows the finger at half speed. */
    private static final float FRICTION = 2f;

    private T refreshableView;
    private LinearLayout header;
    private TextView headerText;
    private ProgressBar headerProgress;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> refreshListener;
    private boolean refreshing = false;
    private boolean dragging = false;
    private float startY;
    private int touchSlop;
    private int refreshHeight;

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshHeight = (int) (56 * context.getResources().getDisplayMetrics().density);

        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headerProgress.setVisibility(View.GONE);
        header.addView(headerProgress);
        headerText = new TextView(context);
        headerText.setPadding(refreshHeight / 4, 0, 0, 0);
        header.addView(headerText);
        super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        refreshableView = createRefreshableView(context, attrs);
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /**
     * Builds the view that scrolls under the header.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * True when the refreshable view shows its top, so a pull down starts a refresh.
     */
    protected abstract boolean isReadyForPull();

    /**
     * Children declared inside this view in a layout go into the refreshable view.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (refreshableView instanceof ViewGroup) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        refreshListener = listener;
    }

    /**
     * Text shown in the header while pulling and refreshing.
     */
    public void setPullLabel(CharSequence label) {
        headerText.setText(label);
    }

    public void setHeaderTextColor(int color) {
        headerText.setTextColor(color);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Ends the refresh started by a pull and closes the header.
     */
    public void onRefreshComplete() {
        refreshing = false;
        headerProgress.setVisibility(View.GONE);
        setHeaderHeight(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && isReadyForPull() && event.getY() - startY > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                return isReadyForPull();
            case MotionEvent.ACTION_MOVE:
                setHeaderHeight((int) (Math.max(0, event.getY() - startY) / FRICTION));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (header.getLayoutParams().height >= refreshHeight) {
                    startRefresh();
                } else {
                    setHeaderHeight(0);
                }
                return true;
            default:
                return true;
        }
    }

    private void startRefresh() {
        refreshing = true;
        setHeaderHeight(refreshHeight);
        headerProgress.setVisibility(View.VISIBLE);
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = header.getLayoutParams();
        params.height = height;
        header.setLayoutParams(params);
    }
}
