/*
 * Builds and shows a login form in an AlertDialog, and in a second mode reuses the same layout to
 * change a password. The constructor inflates the authentification layout, then setupDialog calls
 * setupFields to look up, theme and label the views, builds the dialog, fills the header and shows
 * it. The flag b picks the mode: when true the login field becomes the old-password field and the
 * policy text and confirm field appear; when false, remember-me, biometric and lost-password
 * controls are set up from the session and app config. Callers read the entered values through the
 * getters, and saveChoices writes the checkbox states back to the session.
 */
package mc.bluewave.cmap.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import mc.bluewave.cmap.AppResources.Drawable2;
import mc.bluewave.cmap.AppResources.LayoutIds;
import mc.bluewave.cmap.AppResources.ViewIds;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.SessionManager;
import mc.bluewave.cmap.ui.StyledButton;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

public class LoginDialog {

    private Activity activity;
    private AlertDialog dialog;
    private TextView messageView;
    private EditText loginField;
    /**
     * Submit button; its text is set to the Save label in change-password mode and to the Connect
     * label otherwise.
     */
    private StyledButton Signin;
    private EditText passwordField;
    /**
     * confirmField and confirmLabel are looked up only in change-password mode and otherwise stay
     * null.
     */
    private EditText confirmField;
    /**
     * save is set only when the remember-me option is set up and allowbio only in login mode;
     * saveChoices skips whichever is null.
     */
    private CheckBox save, allowbio;
    private TextView logglabel, passwdLabel, confirmLabel;
    private TextView passwdPolicyTxt;
    private String labelSufixe = " : (*)";
    private AppPrefs session;

    /**
     * A null listener makes the dialog non-cancelable; a non-null one is attached only while the
     * dialog is showing, otherwise the call has no effect.
     */
    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        if (listener == null) {
            dialog.setCancelable(false);
        } else {
            if ((dialog != null) && dialog.isShowing()) {
                dialog.setOnCancelListener(listener);
            }
        }
    }

    /**
     * b selects change-password mode and skipsave hides the remember-me option; the dialog is
     * built and shown during construction.
     */
    public LoginDialog(Activity activity, AppPrefs session, String titleTxt, String desc,
            boolean b, boolean skipsave, boolean allowBio) {
        try {
            WeakReference<Activity> weekActivity = new WeakReference<Activity>(activity);
            this.activity = weekActivity.get();
            this.session = session;
            this.session.getConfig();
            setupDialog(inflateLayout((Context) activity), titleTxt, desc, b, skipsave, allowBio);
        } catch (Exception x) {
        }
    }

    /**
     * Keeps the knowledge of layout inflation.
     *
     * @param activity
     *        Reference to the activity.
     * @return Returns the view created and filled out by the inflater.
     */
    private View inflateLayout(Context activity) {
        try {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(LayoutIds.authentification, null);

            // Only the container with id auth is themed here; each label and checkbox is themed in
            // setupFields and its helpers.
            applyTheme(view.findViewById(ViewIds.auth));
            return view;
        } catch (Exception x) {
            // On any failure a null view is returned, and setupDialog then builds and shows
            // nothing.
            return null;
        }
    }

    /**
     * TextViews, which include the CheckBoxes passed in, take the configured font colour; any
     * other view takes the background colour.
     */
    private void applyTheme(View v) {
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(CmapApplication.appConfig.getFontColor());
        } else {
            v.setBackgroundColor(CmapApplication.appConfig.getBackgroundColor());
        }
    }

    /**
     * Hides the knowledge of dialog creating and showing.
     *
     * @param view
     *        Reference to the view with all fields inflated.
     * @param titleTxt
     *        Title of dialog.
     * @param desc
     *        Description of dialog.
     */
    private void setupDialog(View view, String titleTxt, String desc, boolean b, boolean skipsave,
            boolean allowBio) {
        if (view != null) {
            setupFields(view, desc, b, skipsave, allowBio);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(view)
                    .setCancelable(true);
            dialog = builder.create();

            View tv = view.findViewById(ViewIds.header);

            String title = AppUtils.getLocalizedString(activity, session, titleTxt);
            // A null or empty localized title hides the whole header; otherwise the title is set
            // and the icon is the change-key image in change-password mode and the key image in
            // login mode.
            if (tv != null) {
                if (AppUtils.isNullOrEmpty(title)) {
                    tv.setVisibility(View.GONE);
                } else {
                    ((TextView) view.findViewById(ViewIds.title)).setText(title);
                    ((ImageView) view.findViewById(ViewIds.icon))
                            .setImageResource(b ? Drawable2.change_key : Drawable2.key);
                }
            }
            showDialog();
        }
    }

    /**
     * Hides the knowledge of dialog fields setup and configuration.
     *
     * @param view
     *        Reference to the view with all fields inflated.
     * @param desc
     *        Description of dialog.
     */
    private void setupFields(View view, String desc, boolean b, boolean skipSave,
            boolean allowBio) {
        logglabel = (TextView) view.findViewById(ViewIds.loggin_text);
        applyTheme(logglabel);
        loginField = (EditText) view.findViewById(ViewIds.loggin);
        passwdLabel = (TextView) view.findViewById(ViewIds.passwd_text);
        applyTheme(passwdLabel);
        passwordField = (EditText) view.findViewById(ViewIds.passwd);

        // The policy text and the confirm label and field are made visible only in change-password
        // mode.
        if (b) {
            setupPolicy(view);
            setupConfirm(view);
        }

        messageView = (TextView) view.findViewById(ViewIds.message);
        applyTheme(messageView);

        Signin = (StyledButton) view.findViewById(ViewIds.Signin);

        EditText focus = null;
        if (b) {
            logglabel.setText(AppUtils.getLocalizedString(activity, session, "L_OldPass_Text") + labelSufixe);
            passwdLabel.setText(AppUtils.getLocalizedString(activity, session, "L_NewPass_Text") + labelSufixe);
            messageView.setText(AppUtils.getLocalizedString(activity, session, desc));
            // confirmLabel is non-null here only because setupConfirm already ran in the earlier b
            // branch.
            confirmLabel.setText(
                    AppUtils.getLocalizedString(activity, session, "L_Confirm_NewPass_Text") + labelSufixe);

            Signin.setText(" " + AppUtils.getLocalizedString(activity, session, "L_Save_Text") + " ");
            // the login field holds the old password in this mode
            loginField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // Password input with suggestions off, so the old password is masked and kept out of
            // the keyboard's suggestions.
            loginField.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            focus = (EditText) loginField;
        } else {
            logglabel.setText(AppUtils.getLocalizedString(activity, session, "L_Loggin_Text") + labelSufixe);
            passwdLabel.setText(AppUtils.getLocalizedString(activity, session, "L_Password_Text") + labelSufixe);
            messageView.setText(AppUtils.getLocalizedString(activity, session, desc));
            Signin.setText(AppUtils.getLocalizedString(activity, session, "L_ConnectB_Text"));

            boolean stayconn = session.isStayConnected();
            // Remember-me is shown only when the caller did not skip it and the config allows
            // saving passwords; it starts checked from the session's stay-connected flag.
            if (!skipSave && CmapApplication.appConfig.isActivateSavePassword()) {
                setupSavePassword(view, stayconn);
            }

            boolean allowbios = session.isBiometricAuth();

            setupBiometric(view, allowbios);

            if (!CmapApplication.appConfig.isHiddenLostPasswordButton()) {
                setupLostPassword(view);
            }

            String tmpLogin = session.getStoredLogin();
            // A stored login, unless it is anonymous in any letter case, is prefilled and focus
            // moves to the password; otherwise the login field takes focus.
            if (!AppUtils.isNullOrEmpty(tmpLogin) && !tmpLogin.equalsIgnoreCase("anonymous")) {
                loginField.setText(tmpLogin);
                focus = (EditText) passwordField;
            } else
                focus = (EditText) loginField;
        }
        focus.requestFocus();
    }

    private void setupSavePassword(View view, boolean value) {
        save = (CheckBox) view.findViewById(ViewIds.savepasseword);
        applyTheme(save);
        String txt = AppUtils.getLocalizedString(activity, session, "L_RegisterAccountsTitle_Text");
        // Falls back to a fixed English label when the localized text is null or empty, and shows
        // it in italics.
        if (AppUtils.isNullOrEmpty(txt)) {
            txt = "Remember Me";
        }
        save.setText(Html.fromHtml("<i>" + txt + "</i> "));
        save.setChecked(value);
        save.setVisibility(View.VISIBLE);
    }

    private void setupPolicy(View view) {
        passwdPolicyTxt = (TextView) view.findViewById(ViewIds.passwd_policy_text);
        final String policyTxt = session.getPasswordPolicy();
        // getPasswordPolicy must not return null here since equals is called on it; an empty
        // policy leaves the text view as the layout has it.
        if (!policyTxt.equals("")) {
            passwdPolicyTxt.setText(Html.fromHtml("<i>" + policyTxt + "</i>"));
            applyTheme(passwdPolicyTxt);
            passwdPolicyTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In change-password mode neither checkbox was set up, so nothing is written; in login mode
     * the biometric flag is always written and the stay-connected flag only when remember-me was
     * shown.
     */
    public void saveChoices() {
        if (save != null)
            session.storeStayConnected(save.isChecked());
        if (allowbio != null)
            session.storeBiometricAuth(allowbio.isChecked());
    }

    private void setupBiometric(View view, boolean allow) {
        allowbio = (CheckBox) view.findViewById(ViewIds.allowbiometric);
        applyTheme(allowbio);
        String txt = AppUtils.getLocalizedString(activity, session, "L_AllowBiometricTitle_Text");
        if (AppUtils.isNullOrEmpty(txt)) {
            txt = "Allow Biometric";
        }
        allowbio.setText(Html.fromHtml("<i>" + txt + "</i> "));
        allowbio.setChecked(allow);
        // Visible only with a valid session; INVISIBLE keeps the checkbox's space in the layout.
        allowbio.setVisibility(SessionManager.hasValidSession(activity) ? View.VISIBLE : View.INVISIBLE);
    }

    private void setupConfirm(View view) {
        confirmLabel = (TextView) view.findViewById(ViewIds.confirm_passwd_text);
        applyTheme(confirmLabel);
        confirmLabel.setVisibility(View.VISIBLE);
        confirmField = (EditText) view.findViewById(ViewIds.confirm);
        confirmField.setVisibility(View.VISIBLE);

    }

    private void setupLostPassword(View view) {
        StyledButton lostpass = (StyledButton) view.findViewById(ViewIds.lostpass);
        // The localized text replaces the layout's label only when non-empty; the button is shown
        // either way, but no click listener is set here.
        if (!AppUtils.isNullOrEmpty(AppUtils.getLocalizedString(activity, session, "L_LostPassword_BT_Text"))) {
            lostpass.setText(AppUtils.getLocalizedString(activity, session, "L_LostPassword_BT_Text"));
        }
        lostpass.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the styled button associated to the form.
     *
     * @return Returns the styled button for sign in or save password.
     */
    public StyledButton getSubmitButton() {
        return Signin;
    }

    /**
     * hide keeps the dialog so showDialog can show it again, unlike dismiss; the keyboard is also
     * set to stay hidden.
     */
    public void hideDialog() {
        if (dialog.isShowing()) {
            dialog.hide();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    public void showDialog() {
        try {
            dialog.show();
            // Styling happens after show, and the keyboard is forced open for typing; any
            // exception from showing or styling is ignored.
            TitleBarStyler.styleDialog(activity, dialog, true, true);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception e) {
        }

    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Puts msg in the message view, clears both fields and moves focus to the login field.
     */
    public void resetForm(String msg) {
        setMessage(msg);
        getLoginField().setText("");
        getLoginField().requestFocus();
        getPasswordField().setText("");
    }

    public void setMessage(CharSequence text) {
        messageView.setText(text);
    }

    public void prefillLogin(String login) {
        // A null or anonymous login (any case) is shown as empty, the password is cleared and the
        // message reset to the Connect label; focus then goes to the login field when login is
        // null or empty, else to the password field.
        getLoginField().setText((login == null || login.equalsIgnoreCase("anonymous")) ? "" : login);
        getPasswordField().setText("");
        messageView.setText(AppUtils.getLocalizedString(activity, session, "L_ConnectB_Text"));

        ((login == null || login.equals("")) ? (EditText) loginField : (EditText) passwordField).requestFocus();
    }

    public String getLogin() {
        return getLoginField().getText().toString();
    }

    public String getPassword() {
        return getPasswordField().getText().toString();
    }

    /**
     * Only valid in change-password mode, since confirmField is null otherwise.
     */
    public String getConfirm() {
        return getConfirmField().getText().toString();
    }

    public EditText getPasswordField() {
        return passwordField;
    }

    /**
     * These setters only swap the stored reference: the new view is not placed in the dialog, but
     * the getters and resetForm use it from then on.
     */
    public void setPasswordField(EditText passwordField) {
        this.passwordField = passwordField;
    }

    public TextView getPasswordLabel() {
        return passwdLabel;
    }

    public void setPasswordLabel(TextView label) {
        this.passwdLabel = label;
    }

    public EditText getLoginField() {
        return loginField;
    }

    public void setLoginField(EditText loginField) {
        this.loginField = loginField;
    }

    public TextView getLoginLabel() {
        return logglabel;
    }

    public void setLoginLabel(TextView label) {
        this.logglabel = label;
    }

    public void setSubmitButton(StyledButton submit) {
        this.Signin = submit;
    }

    public TextView getConfirmLabel() {
        return confirmLabel;
    }

    public void setConfirmLabel(TextView confirmLabel) {
        this.confirmLabel = confirmLabel;
    }

    public EditText getConfirmField() {
        return confirmField;
    }

    public void setConfirmField(EditText confirmField) {
        this.confirmField = confirmField;
    }

}
