/*
 * Shows a prompt telling the user to update the app, with the installed version name added when
 * the package info can be read. Confirming opens the update download, and cancelling closes the
 * app. The dialog is built once in onCreate and shown on resume whenever it is hidden. Any pause
 * dismisses it and finishes the activity, so the prompt ends as soon as the user leaves it.
 */
package mc.bluewave.cmap.activities;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;

import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.dialogs.PromptDialog;

public class UpdateVersionActivity extends Activity{

    private AppPrefs session;
    private PromptDialog updateDialog;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        session = AppPrefs.create(this);
        String message = AppUtils.getLocalizedString(UpdateVersionActivity.this, session, "L_VersionUpdateMsg_Text");
        try {
            PackageInfo info = AppUtils.getPackageInfo(this);
            // The version line is joined to the message with two line breaks and carries <i> and
            // <b> tags. If the package is not found, the line is left out and the base message is
            // shown alone.
            message += "\n\n<i>" + AppUtils.getLocalizedString(UpdateVersionActivity.this, session, "L_CurrentVersion_Text") + " :</i> <b>" + info.versionName + "</b>";
        }catch (PackageManager.NameNotFoundException ex){}
        // The subclass adds app actions after the dialog's own confirm and cancel steps run.
        updateDialog = new PromptDialog(this, session,
                AppUtils.getLocalizedString(UpdateVersionActivity.this, session, "L_VersionUpdateTitle_Text"),
                message,
                AppUtils.getLocalizedString(UpdateVersionActivity.this, session, "L_Cancel_Text"),
                "",
                AppUtils.getLocalizedString(UpdateVersionActivity.this, session, "L_VersionUpdateBt_Text")){
            @Override
            public void confirm(){
                super.confirm();
                AppUtils.openUpdateDownload(UpdateVersionActivity.this, session);
            }
            @Override
            public void cancel(){
                super.cancel();
                AppUtils.closeApp(UpdateVersionActivity.this, session, true);
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause dismisses the dialog and ends the screen, so it never resumes with the same
        // dialog.
        updateDialog.dismiss();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown only when not already visible, so repeated resumes do not show it twice.
        if(updateDialog != null && !updateDialog.isShowing()){
            updateDialog.show();
        }
    }

}
