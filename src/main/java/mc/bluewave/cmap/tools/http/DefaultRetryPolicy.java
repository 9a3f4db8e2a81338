/*
 * Tracks retry attempts and a timeout that grows on each retry, throwing RetryException once
 * attempts pass the maximum.
 */
package mc.bluewave.cmap.tools.http;

public class DefaultRetryPolicy implements RetryPolicy {
    private final float backoffMultiplier;
    private int currentRetryCount;
    private int currentTimeoutMs;
    private final int maxNumRetries;

    public DefaultRetryPolicy() {
        this(5000, 1, 1.0f);
    }

    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        this.currentTimeoutMs = initialTimeoutMs;
        this.maxNumRetries = maxNumRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    @Override
    public int getCurrentTimeout() {
        return this.currentTimeoutMs;
    }

    @Override
    public void retry() throws RetryException {
        this.currentRetryCount++;
        // Adds timeout times multiplier before the check: the default 5000 ms with 1.0 becomes
        // 10000 ms.
        this.currentTimeoutMs = (int) (((float) this.currentTimeoutMs) + (((float) this.currentTimeoutMs) * this.backoffMultiplier));
        if (!hasAttemptRemaining()) {
            throw new RetryException();
        }
    }

    protected boolean hasAttemptRemaining() {
        // Inclusive: with the default maximum of 1, the first retry passes and the second throws.
        return this.currentRetryCount <= this.maxNumRetries;
    }
}
