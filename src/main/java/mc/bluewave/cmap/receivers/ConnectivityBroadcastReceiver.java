/*
 * Responds to connectivity broadcasts only while the app is in the foreground, reading NetworkInfo
 * from the intent's EXTRA_NETWORK_INFO. A connected or connecting state runs onConnected. Any
 * other state shows an error or no-connection screen when forms are enabled, and otherwise posts
 * an offline OnInternetStatusChangedEvent on the bus. The formsEnabled flag, fixed in the
 * constructor, picks between the form path and the bus path in both directions.
 */
package mc.bluewave.cmap.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.analytics.AnalyticsTracker;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.eventbus.BusProvider;
import mc.bluewave.cmap.tools.eventbus.OnInternetStatusChangedEvent;
import mc.bluewave.cmap.tools.form.FormBuilder;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver
{
	private final boolean	formsEnabled;


	public ConnectivityBroadcastReceiver(boolean formsEnabled)
	{
		super();
		this.formsEnabled = formsEnabled;
	}


	private void onConnected(Context context)
	{
		try
		{
			// With forms enabled, analytics are flushed before pending forms are uploaded, and no
			// online bus event is posted in that branch.
			if (formsEnabled)
			{
				AnalyticsTracker.flush(context, null);
				FormBuilder.uploadPendingForms(context);
			}
			else
			{
				BusProvider.getInstance().post(new OnInternetStatusChangedEvent(true));
			}
		}
		catch (Exception e)
		{
			// Failures from flushing or uploading are reported and not rethrown, so the broadcast
			// still completes.
			CmapApplication.reportCrash(e, CrashReport.Priority.NORMAL);
		}
	}


	/**
	 * Empty body: with forms enabled, disconnecting has no effect beyond the error screen shown by
	 * onReceive.
	 */
	private void onDisconnected(Context context, AppPrefs appPrefs)
	{}


	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			Bundle extras = null;
			// Broadcasts received in the background are ignored, so regaining connectivity then
			// neither uploads forms nor posts an event.
			if (AppUtils.isAppInForeground(context))
				if ((extras = intent.getExtras()) != null)
				{
					NetworkInfo info = (NetworkInfo) extras.getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
					if (info != null)
					{
						if ((info.getState()) != null)
						{
							final State state = info.getState();
							AppUtils.logInfo("[Connectivity]", "State: " + state.toString());

							// CONNECTING counts as online, so uploads may start before the link is
							// fully up.
							if (state == State.CONNECTED || state == State.CONNECTING)
							{
								onConnected(context);
							}
							else
							{
								// With forms enabled, loss of connectivity is handled here.
								// With forms disabled an offline event is posted on the bus.
								if (formsEnabled)
								{
									onDisconnected(context,AppPrefs.create(context));
									// Foreground is checked again before showing the error, since
									// onDisconnected ran in between.
									if (AppUtils.isAppInForeground(context))
										AppUtils.showErrorOrNoConn(context,AppPrefs.create(context));
								}
								else
								{
									BusProvider.getInstance().post(new OnInternetStatusChangedEvent(false));
								}
							}
						}
					}
				}
		}
		catch (Throwable e)
		{
			// Catches Throwable, so no broadcast error escapes the receiver.
			CmapApplication.reportCrash(e, CrashReport.Priority.NORMAL);
		}
	}
}
