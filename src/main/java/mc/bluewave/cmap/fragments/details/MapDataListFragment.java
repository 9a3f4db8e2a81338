/*
 * Hosts MapDataList_Activity inside an EmbeddedActivityFragment and forwards every
 * ActivityCallbacks call except onContentPause to that activity after casting it. Each forward
 * first checks getHostedActivity() for null. Calls that arrive while no activity is hosted are
 * dropped, and the boolean queries fall back to false.
 */
package mc.bluewave.cmap.fragments.details;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import mc.bluewave.cmap.activities.location.MapDataList_Activity;
import mc.bluewave.cmap.hosting.EmbeddedActivityFragment;
import mc.bluewave.cmap.e.ActivityCallbacks;

public class MapDataListFragment extends EmbeddedActivityFragment implements ActivityCallbacks
{
    @Override
    protected Class<? extends Activity> getActivityClass()
    {
        return MapDataList_Activity.class;
    }

    @Override
    public void dispatchTouch(MotionEvent ev)
    {
        if (getHostedActivity() != null)
            ((MapDataList_Activity) getHostedActivity()).dispatchTouch(ev);
    }

    @Override
    protected void onActivityReady(EmbeddedActivityFragment fragment)
    {
        // Once the hosted activity is ready, the fragment passed in by the base class becomes its
        // data listener. When no activity is hosted yet, registration is skipped.
        if (getHostedActivity() != null)
            ((MapDataList_Activity) getHostedActivity()).setDataListener(fragment);
    }

    @Override
    public void onContentActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (getHostedActivity() != null)
            ((MapDataList_Activity) getHostedActivity()).onContentActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean handleBackPressed()
    {
        // Returning false when nothing is hosted lets the back press be handled elsewhere.
        if (getHostedActivity() != null)
            return ((MapDataList_Activity) getHostedActivity()).handleBackPressed();
        else
            return false;
    }

    @Override
    public void onContentResume()
    {
        if (getHostedActivity() != null)
            ((MapDataList_Activity) getHostedActivity()).onContentResume();
    }

    @Override
    public void onContentPause()
    {
    }

    @Override
    public boolean isInteractive()
    {
        if (getHostedActivity() != null)
            return ((MapDataList_Activity) getHostedActivity()).isInteractive();
        else
            return false;
    }
}
