/*
 * Shows a fingerprint sign-in dialog that listens for a fingerprint while visible and reports
 * outcomes through the FingerprintCallback methods it implements. onAttach builds the settings and
 * the helper with this dialog as callback, onCreate loads localized texts, onCreateView binds the
 * views, and onResume and onPause start and stop listening. A success shows a status text and, 300
 * ms later, marks the login validated and notifies the app. The password button only dismisses the
 * dialog.
 */
package mc.bluewave.cmap.tools.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import mc.bluewave.cmap.R;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;

public class FingerprintDialog extends DialogFragment implements
                                        View.OnClickListener,
                                        FingerprintCallback {

    private Activity activity;
    private AppPrefs settings;
    private TextView descriptionView, statusView;
    private Button usePasswordButton, settingsButton;

    private FingerprintHelper fingerprintHelper;
    /**
     * Default texts by fixed index: 0 description, 1 scanning prompt, 2 settings button, 3
     * password button, 4 success, 5 to 7 hardware, enrolment and support problems, 8 and 9
     * initialization and recognition failures.
     */
    private String[] messages = new String[] {
        "Confirm fingerprint to continue",
        "Touch sensor",
        "settings",
        "use password",
        "Authentication succeeded.",
        "Your device does not have finger print scanner",
        "Please register your finger from security settings.",
        "finger print authentication is not supported",
        "Cannot initialize finger print authentication. Please type password",
        "Cannot recognize your finger print. Please try again.",
    };

    /**
     * Needs the views bound in onCreateView. The settings button is visible only when the caller
     * asks for it, which here is just the no-fingerprints case.
     */
    private void setStatus(String message, boolean enableSettingsButton) {
        this.statusView.setText(message);
        this.settingsButton.setVisibility(enableSettingsButton? View.VISIBLE: View.GONE );
    }

    private void loadMessages() {
        // index++ walks slots 0 to 9 in the order of the defaults, so inserting a key shifts every
        // later slot.
        int index = 0;
        loadMessage(index++,"L_FingerPrintDialogMsg_Text");
        loadMessage(index++,"L_FingerPrintScanningMsg_Text");
        loadMessage(index++,"L_FingerPrintSettingsBtn_Text");
        loadMessage(index++,"L_FingerPrintUsePasswordBtn_Text");
        loadMessage(index++,"L_FingerPrintUseStatusSuccess_Text");

        loadMessage(index++,"L_FingerPrintError_NoHardwareFound_Text");
        loadMessage(index++,"L_FingerPrintError_NoRegistered_Text");
        loadMessage(index++,"L_FingerPrintError_NotSupported_Text");

        loadMessage(index++,"L_FingerPrintError_CannotInitialize_Text");
        loadMessage(index++,"L_FingerPrintError_CannotRecognize_Text");
    }

    private void loadMessage(int index, String key) {
        String value = AppUtils.getLocalizedString(this.activity, this.settings, key);
        // A null or empty lookup keeps the English default in that slot.
        if (!TextUtils.isEmpty(value)) {
            this.messages[index] = value;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        String title = AppUtils.getLocalizedString(this.activity, this.settings, "L_AuthTitle_Text");
        this.getDialog().setTitle(title);

        View view = inflater.inflate(R.layout.fingerprint_auth, container, false);
        this.descriptionView = (TextView) view.findViewById(R.id.fingerprint_description);
        this.descriptionView.setText(messages[0]);

        this.statusView = (TextView) view.findViewById(R.id.fingerprint_status);
        statusView.setText(messages[1]);

        this.usePasswordButton = (Button) view.findViewById(R.id.use_password);
        this.usePasswordButton.setText(messages[3]);
        this.usePasswordButton.setOnClickListener(this);

        this.settingsButton = (Button) view.findViewById(R.id.open_settings);
        this.settingsButton.setText(messages[2]);
        this.settingsButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onError(int errorCode, String errString) {
        // Codes other than the three handled ones leave the status text unchanged.
        switch (errorCode) {
            // cannot initialize
            case 566: {
                this.setStatus(messages[8], false);
                break;
            }

            // cannot recognize
            case 456: {
                this.setStatus(messages[9], false);
                break;
            }

            // show the given message
            case 843: {
                this.setStatus(errString, false);
                break;
            }
        }
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        this.activity = this.getActivity();
        this.settings = AppPrefs.create(this.activity);
        // The helper is created on each attach with this fragment as its callback; onResume starts
        // it.
        this.fingerprintHelper = FingerprintHelper.create(this.activity, this);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.CryptoObject cryptoObject) {
        // show message
        this.setStatus(messages[4], false);

        // The flag and the token notification run 300 ms later on the main thread; the dialog is
        // not dismissed here.
        AppUtils.postDelayedOnMainThread(this.activity, new Runnable() {
            @Override
            public void run() {
                CmapApplication.isLoginValidated = true;
                AppUtils.onWebTokenValidated(activity);
            }
        }, 300);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes; onAttach runs again for the new activity
        // and rebuilds activity, settings and helper.
        this.setRetainInstance(true);
        this.setStyle(0, android.R.style.Theme_Material_Light_Dialog);

        // Runs after onAttach has set activity and settings, and before onCreateView reads the
        // texts.
        this.loadMessages();
    }

    @Override
    public void onNoFingerprintsRegistered() {
        this.setStatus(messages[6], true);
    }

    @Override
    public void onNoHardware() {
        this.setStatus(messages[5], false);
    }

    @Override
    public void onNotSupported() {
        this.setStatus(messages[7], false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.use_password) {
            // Choosing the password only closes the dialog; no callback or flag is touched.
            this.dismiss();
        }
        else if (view.getId() == R.id.open_settings) {
            FingerprintUtils.openSecuritySettings(this.activity);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume resets the status to the scanning prompt before listening starts, replacing
        // any earlier error text.
        this.setStatus(messages[1], false);
        this.fingerprintHelper.startListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listening stops whenever the dialog leaves the foreground.
        this.fingerprintHelper.stopListening();
    }
}
