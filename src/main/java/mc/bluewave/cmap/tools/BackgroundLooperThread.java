/*
 * Runs one Runnable on its own background-priority looper thread, which the constructor starts;
 * each postTask call queues that same Runnable on it again.
 */
package mc.bluewave.cmap.tools;

import android.os.Handler;
import android.os.HandlerThread;

public class BackgroundLooperThread extends HandlerThread {
    public BackgroundLooperThread(Runnable task) {
        // 10 = Process.THREAD_PRIORITY_BACKGROUND
        super("BackgroundThread", 10);
        start();
        this.task = task;
    }

    @Override
    public boolean quitSafely() {
        try {
            return super.quitSafely();
        } catch (Throwable th) {
            // If quitSafely throws anything, this falls back to quit, which drops pending
            // messages.
            return super.quit();
        }
    }

    public void postTask() {
        new Handler(getLooper()).post(this.task);
    }

    private final Runnable task;
}
