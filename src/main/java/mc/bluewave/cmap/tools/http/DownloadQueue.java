package mc.bluewave.cmap.tools.http;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs queued downloads on background threads, highest priority first, and saves each body to
 * the request's local file. Ids are given in the order requests are added, starting at 1.
 */
public class DownloadQueue {

    /** The error code reported when no HTTP reply could be read. */
    public static final int ERROR_CONNECTION = -1;

    private final ThreadPoolExecutor executor;
    private final AtomicInteger lastId = new AtomicInteger();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param size how many downloads run at the same time (at least one)
     */
    public DownloadQueue(int size) {
        int threads = Math.max(1, size);
        executor = new ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Queues the request and returns its id.
     */
    public int add(RequestBuilder request) {
        int id = lastId.incrementAndGet();
        executor.execute(new Task(id, request));
        return id;
    }

    private class Task implements Runnable, Comparable<Task> {
        private final int id;
        private final RequestBuilder request;
        private int lastProgress = -1;

        Task(int id, RequestBuilder request) {
            this.id = id;
            this.request = request;
        }

        @Override
        public int compareTo(Task other) {
            int byPriority = other.request.priority.ordinal() - request.priority.ordinal();
            return byPriority != 0 ? byPriority : id - other.id;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    download();
                    return;
                } catch (IOException e) {
                    try {
                        request.retryPolicy.retry();
                    } catch (RetryException noMore) {
                        failed(ERROR_CONNECTION, String.valueOf(e.getMessage()));
                        return;
                    }
                } catch (RuntimeException e) {
                    failed(ERROR_CONNECTION, String.valueOf(e.getMessage()));
                    return;
                }
            }
        }

        private void download() throws IOException {
            OkHttpClient client = new OkHttpClient();
            int timeout = request.retryPolicy.getCurrentTimeout();
            client.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
            client.setReadTimeout(timeout, TimeUnit.MILLISECONDS);

            Request.Builder builder = new Request.Builder().url(request.uri.toString());
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }

            Response response = client.newCall(builder.build()).execute();
            ResponseBody body = response.body();
            try {
                if (!response.isSuccessful()) {
                    // A redirect that cannot be followed (cmd:authenticate) reports its location
                    String location = response.header("Location");
                    failed(response.code(), location != null ? location : response.message());
                    return;
                }
                File file = new File(request.destination.getPath());
                File part = new File(file.getPath() + ".part");
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                long total = body.contentLength();
                long loaded = 0;
                InputStream in = body.byteStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        loaded += count;
                        progress(total, loaded);
                    }
                } finally {
                    out.close();
                }
                if (!part.renameTo(file)) {
                    file.delete();
                    if (!part.renameTo(file)) {
                        throw new IOException("Cannot write " + file);
                    }
                }
                completed(Uri.fromFile(file));
            } finally {
                body.close();
            }
        }

        private void progress(final long total, final long loaded) {
            final int percent = total > 0 ? (int) (loaded * 100 / total) : 0;
            if (percent != lastProgress && request.listener != null) {
                lastProgress = percent;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        request.listener.onProgressUpdate(id, total, loaded, percent);
                    }
                });
            }
        }

        private void completed(final Uri fileUri) {
            if (request.listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        request.listener.onDownloadComplete(id, fileUri);
                    }
                });
            }
        }

        private void failed(final int code, final String message) {
            if (request.listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        request.listener.onDownloadFailed(id, code, message);
                    }
                });
            }
        }
    }
}
