package mc.bluewave.cmap.tools.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import mc.bluewave.cmap.tools.AppUtils;

/**
 * Push registration through Google Play services (c2dm intents). The registration id the service
 * returns (to GcmBroadcastReceiver, then GCMBaseIntentService) is stored here.
 */
public class GcmHelper {

    static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String SERVICES_PACKAGE = "com.google.android.gms";
    private static final String PREFS = "gcm";
    private static final long FIRST_BACKOFF = 3000L;
    private static final String TAG = "[GCM]";

    /**
     * Asks Play services for a registration id for the given sender ids.
     */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTER);
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        send(context, intent);
    }

    public static void unregister(Context context) {
        send(context, new Intent(ACTION_UNREGISTER));
    }

    /**
     * Logs when the device has no Play services to carry push messages; registration then gets no
     * answer.
     */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(SERVICES_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            AppUtils.logInfo(TAG, "Device does not have package " + SERVICES_PACKAGE);
        }
    }

    /**
     * Logs when the manifest declares no receiver for the c2dm intents of this package.
     */
    public static void checkManifest(Context context) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            AppUtils.logInfo(TAG, "No receiver declared for " + ACTION_RECEIVE);
        }
    }

    public static boolean isRegistered(Context context) {
        return !TextUtils.isEmpty(getRegistrationId(context));
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    /**
     * Records whether push is registered (on registration / unregistration).
     */
    public static void setRegistered(Context context, boolean registered) {
        prefs(context).edit().putBoolean("registered", registered).commit();
    }

    public static boolean isPushRegistered(Context context) {
        return prefs(context).getBoolean("registered", false);
    }

    static void storeRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString("regId", registrationId).putLong("backoff", FIRST_BACKOFF).commit();
    }

    /**
     * The delay before the next registration retry; doubles on each call.
     */
    static long nextBackoff(Context context) {
        long backoff = prefs(context).getLong("backoff", FIRST_BACKOFF);
        prefs(context).edit().putLong("backoff", backoff * 2).commit();
        return backoff;
    }

    private static void send(Context context, Intent intent) {
        intent.setPackage(SERVICES_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            AppUtils.logInfo(TAG, "Cannot reach " + SERVICES_PACKAGE + ": " + e.getMessage());
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
