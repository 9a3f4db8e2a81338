package mc.bluewave.cmap.tools.eventbus;

/**
 * The result of a page's check of the cached user credentials.
 */
public class ValidateCachedUserEvent {

    public final boolean isCachedUser;

    public ValidateCachedUserEvent(boolean isCachedUser) {
        this.isCachedUser = isCachedUser;
    }
}
