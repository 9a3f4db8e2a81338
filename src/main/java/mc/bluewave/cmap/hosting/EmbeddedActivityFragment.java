/*
 * Starts one activity, of the class a subclass names, inside the inherited LocalActivityManager
 * under the id "hosted", with the fragment's arguments as intent extras. The activity's decor view
 * becomes the fragment's view. onActivityReady then lets the subclass work with the activity
 * through getHostedActivity.
 */
package mc.bluewave.cmap.hosting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

public abstract class EmbeddedActivityFragment
extends ActivityHostFragment
{
    protected abstract Class<? extends android.app.Activity> getActivityClass();
    protected abstract void onActivityReady(EmbeddedActivityFragment hostFragment);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;

        // When restoring with a view already in place, that view is returned and onActivityReady
        // is not called a second time.
        if ((savedInstanceState == null) || (getView() == null))
        {
            Intent intent = new Intent(getActivity(), getActivityClass());
            intent.putExtras(getArguments());

            Window window = getLocalActivityManager().startActivity("hosted", intent);
            // If no window comes back, view stays null, onActivityReady still runs and the
            // fragment gets no view.
            view = (window != null) ? window.getDecorView() : null;

            if (view != null)
            {
                ViewParent parent = view.getParent();

                // A view that still has a parent cannot be added to another container, so the
                // decor view is detached from its window first.
                if (parent != null)
                    ((ViewGroup)parent).removeView(view);

                view.setVisibility(View.VISIBLE);
                view.setFocusableInTouchMode(true);

                // The decor view takes focus only when none of its children wants it.
                if ((view instanceof ViewGroup))
                {
                    // FOCUS_AFTER_DESCENDANTS
                    ((ViewGroup)view).setDescendantFocusability(262144);
                }
            }
        }
        else
        {
            return getView();
        }

        onActivityReady(this);

        return view;
    }

    public Activity getHostedActivity()
    {
        return getLocalActivityManager().getActivity("hosted");
    }
}
