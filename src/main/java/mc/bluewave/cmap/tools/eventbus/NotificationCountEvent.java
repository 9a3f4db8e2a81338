package mc.bluewave.cmap.tools.eventbus;

/**
 * The unread notification count has been read from the server.
 */
public class NotificationCountEvent {

    public final int count;

    public NotificationCountEvent(int count) {
        this.count = count;
    }
}
