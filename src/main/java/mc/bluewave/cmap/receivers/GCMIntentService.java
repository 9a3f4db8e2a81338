/*
 * Handles GCM push callbacks for the sender id in CmapApplication.gcmSenderId. A message shows a
 * notification only when four conditions hold: push is enabled, a stored user exists, that user is
 * not anonymous, and the config does not hide notifications. When the app is in the foreground it
 * also requests the notification count. Registration stores the token, marks push enabled and
 * registered, and passes the token on. Unregistration clears the token and cancels the
 * notification.
 */
package mc.bluewave.cmap.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.PushReceiverHelper;
import mc.bluewave.cmap.tools.SessionManager;
import mc.bluewave.cmap.tools.gcm.GCMBaseIntentService;
import mc.bluewave.cmap.tools.gcm.GcmHelper;

public class GCMIntentService extends GCMBaseIntentService
{

	public GCMIntentService()
	{
		// The sender id is read when the service is instantiated, so it must be set on
		// CmapApplication before then.
		super(CmapApplication.gcmSenderId);
	}


	@Override
	public void onError(Context context, String errorId)
	{
		// Errors are only shown through PushReceiverHelper, and no state is changed.
		PushReceiverHelper.showPushError(errorId);

	}


	@Override
	protected boolean onRecoverableError(Context context, String errorId)
	{
		PushReceiverHelper.showPushError(errorId);
		// The base class's return value decides whether the operation is retried.
		return super.onRecoverableError(context, errorId);
	}


	private void showNotification(Context context,AppPrefs appPrefs,String message)
	{
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The tap opens the intent built by PushReceiverHelper from the current preferences.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, PushReceiverHelper.createPushIntent(context,appPrefs), 0);
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		// When the app label is a literal rather than a resource, labelRes is 0 and getString
		// throws; onMessage's catch turns that into a log line.
		String appName = context.getResources().getString(applicationInfo.labelRes);
		// Title and big-text title fall back to "application" when the label is empty. The
		// notification uses the default sound and clears itself when tapped.
		Notification notification = new NotificationCompat.Builder(context)
				.setContentTitle(AppUtils.isNullOrEmpty(appName)?"application":appName)
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setSmallIcon(applicationInfo.icon)
				.setWhen(System.currentTimeMillis())
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setAutoCancel(true)
				.setStyle(new NotificationCompat.BigTextStyle()
						.setBigContentTitle(AppUtils.isNullOrEmpty(appName)?"application":appName))
				.build();

		// Every notification uses id 1, so each new message replaces the previous one instead of
		// stacking.
		notificationManager.notify(1, notification);
	}


	@Override
	protected void onMessage(Context context, Intent intent)
	{
		try
		{
			AppPrefs appPrefs = AppPrefs.create(context);
			// Checks run left to right and stop at the first failure, so the user and config are
			// tested for null before they are dereferenced.
			if (CmapApplication.isPushEnabled && appPrefs.getUser()!=null && !SessionManager.isAnonymousUser(appPrefs.getUser().getUserName()) && appPrefs.getConfig()!=null && !appPrefs.getConfig().isNotificationHidden())
			{
				// A push without a "message" extra shows "news update !".
				String message = intent.hasExtra("message") ? intent.getExtras().getString("message") : "news update !";
				AppUtils.logInfo("[GCM]","message :"+message);
				showNotification(context,appPrefs,message);
				// The count is refreshed only while the app is visible.
				if (AppUtils.isAppInForeground(context))
					new HttpRequestManager(context).requestNotifCount();
			}
		}
		catch (Exception e)
		{
			// Any failure is logged only, and no notification is shown.
			AppUtils.logInfo("GCMBaseIntentService", "couldn't set notification !");
		}
	}


	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		// pushToken holds the new registration id before it is logged and the token update runs.
		CmapApplication.pushToken = registrationId;
		// Marks push as enabled before the token update, which also lets later messages pass the
		// check in onMessage.
		CmapApplication.isPushEnabled = true;
		GcmHelper.setRegistered(context, true);
		AppUtils.logInfo("[SendPushToken]", ": " + CmapApplication.pushToken);
		PushReceiverHelper.updatePushToken(context);
	}


	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		// Clears the token to an empty string before cancelling the shown notification and marking
		// the app unregistered.
		CmapApplication.pushToken = "";
		PushReceiverHelper.cancelNotification(context);
		GcmHelper.setRegistered(context, false);
		AppUtils.logInfo("[GCM]", ": Unregistered");
	}

}
