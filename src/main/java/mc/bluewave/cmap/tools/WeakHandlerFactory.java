package mc.bluewave.cmap.tools;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandlerFactory {
    private static WeakReference<MessageListener> callbackRef;

    public interface MessageListener {
        void onMessage(Message message);
    }

    public static Handler createHandler(final MessageListener messageListener) {
        final WeakReference<MessageListener> ref = callbackRef = new WeakReference<>(messageListener);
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
        if (callbackRef != null && callbackRef.get() == messageListener) {
            callbackRef.clear();
        }
    }
}
