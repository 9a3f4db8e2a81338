package mc.bluewave.cmap.tools.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import mc.bluewave.cmap.receivers.GCMIntentService;

/**
 * Receives the c2dm RECEIVE and REGISTRATION broadcasts from Play services and hands them to
 * GCMIntentService, holding a wake lock until it is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent).setClass(context, GCMIntentService.class);
        startWakefulService(context, service);
    }
}
