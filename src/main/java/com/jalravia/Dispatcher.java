package com.jalravia;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;

/**
 * Sends analytics hits (GET &lt;sub domain&gt;.xiti.com/hit.xiti?s=&lt;site&gt;&amp;…) from a background
 * thread. Hits that cannot go now are kept in WaitTaskDb, as the offline mode says, and sent
 * later by dispatchOffline, oldest first.
 */
public class Dispatcher {

	/**
	 * Always: every hit is queued. Required: queued when it cannot be sent. Never: dropped then.
	 */
	public enum OfflineMode {
		OfflineModeAlways,
		OfflineModeRequired,
		OfflineModeNever
	}

	/** The queue keeps at most this many hits; the oldest go first. */
	private static final int MAX_OFFLINE_HITS = 200;

	private static Dispatcher instance;
	private static Handler worker;

	private final Context context;
	private final WaitTaskDb db;
	private final String subDomain;
	private final String siteId;
	private final String subSiteId;
	private boolean secure;
	private OfflineMode offlineMode = OfflineMode.OfflineModeRequired;

	private Dispatcher(Context context, String subDomain, String siteId, String subSiteId) {
		this.context = context.getApplicationContext();
		this.db = new WaitTaskDb(this.context);
		this.subDomain = subDomain;
		this.siteId = siteId;
		this.subSiteId = subSiteId;
	}

	/**
	 * Creates the dispatcher every later hit goes through.
	 */
	public static Dispatcher create(Context context, String subDomain, String siteId, String subSiteId) {
		instance = new Dispatcher(context, subDomain, siteId, subSiteId);
		prepare();
		return instance;
	}

	/**
	 * Starts the thread hits are sent from, if it is not running yet.
	 */
	public static synchronized void prepare() {
		if (worker == null || !worker.getLooper().getThread().isAlive()) {
			HandlerThread thread = new HandlerThread("Dispatcher");
			thread.start();
			worker = new Handler(thread.getLooper());
		}
	}

	/**
	 * Completes the hit (level-2 site, connection type) and sends it. Dropped when no dispatcher
	 * has been created.
	 */
	public static void dispatch(RequestParams params) {
		final Dispatcher dispatcher = instance;
		if (dispatcher == null) {
			return;
		}
		if (!params.hasSession()) {
			params.putSessionId(dispatcher.subSiteId);
		}
		params.putNetworkState(dispatcher.offlineMode, NetworkReachability.getStatus(dispatcher.context));
		final String url = dispatcher.buildUrl(params);
		prepare();
		worker.post(new Runnable() {
			@Override
			public void run() {
				dispatcher.send(url);
			}
		});
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public void setOfflineMode(OfflineMode offlineMode) {
		this.offlineMode = offlineMode;
	}

	public int getOfflineCount() {
		return db.count();
	}

	/**
	 * Sends up to count queued hits, oldest first, removing each one sent; stops at the first
	 * failure.
	 */
	public void dispatchOffline(final int count) {
		prepare();
		worker.post(new Runnable() {
			@Override
			public void run() {
				if (NetworkReachability.getStatus(context) == NetworkReachability.ReachabilityStatus.NotReachable) {
					return;
				}
				ArrayList<WaitTask> tasks = db.getAll();
				for (int i = 0; i < tasks.size() && i < count; i++) {
					if (!get(tasks.get(i).getUrl())) {
						return;
					}
					db.removeTask(tasks.get(i).getId());
				}
			}
		});
	}

	private String buildUrl(RequestParams params) {
		String host = subDomain.contains(".") ? subDomain : subDomain + ".xiti.com";
		return (secure ? "https://" : "http://") + host + "/hit.xiti?s=" + siteId + params.toString();
	}

	private void send(String url) {
		boolean sent = offlineMode != OfflineMode.OfflineModeAlways
				&& NetworkReachability.getStatus(context) != NetworkReachability.ReachabilityStatus.NotReachable
				&& get(url);
		if (!sent && offlineMode != OfflineMode.OfflineModeNever) {
			int count = db.count();
			if (count >= MAX_OFFLINE_HITS) {
				db.removeOldest(count - MAX_OFFLINE_HITS + 1);
			}
			db.addTaskByUrl(url);
		}
	}

	private static boolean get(String url) {
		try {
			HttpResponse response = HttpClientManager.getInstance().execute(new HttpGet(url));
			int status = response.getStatusLine().getStatusCode();
			EntityUtils.consume(response.getEntity());
			return status >= 200 && status < 300;
		} catch (Exception e) {
			return false;
		}
	}
}
