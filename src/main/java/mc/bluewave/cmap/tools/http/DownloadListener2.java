package mc.bluewave.cmap.tools.http;

import android.net.Uri;

/**
 * Progress of one queued download, called on the main thread. The id is the number the
 * DownloadQueue gave the request (1 for the first one added).
 */
public interface DownloadListener2 {

    /**
     * The body has been saved to fileUri.
     */
    void onDownloadComplete(int downloadId, Uri fileUri);

    /**
     * The download failed: errorCode is the HTTP status (or DownloadQueue.ERROR_CONNECTION), and
     * errorMessage the redirect location, the status message or the exception text.
     */
    void onDownloadFailed(int downloadId, int errorCode, String errorMessage);

    /**
     * totalBytes is -1 when the length is unknown; progress is in percent.
     */
    void onProgressUpdate(int downloadId, long totalBytes, long downloadedBytes, int progress);
}
