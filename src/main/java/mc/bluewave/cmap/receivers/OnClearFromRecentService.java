package mc.bluewave.cmap.receivers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;

/**
 * Runs while the start or main screen is started, to learn when the user swipes the app away
 * from the recent tasks: the app is then closed, not in the background, so the "from background"
 * flag is cleared as AppUtils.closeApp does.
 */
public class OnClearFromRecentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppUtils.logInfo("[ClearFromRecent]", "Task removed");
        AppPrefs.create(this).storeFromBackground(false);
        stopSelf();
    }
}
