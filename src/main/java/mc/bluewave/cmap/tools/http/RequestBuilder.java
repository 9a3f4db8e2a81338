package mc.bluewave.cmap.tools.http;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One download for the DownloadQueue: the remote uri, the local file uri it is saved to (the
 * "referrer"), headers, priority, retry policy and listener.
 */
public class RequestBuilder {

    public enum Priority {
        LOW, NORMAL, HIGH
    }

    final Uri uri;
    final Map<String, String> headers = new LinkedHashMap<>();
    Uri destination;
    Priority priority = Priority.NORMAL;
    RetryPolicy retryPolicy = new DefaultRetryPolicy();
    DownloadListener2 listener;

    public RequestBuilder(Uri uri) {
        this.uri = uri;
    }

    /**
     * Sets the local file uri the body is written to.
     */
    public RequestBuilder setReferrer(Uri destination) {
        this.destination = destination;
        return this;
    }

    public RequestBuilder setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public RequestBuilder setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public RequestBuilder addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public RequestBuilder setListener(DownloadListener2 listener) {
        this.listener = listener;
        return this;
    }
}
