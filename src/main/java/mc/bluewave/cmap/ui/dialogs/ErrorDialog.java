package mc.bluewave.cmap.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import mc.bluewave.cmap.R;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.activities.Splash;
import mc.bluewave.cmap.activities.UserAccount_Activity;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.StyledButton;

/**
 * Its own AlertDialog window is never shown. show, dismiss and isShowing forward to the wrapped
 * CustomDialog.
 */
public class ErrorDialog extends AlertDialog {

    private CustomDialog dialog;

    /** The user name, the message and its details. */
    public String userName = "", title = "", details = "";

    private TextView messageView;
    private StyledButton okButton, detailsButton;

    private AppPrefs session;
    private Context context;

    /**
     * Instantiates a new error dialog.
     *
     * @param context the context
     * @param session the session
     * @param userName the user name
     * @param headerTitle the heder title
     * @param title the title
     * @param details the details
     */
    public ErrorDialog(Context context, AppPrefs session, String userName, String headerTitle, String title, String details) {
        super(context);
        // Any exception is swallowed, which can leave dialog null. The overrides below guard
        // against that.
        try {
            this.context = new WeakReference<Context>(context).get();
            this.userName = userName;
            this.title = AppUtils.removeNonBreakingSpaces(title);
            this.details = AppUtils.removeNonBreakingSpaces(details);
            // Falls back to newly created prefs. create below still receives the caller's session
            // argument, not this fallback.
            this.session = (session != null) ? session : AppPrefs.create(this.context);
            this.session.getConfig();
            this.dialog = new CustomDialog().create(context, R.layout.error_dialog, AppUtils.removeNonBreakingSpaces(headerTitle), android.R.drawable.ic_dialog_alert, session); //Custom View
            setupViews();
        } catch (Exception e) {
        }
    }

    /**
     * Setup view.
     */
    private void setupViews() {
        messageView = (TextView) dialog.getView().findViewById(R.id.message);
        messageView.setTextColor(CmapApplication.appConfig.getFontColor());
        setMessage(title);
        okButton = ((StyledButton) dialog.getView().findViewById(R.id.ok));
        okButton.setText(context.getString(android.R.string.ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean shown;
                // A disabled details button means the details are on screen. The first OK goes
                // back to the title, and a second OK dismisses.
                shown = (detailsButton != null && !detailsButton.isEnabled());
                if (shown) {
                    setMessage(title);
                    detailsButton.setEnabled(true);
                }
                if (!shown) {
                    dismiss();
                    // The password-change check runs only when a user name was given.
                    if (!AppUtils.isNullOrEmpty(userName)) {
                        checkPasswordChange();
                    }
                }
            }
        });
        setupDetailsButton();
    }

    private void checkPasswordChange() {
        boolean betrue = AppUtils.containsOptionalCase(userName, "MustChangePassword", true);
        if (betrue) {
            AppUtils.openPasswordScreen(context, false, true);
        }
    }

    private void setupDetailsButton() {
        if (AppUtils.isNullOrEmpty(details)) {
            return;
        }
        // Details are never offered in these activities. Without the details button, OK always
        // dismisses at once.
        if (context instanceof UserAccount_Activity || context instanceof Splash) {
            return;
        }
        detailsButton = (StyledButton) dialog.getView().findViewById(R.id.details);
        detailsButton.setText(AppUtils.getLocalizedString(context, session, "L_DetailsErrorBt_Text"));
        detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disable the details button and show the details.
                v.setEnabled(false);
                setMessage(details);
            }
        });
        detailsButton.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the message.
     *
     * @param message the new message
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * Schedule password change if this flag is enabled.
     *
     * @return true, if successful
     */
    public boolean schedulePasswordChange() {
        boolean betrue = AppUtils.containsOptionalCase(userName, "MustChangePassword", true);
        if (betrue) {
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // looper thread. The screen opens after 1000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.openPasswordScreen(context, false, true);
                }
            }, 1000);
        }
        // Reports the flag's value, not whether the screen actually opened.
        return betrue;
    }

    /* (non-Javadoc)
     * @see android.app.AlertDialog#dismiss()
     */
    @Override
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /* (non-Javadoc)
     * @see android.app.AlertDialog#isShowing()
     */
    @Override
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Shows the wrapped dialog.
     */
    @Override
    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }
}
