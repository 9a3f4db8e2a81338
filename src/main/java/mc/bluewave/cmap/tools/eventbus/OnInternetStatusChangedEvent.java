package mc.bluewave.cmap.tools.eventbus;

/**
 * The network connection came back (active) or was lost.
 */
public class OnInternetStatusChangedEvent {

    public final boolean active;

    public OnInternetStatusChangedEvent(boolean active) {
        this.active = active;
    }
}
