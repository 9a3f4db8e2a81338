package mc.bluewave.cmap.tools.http;

/**
 * How a queued download is retried: the timeout of the next attempt, and whether one is left.
 */
public interface RetryPolicy {

    /**
     * Connect and read timeout of the current attempt, in milliseconds.
     */
    int getCurrentTimeout();

    /**
     * Prepares the next attempt.
     *
     * @throws RetryException when no attempt is left
     */
    void retry() throws RetryException;
}
