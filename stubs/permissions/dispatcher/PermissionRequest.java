// Stand-in for PermissionsDispatcher's PermissionRequest (the library is not served here): the
// choice a permission rationale dialog hands back.
package permissions.dispatcher;

public interface PermissionRequest {

    /** Goes on and asks the system for the permission. */
    void proceed();

    /** Gives up the request. */
    void cancel();
}
