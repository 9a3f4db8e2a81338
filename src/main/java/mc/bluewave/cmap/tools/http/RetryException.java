package mc.bluewave.cmap.tools.http;

/**
 * Thrown by a RetryPolicy when every attempt has been used.
 */
public class RetryException extends Exception {

    public RetryException() {
        super("Maximum retry exceeded");
    }
}
