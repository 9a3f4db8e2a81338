/*
 * Manages GCM push state kept in CmapApplication static fields. It checks the device and manifest,
 * copies a stored registration id into pushToken and sets isPushEnabled, and otherwise asks
 * GcmHelper to register with the configured sender id. It also builds the intent a notification
 * opens and decides whether the current session may get pushes. Push errors are shown as toasts,
 * and token registration and upload are handed to SessionManager. Anonymous sessions get push
 * turned off and notification 1 cancelled.
 */
package mc.bluewave.cmap.tools;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.activities.StartManager;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.gcm.GcmHelper;

public class PushReceiverHelper {
    /**
     * With register false it unregisters. With true it registers only when a sender id is
     * configured, and otherwise does nothing.
     */
    private static void registerPush(Context context, boolean register) {
        AppUtils.logWithLevel("[GCM RECEIVER]", String.valueOf(context.getClass().getName()), Log.DEBUG);
        if (register) {
            if (!AppUtils.isNullOrEmpty(CmapApplication.gcmSenderId)) {
                GcmHelper.register(context, new String[]{CmapApplication.gcmSenderId});
                return;
            }
            return;
        }
        GcmHelper.unregister(context);
    }

    public static void refreshRegistration(Context context) {
        registerPush(context, true);
    }

    /**
     * A registered device with a non-empty stored token just reuses it. When registered with an
     * empty token, or unregistered but online, it re-registers. When unregistered and offline it
     * shows the error or no-connection message instead. Any exception is only logged.
     */
    public static void handleReceivedPush(Context context, AppPrefs appPrefs) {
        try {
            GcmHelper.checkDevice(context);
            GcmHelper.checkManifest(context);
            if (GcmHelper.isRegistered(context)) {
                CmapApplication.pushToken = GcmHelper.getRegistrationId(context);
                if (!AppUtils.isNullOrEmpty(CmapApplication.pushToken)) {
                    CmapApplication.isPushEnabled = true;
                    return;
                }
            } else if (!HttpRequestManager.isNetworkAvailable(context)) {
                AppUtils.showErrorOrNoConn(context, appPrefs);
                return;
            }
            refreshRegistration(context);
        } catch (Exception e) {
            AppUtils.logWithLevel("[GCM RECEIVER]", String.valueOf(e), Log.ERROR);
        }
    }

    public static void showPushError(String error) {
        AppUtils.logWithLevel("[GCM RECEIVER]", error, Log.ERROR);
        // Nothing is shown without an application instance or for an anonymous session.
        // ACCOUNT_MISSING gets its own toast, and any other code is shown with underscores turned
        // into spaces.
        if (CmapApplication.instance != null && !SessionManager.isAnonymousSession()) {
            if (error.equalsIgnoreCase("ACCOUNT_MISSING")) {
                AppUtils.showPushRequirementsToast(CmapApplication.instance);
                return;
            }
            Toast.makeText(CmapApplication.instance, "Google Cloud Messages:\n" + AppUtils.underscoresToSpaces(error), Toast.LENGTH_LONG).show();
        }
    }

    public static boolean isPushAllowed(AppPrefs appPrefs) {
        // Pushes are allowed only for a non-anonymous session whose config does not hide
        // notifications.
        return (SessionManager.isAnonymousSession() || appPrefs.getConfig().isNotificationHidden()) ? false : true;
    }

    public static Intent createPushIntent(Context context, AppPrefs appPrefs) {
        Intent intent;
        // In the background the notification reopens through StartManager with the Push extra and
        // stores false for from-background. In the foreground it goes straight to the main entry
        // with a notifications bundle.
        if (!AppUtils.isAppInForeground(context)) {
            AppUtils.logInfo("[GCM RECEIVER]", "--> on Background");
            appPrefs.storeFromBackground(false);
            intent = new Intent(context, StartManager.class);
            intent.putExtra("Push", true);
        } else {
            AppUtils.logWithLevel("[GCM RECEIVER]", "--> on Forground", Log.ERROR);
            intent = AppUtils.createMainEntryIntent(context, AppUtils.createNotificationsBundle(context, appPrefs));
        }
        return intent;
    }

    /**
     * Marks push enabled whenever GCM reports a registration, even if the id read back is empty;
     * only the return value tells whether a token was found.
     */
    public static boolean hasPushToken(Context context) {
        GcmHelper.checkDevice(context);
        GcmHelper.checkManifest(context);
        if (GcmHelper.isRegistered(context)) {
            CmapApplication.pushToken = GcmHelper.getRegistrationId(context);
            CmapApplication.isPushEnabled = true;
            return !TextUtils.isEmpty(CmapApplication.pushToken);
        }
        return false;
    }

    /**
     * For a non-anonymous session without a token, SessionManager.registerPushToken is asked to
     * obtain one; an existing token leaves things unchanged.
     */
    public static void dispatchPush(Context context) {
        if (SessionManager.isAnonymousSession()) {
            CmapApplication.isPushEnabled = false;
            cancelNotification(context);
            return;
        }
        if (!hasPushToken(context)) {
            new SessionManager(context).registerPushToken();
        }
    }

    public static void updatePushToken(Context context) {
        new SessionManager(context).sendPushTokenToServer();
    }

    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
    }
}
