package mc.bluewave.cmap.models;

/**
 * The get-started document recorded for one user, and whether it has been shown to that user.
 */
public class GetStartedDocument {
    public String user;
    public String docId;
    public boolean displayed;

    public GetStartedDocument(String user, String docId) {
        this.user = user;
        this.docId = docId;
    }
}
