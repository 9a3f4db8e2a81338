package mc.bluewave.cmap.command;

import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;

public class PhoneCallCommand extends PostDataCommand {
    public PhoneCallCommand(AppPrefs prefs) {
        super(prefs);
    }

    @Override
    protected void postCommand(String url) {
        super.postCommand(url);
    }

    /**
     * The phone call is placed when the task is cancelled, after the parent's cancel. Nothing
     * happens when no command was parsed.
     */
    @Override
    protected void cancelTask() {
        super.cancelTask();
        runPost();
    }

    private void runPost() {
        if (this.command != null) {
            AppUtils.callPhoneNumber(this.context, this.callback, this.command.mPhoneToCall);
        }
    }

    @Override
    public boolean isReady() {
        return false;
    }
}
