package mc.bluewave.cmap.e;

/**
 * Callback for message delivery
 */

public interface MessageCallbacks {

    void onRefresh();

    /**
     * Receives the action target string carried by a delivered message.
     */
    void onMessage(String action_target);
}
