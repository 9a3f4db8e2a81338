/*
 * WebView subclass that changes how the soft keyboard behaves: an Enter key press closes the
 * keyboard instead of reaching the page, and editors that declare no IME options get a Done
 * action. All three constructors pass straight to WebView and then call init.
 */
package mc.bluewave.cmap.tools.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    public CustomWebView(Context context) {
        super(context);
        init(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        if (!isInEditMode()) {
            return;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down half of Enter is intercepted and consumed; the key-up event still goes
        // to WebView through super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    // When the page sets no IME options, give the keyboard a Done action
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inConnection = super.onCreateInputConnection(outAttrs);

        // IME_NULL means the editor set no options, so options the page did set are left as they
        // are.
        if (outAttrs.imeOptions == EditorInfo.IME_NULL) {
            outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        }
        return inConnection;
    }
}
