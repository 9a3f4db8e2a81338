package mc.bluewave.cmap.e;

import android.support.v4.app.Fragment;

/**
 * Callback where a fragment can communicate with the host activity or with other fragments.
 */

public interface FragmentCallbacks {
    void onFragmentShown(Fragment fragment);

    /**
     * Called with both the fragment being left and the one shown.
     */
    void onFragmentSwitched(Fragment sourceFragment, Fragment destFragment);

    void setSwipeEnabled(boolean enabled);
}
