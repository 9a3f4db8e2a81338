/*
 * Shows a non-cancelable loading dialog with a localized message. It is built as an inner
 * AlertDialog from the loading_dialog layout, using the app's configured background and font
 * colours. show, dismiss and isShowing act on that inner dialog, not on the AlertDialog this class
 * extends. setProgress rewrites the message as the base text plus a percentage.
 */
package mc.bluewave.cmap.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import mc.bluewave.cmap.R;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 * The Class LoadingDialog.
 */
public class LoadingDialog extends AlertDialog {

    private AlertDialog dialog;

    /**
     * The message.
     */
    private String message = "Loading Data ...";

    private TextView messageView;

    private AppPrefs session;
    private Context context;

    /**
     * Instantiates a new loading dialog.
     *
     * @param context the current activity
     * @param session the session
     */
    public LoadingDialog(Context context, AppPrefs session) {
        // The dialog is built with the caller's session, or with the fallback prefs when the
        // caller passes none.
        super(context);
        this.context = new WeakReference<Context>(context).get();
        this.session = (session != null) ? session : AppPrefs.create(this.context);

        // If no prefs are available the dialog is never built. dialog and messageView stay null,
        // show and dismiss fail silently, and isShowing returns false.
        if (this.session != null) {
            this.session.getConfig();
            this.message = AppUtils.getLocalizedString(this.context, this.session, "L_Loading_Text");

            buildDialog();
        }
    }

    /**
     * Builds the dialog.
     */
    private void buildDialog() {
        try {

            LayoutInflater inflator = LayoutInflater.from(context);
            View layout = inflator.inflate(R.layout.loading_dialog, null);
            View grad = layout.findViewById(R.id.loading_dialog);
            grad.setBackgroundColor(CmapApplication.appConfig.getBackgroundColor());
            // The message is bound before the dialog is created, so the text is in place when the
            // dialog is first shown. Any exception in this block leaves dialog null.
            bindView(layout);

            createDialog(layout);
        } catch (Exception e) {
        }
    }

    private void createDialog(View view) {
        // Not cancelable, so a back press does not close it and the caller must call dismiss.
        dialog = new AlertDialog.Builder(this.context).setView(view).setInverseBackgroundForced(false).setCancelable(false)
                .create();
    }

    private void bindView(View view) {
        messageView = (TextView) view.findViewById(R.id.dialog_msg);
        messageView.setTextColor(CmapApplication.appConfig.getFontColor());
        messageView.setText(message);
    }

    /**
     * Sets the progress.
     *
     * @param percent the new progress
     */
    public void setProgress(int percent) {
        // Only the upper end is capped: 150 gives "... 100%", while a negative value passes
        // through unchanged. The stored base message is never altered, so successive calls replace
        // the percentage rather than stacking it. For example, 40 then 60 show base + " 40%" and
        // then base + " 60%".
        int per = (percent >= 100) ? 100 : percent;
        setMessage(message + " " + per + "%");
    }

    @Override
    public void dismiss() {
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /* (non-Javadoc)
     * @see android.app.AlertDialog#setMessage(java.lang.CharSequence)
     */
    @Override
    public void setMessage(CharSequence message) {
        // When the view was not built, the text goes to the superclass AlertDialog, which is not
        // the dialog that show displays.
        if (messageView != null) {
            messageView.setText(message);
        } else {
            super.setMessage(message);
        }
    }

    /* (non-Javadoc)
     * @see android.app.AlertDialog#show()
     */
    public void show() {

        try {
            // The cast assumes an Activity context. A non-Activity context or a missing dialog is
            // caught here, and nothing is shown.
            if (context != null && !((Activity) context).isFinishing()) {
                dialog.show();
                TitleBarStyler.styleDialog(context, dialog, true, true);
            }
        } catch (Exception e) {
            //mitigate null pointer exception.
        }
    }
}
