/*
 * Embeds GoogleMapActivity through EmbeddedActivityFragment and answers the ActivityCallbacks
 * contract mostly with empty hooks. Touches, activity results, resume and pause are ignored, and
 * the content always reports itself as not interactive.
 */
package mc.bluewave.cmap.fragments.details;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import mc.bluewave.cmap.activities.location.GoogleMapActivity;
import mc.bluewave.cmap.hosting.EmbeddedActivityFragment;
import mc.bluewave.cmap.e.ActivityCallbacks;

public class GoogleMapFragment extends EmbeddedActivityFragment implements ActivityCallbacks
{
    @Override
    protected Class<? extends Activity> getActivityClass()
    {
        return GoogleMapActivity.class;
    }

    @Override
    public void dispatchTouch(MotionEvent ev)
    {
    }

    @Override
    protected void onActivityReady(EmbeddedActivityFragment fragment)
    {
    }

    @Override
    public void onContentActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    /**
     * Back presses never go further. The hosted activity's options menu is opened, and returning
     * true marks the event as consumed.
     */
    @Override
    public boolean handleBackPressed()
    {
        getHostedActivity().openOptionsMenu();
        return true;
    }

    @Override
    public void onContentResume()
    {
    }

    @Override
    public void onContentPause()
    {
    }

    @Override
    public boolean isInteractive()
    {
        return false;
    }
}
