package mc.bluewave.cmap.tools.eventbus;

import java.util.HashSet;
import java.util.Set;

/**
 * A view of the application bus for one screen: objects registered here are on the bus only
 * between resumed() and paused(). Posts go straight to the application bus.
 */
public class ScopedBus {

    private final Set<Object> objects = new HashSet<>();
    private boolean active;

    public void register(Object object) {
        if (objects.add(object) && active) {
            BusProvider.getInstance().register(object);
        }
    }

    public void unregister(Object object) {
        if (objects.remove(object) && active) {
            BusProvider.getInstance().unregister(object);
        }
    }

    public void post(Object event) {
        BusProvider.getInstance().post(event);
    }

    public void paused() {
        if (active) {
            active = false;
            for (Object object : objects) {
                BusProvider.getInstance().unregister(object);
            }
        }
    }

    public void resumed() {
        if (!active) {
            active = true;
            for (Object object : objects) {
                BusProvider.getInstance().register(object);
            }
        }
    }
}
