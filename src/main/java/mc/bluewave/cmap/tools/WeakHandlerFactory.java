/*
 * Creates Handlers that reach their listener only through a weak reference, so a handler never
 * keeps the listener alive. All references sit in one static list guarded by its own lock, and
 * cleared entries are pruned whenever a handler is created.
 */
package mc.bluewave.cmap.tools;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeakHandlerFactory {
    private static final List<WeakReference<MessageListener>> refs = new ArrayList<>();

    public interface MessageListener {
        void onMessage(Message message);
    }

    public static Handler createHandler(final MessageListener messageListener) {
        final WeakReference<MessageListener> ref = new WeakReference<>(messageListener);
        synchronized (refs) {
            clearRefs(null);
            refs.add(ref);
        }
        // Bound to the calling thread's looper; messages arriving after the listener is collected
        // or removed are silently ignored.
        return new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message message) {
                MessageListener messageListener = ref.get();
                if (messageListener != null) {
                    messageListener.onMessage(message);
                }
            }
        };
    }

    /** Handlers made for this listener stop delivering to it; their queued messages are dropped. */
    public static void removeListener(MessageListener messageListener) {
        synchronized (refs) {
            clearRefs(messageListener);
        }
    }

    /**
     * Drops entries whose listener is gone or is target, clearing each so its handler reads null;
     * callers must hold the refs lock.
     */
    private static void clearRefs(MessageListener target) {
        Iterator<WeakReference<MessageListener>> it = refs.iterator();
        while (it.hasNext()) {
            WeakReference<MessageListener> r = it.next();
            MessageListener l = r.get();
            if (l == null || l == target) {
                r.clear();
                it.remove();
            }
        }
    }
}
