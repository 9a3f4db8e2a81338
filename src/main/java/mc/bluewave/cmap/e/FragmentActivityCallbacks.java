/*
 * Extends ActivityCallbacks with a notification when one fragment switches to another.
 */
package mc.bluewave.cmap.e;

import android.support.v4.app.Fragment;

public interface FragmentActivityCallbacks extends ActivityCallbacks {

    void onFragmentSwitched(Fragment sourceFragment, Fragment destFragment);
}
