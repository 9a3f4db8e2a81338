package mc.bluewave.cmap.command;

import android.content.Context;

import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.e.FragmentCallbacks;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.CmdTransferObject;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.SessionManager;

public class OpenUrlCommand implements CommandCallback {
    private Context context;
    private boolean isNav = false;
    private AppPrefs prefs;

    public OpenUrlCommand(AppPrefs prefs) {
        this.prefs = prefs;
    }

    /**
     * Swiping is toggled only outside navigation mode and when the context implements
     * FragmentCallbacks.
     */
    private void finishNavigation(boolean on) {
        if (!this.isNav && (this.context instanceof FragmentCallbacks)) {
            ((FragmentCallbacks) this.context).setSwipeEnabled(on);
        }
    }

    /**
     * Anonymous sessions open nothing. Otherwise swiping is re-enabled by the wrapper's onFinish,
     * or at once if opening throws.
     */
    @Override
    public void onTransfer(CmdTransferObject transfer) {
        this.context = AppUtils.getMainEntryContext(transfer.cxt());
        this.isNav = transfer.isNav();
        try {
            if (!SessionManager.isAnonymousSession()) {
                transfer.setMethodsWrapper(new CmdTransferObject.MethodsWrapper() {
                    @Override
                    public void onFinish() {
                        finishNavigation(true);
                    }
                });
                // Opens with an empty url and an empty document id. The wrapper set above receives
                // the finish callback.
                AppUtils.showLogoutDialog(this.context, this.prefs, transfer.methodWrp, "", "");
            }
        } catch (Exception e) {
            finishNavigation(true);
        }
    }

    @Override
    public void onCommand(Command command) {
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
