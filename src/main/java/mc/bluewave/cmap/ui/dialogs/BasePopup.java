package mc.bluewave.cmap.ui.dialogs;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import mc.bluewave.cmap.dispatch.LanguageSelector;

/**
 * Subclasses call setContentView, may override onBeforeShow, and call applyPopup before showing.
 */
public class BasePopup {

    protected Context context;
    protected PopupWindow popup;
    protected View contentView;
    protected View anchorView;
    protected Drawable background = null;
    protected WindowManager windowManager;

    /**
     * Create a new base popup window  association with the provided context.
     *
     * @param context the context
     */
    public BasePopup(Context context) {
        this.context = context;
        popup = new PopupWindow(context);
        // Outside touches dismiss the popup directly, so LanguageSelector.languageDialog is not
        // cleared on this path.
        popup.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popup.dismiss();
                    return true;
                }
                return false;
            }
        });

        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    protected void onBeforeShow() {
        //for subclass
    }

    /**
     * Set the content view.
     *
     * @param view the new content view
     */
    public void setContentView(View view) {
        this.contentView = view;
        popup.setContentView(contentView);
    }

    /**
     * Apply the layout settings if we were called to configure the layout.
     */
    protected void applyPopup() {
        if (contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        // Runs before the background is applied, so a subclass can set background here.
        onBeforeShow();

        // On older platform versions, PopupWindow needs a non-null background before outside
        // touches and the back key will dismiss it. An empty BitmapDrawable fills that role.
        if (background == null) {
            popup.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popup.setBackgroundDrawable(background);
        }

        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setTouchable(true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setContentView(contentView);
    }

    /**
     * Users can call this function on UI thread to dismiss the current popup.
     */
    public void dismiss() {
        // Clears the static language dialog reference only when a showing popup is closed.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            LanguageSelector.languageDialog = null;
        }
    }

    public void update() {
        // Deferred by 100 ms. Width and height of -1 keep the current size. The Handler binds to
        // the calling thread's Looper.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                popup.update(anchorView, -1, -1);
            }
        }, 100L);
    }

    /**
     * if a popup is showing, return true.
     *
     * @return true, if is showing
     */
    public boolean isShowing() {
        return popup.isShowing();
    }
}
