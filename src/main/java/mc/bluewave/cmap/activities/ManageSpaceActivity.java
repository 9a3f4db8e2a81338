/*
 * Shows a confirmation dialog for clearing the app's stored data, built once in onCreate and shown
 * every time the activity resumes. Confirming calls AppUtils.resetAppData with the preferences and
 * catalog store created here, then sends the task to the background. Cancelling, or dismissing
 * with back, finishes the activity. The message is chosen by whether the current session is
 * anonymous; if the localized lookup returns null or empty, a bundled string resource is used
 * instead.
 */
package mc.bluewave.cmap.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import mc.bluewave.cmap.R;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.SessionManager;

public class ManageSpaceActivity extends Activity {
private AppPrefs settings;
    private CatalogStore spaceManager;
    //dialog
    private AlertDialog confirmDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manage_space);

        settings = AppPrefs.create(ManageSpaceActivity.this);

        //get space manager
        spaceManager = new CatalogStore(this);

        // The value is a localization key, not display text. It is replaced by its translation on
        // the next line, and the key depends on SessionManager.isAnonymousSession().
        String infoMessage = !SessionManager.isAnonymousSession() ? "L_ResetDialogPrivate_Msg_Text" : "L_ResetDialogPublic_Msg_Text";
        infoMessage = AppUtils.getLocalizedString(ManageSpaceActivity.this, settings, infoMessage);

        //confirm dialog
        confirmDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.sf__manage_space_title)
                .setMessage(AppUtils.isNullOrEmpty(infoMessage) ? getString(R.string.sf__manage_space_confirmation) : infoMessage)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                //clear data
                                AppUtils.resetAppData(ManageSpaceActivity.this, settings, spaceManager);

                                // Runs after the reset, so the preferences object passed to
                                // resetAppData is written to again once the data has been cleared.
                                settings.storeFromBackground(false);
                                // The task is moved to the background rather than finished, so the
                                // activity stays alive and the dialog shows again on the next
                                // resume.
                                moveTaskToBack(true);
                            }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int i ) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        finish();
                    }
                })
                .create();
    }

    @Override
    protected void onPause(){
        super.onPause();

        // Dismissed on every pause and shown again in onResume, so the dialog never outlives a
        // visible activity.
        confirmDialog.dismiss();
    }

    @Override
    protected void onResume(){
        super.onResume();

        //show dialog
        confirmDialog.show();
    }
}
