package mc.bluewave.cmap.models;

import android.net.Uri;

/**
 * A file to send in a multipart form: the file name, where to read it from and the form field
 * it is sent under.
 */
public class MultipartFileEntity {
    public String Name;
    public Uri uri;
    public String post_param;

    /**
     * Without a form field name; used where only the file itself is needed (e-mail attachments).
     */
    public MultipartFileEntity(String name, Uri uri) {
        this(name, uri, null);
    }

    public MultipartFileEntity(String name, Uri uri, String postParam) {
        this.Name = name;
        this.uri = uri;
        this.post_param = postParam;
    }
}
