package mc.bluewave.cmap.tools.timer;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import mc.bluewave.cmap.tools.eventbus.BusProvider;
import mc.bluewave.cmap.tools.eventbus.TimeoutEvent;

/**
 * Session inactivity timer. Each check restarts the countdown; when it runs out without another
 * check, a TimeoutEvent is posted on the application bus.
 */
public class TimeoutTimer {

    private static TimeoutTimer instance;

    private final Handler handler;
    private final long timeoutMillis;
    private long lastCheck;

    private final Runnable expire = new Runnable() {
        @Override
        public void run() {
            BusProvider.getInstance().post(new TimeoutEvent());
        }
    };

    private TimeoutTimer(Context context, long timeoutMillis) {
        this.handler = new Handler(context.getMainLooper());
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * The timer is created on the first call; later calls return it as it is.
     */
    public static synchronized TimeoutTimer getInstance(Context context, long timeoutMillis) {
        if (instance == null) {
            instance = new TimeoutTimer(context, timeoutMillis);
        }
        return instance;
    }

    /**
     * Returns true when more than the timeout has passed since the previous check, then restarts
     * the countdown.
     */
    public synchronized boolean checkTimeout() {
        long now = SystemClock.elapsedRealtime();
        boolean expired = lastCheck > 0 && now - lastCheck > timeoutMillis;
        lastCheck = now;
        handler.removeCallbacks(expire);
        handler.postDelayed(expire, timeoutMillis);
        return expired;
    }

    /**
     * Cancels the countdown; the next check starts a new one.
     */
    public synchronized void stop() {
        handler.removeCallbacks(expire);
        lastCheck = 0;
    }
}
