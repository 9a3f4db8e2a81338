/*
 * Runs activities inside this fragment through a LocalActivityManager and forwards the fragment's
 * lifecycle events to it: create, resume, pause, stop and destroy. The manager's state is saved
 * into the fragment's instance Bundle under "localManagerState" and handed back to dispatchCreate.
 * Subclasses reach the manager through getLocalActivityManager.
 */
package mc.bluewave.cmap.hosting;

import android.app.LocalActivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class ActivityHostFragment
extends Fragment
{
    private LocalActivityManager activityManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A retained fragment skips onCreate on configuration changes, so the manager built here
        // survives them, and the saved Bundle is only read when the fragment itself is recreated.
        setRetainInstance(true);

        Bundle managerState = (savedInstanceState != null)
            ? savedInstanceState.getBundle("localManagerState")
            : null;

        // The true argument puts the manager in single-activity mode.
        this.activityManager = new LocalActivityManager(getActivity(), true);
        this.activityManager.dispatchCreate(managerState);
    }

    protected LocalActivityManager getLocalActivityManager()
    {
        return this.activityManager;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBundle("localManagerState", this.activityManager.saveInstanceState());
    }

    @Override
    public void onStop()
    {
        super.onStop();

        try
        {
            // Exceptions from each dispatch are discarded, so the fragment's own lifecycle call
            // still completes.
            this.activityManager.dispatchStop();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            this.activityManager.dispatchResume();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        try
        {
            // Passing isFinishing tells the hosted activities whether the host is going away for
            // good or only pausing.
            this.activityManager.dispatchPause(getActivity().isFinishing());
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try
        {
            this.activityManager.dispatchDestroy(getActivity().isFinishing());
        }
        catch (Exception e)
        {
        }
    }
}
