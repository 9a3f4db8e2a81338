package mc.bluewave.cmap.tools.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The application-wide Otto bus. Events posted from any thread (JS bridge, parsers) are delivered
 * on the main thread, and registering an object that is already registered is a no-op.
 */
public final class BusProvider {

    private static final Bus BUS = new MainThreadBus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }

    private static class MainThreadBus extends Bus {

        private final Set<Object> registered = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

        MainThreadBus() {
            super(ThreadEnforcer.ANY);
        }

        @Override
        public synchronized void register(Object object) {
            if (registered.add(object)) {
                super.register(object);
            }
        }

        @Override
        public synchronized void unregister(Object object) {
            if (registered.remove(object)) {
                super.unregister(object);
            }
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
