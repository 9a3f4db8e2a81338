package mc.bluewave.cmap.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import mc.bluewave.cmap.R;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 * Builds an AlertDialog around an inflated layout. Subclasses override onCanceled to react when the
 * user cancels.
 */
public class CustomDialog {

    /** The context. */
    private Context context = null;

    /** The view which contains components of the dialog. */
    private View view;

    /** The layout inflator. */
    private LayoutInflater inflater = null;

    /** The dialog. */
    private AlertDialog dialog;

    /**
     * Creates the dialog.
     *
     * @param context the context
     * @param resource the resource id of the layout
     * @param title the title
     * @param icon the icon
     * @param session the session
     * @return the custom dialog
     */
    public CustomDialog create(Context context, int resource, String title, int icon, AppPrefs session) {
        // The referent is read back at once, so this field holds an ordinary strong reference to
        // the context.
        this.context = new WeakReference<Context>(context).get();
        // Each instance keeps its own inflater, made from its context, so views are inflated with
        // this context's theme.
        inflater = (inflater != null) ? inflater.cloneInContext(this.context) : LayoutInflater.from(this.context);
        view = inflater.inflate(resource, null);
        View temp = view.findViewById(R.id.header);
        // An empty title hides the whole header, icon included. Layouts without a header skip
        // this.
        if (temp != null) {
            if (!AppUtils.isNullOrEmpty(title)) {
                TextView tv = (TextView) view.findViewById(R.id.title);
                tv.setText(title);

                ImageView imv = (ImageView) view.findViewById(R.id.icon);
                imv.setImageResource(icon);
            } else {
                temp.setVisibility(View.GONE);
            }
        }
        TitleBarStyler.styleBackgroundColor(session, view);
        // Only a cancel (back press or outside touch) reaches onCanceled. A call to dismiss() does
        // not.
        dialog = new AlertDialog.Builder(this.context).setView(view).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onCanceled();
            }
        }).create();
        return this;
    }

    /**
     * Hook for subclasses. It does nothing by default.
     */
    protected void onCanceled() {
    }

    /**
     * Gets the context.
     *
     * @return the context
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * Gets the view.
     *
     * @return the view
     */
    public View getView() {
        return view;
    }

    /**
     * Display the dialog on the UI thread
     */
    public void show() {
        // Nothing is shown unless the context is an Activity that is not finishing.
        if (context != null && (context instanceof Activity) && !((Activity)context).isFinishing()) {
            AppUtils.runOnUiThread(new Runnable() {
                public void run() {
                    dialog.show();
                    TitleBarStyler.styleDialog(context, dialog, true, true);
                }
            }, (Activity)context);
        }
    }

    /**
     * Check if alert dialog is currently showing.
     *
     * @return true, if showing
     */
    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Dismiss the dialog.
     */
    public void dismiss() {
        // Exceptions are swallowed, for example when the window is already detached.
        try {
            dialog.dismiss();
        } catch (Exception e) {
            // fail silently
        }
    }
}
