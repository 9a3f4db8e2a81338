package mc.bluewave.cmap.tools.gcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Handles the c2dm intents GcmBroadcastReceiver hands over: a registration reply goes to
 * onRegistered, onUnregistered or onError (SERVICE_NOT_AVAILABLE to onRecoverableError, and a
 * retry later), a message to onMessage.
 */
public abstract class GCMBaseIntentService extends IntentService {

    static final String ACTION_RETRY = "mc.bluewave.cmap.tools.gcm.RETRY";

    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        this.senderIds = senderIds;
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    /**
     * Returns whether registration should be retried later.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            String action = intent.getAction();
            if (GcmHelper.ACTION_REGISTRATION.equals(action)) {
                handleRegistration(intent);
            } else if (GcmHelper.ACTION_RECEIVE.equals(action)) {
                if (!"deleted_messages".equals(intent.getStringExtra("message_type"))) {
                    onMessage(this, intent);
                }
            } else if (ACTION_RETRY.equals(action)) {
                GcmHelper.register(this, senderIds);
            }
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void handleRegistration(Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        if (registrationId != null) {
            GcmHelper.storeRegistrationId(this, registrationId);
            onRegistered(this, registrationId);
        } else if (intent.getStringExtra("unregistered") != null) {
            String oldId = GcmHelper.getRegistrationId(this);
            GcmHelper.storeRegistrationId(this, "");
            onUnregistered(this, oldId);
        } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
            if (onRecoverableError(this, error)) {
                scheduleRetry();
            }
        } else if (error != null) {
            onError(this, error);
        }
    }

    private void scheduleRetry() {
        Intent retry = new Intent(ACTION_RETRY).setClass(this, getClass());
        PendingIntent pending = PendingIntent.getService(this, 0, retry, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + GcmHelper.nextBackoff(this), pending);
    }
}
