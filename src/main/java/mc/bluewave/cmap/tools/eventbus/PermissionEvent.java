package mc.bluewave.cmap.tools.eventbus;

/**
 * The result of a runtime permission request: request code and the first grant result.
 */
public class PermissionEvent {

    public final int requestCode;
    public final int grantResult;

    public PermissionEvent(int requestCode, int grantResult) {
        this.requestCode = requestCode;
        this.grantResult = grantResult;
    }
}
