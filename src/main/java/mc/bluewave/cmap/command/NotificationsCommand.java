package mc.bluewave.cmap.command;

import android.util.Log;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.SessionManager;
import mc.bluewave.cmap.ui.dialogs.LoadingDialog;

public class NotificationsCommand implements CommandCallback {
    private AppPrefs prefs;

    public NotificationsCommand(AppPrefs prefs) {
        this.prefs = prefs;
    }

    /**
     * Anonymous sessions skip the refresh entirely. The loader is shown first and handed to the
     * request.
     */
    @Override
    public void onTransfer(CmdTransferObject transfer) {
        if (!SessionManager.isAnonymousSession()) {
            LoadingDialog mLoader = new LoadingDialog(transfer.cxt(), this.prefs);
            mLoader.show();
            new HttpRequestManager(transfer.cxt()).refreshNotifications(null, mLoader);
            AppUtils.logWithLevel("[Command]", "refresh Notifications", Log.ERROR);
        }
    }

    @Override
    public void onCommand(Command cmd) {
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
