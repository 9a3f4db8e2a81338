package mc.bluewave.cmap.models;

/**
 * Unread count of one document, keyed by the document's URL suffix (side-menu badges).
 */
public class DocumentNotification {
    public String documentId;
    public int count;

    public DocumentNotification(String documentId, int count) {
        this.documentId = documentId;
        this.count = count;
    }
}
