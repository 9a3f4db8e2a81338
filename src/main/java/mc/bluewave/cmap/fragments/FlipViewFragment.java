/*
 * Embeds FlipView_Activity inside a fragment through EmbeddedActivityFragment and forwards the
 * fragment-level callbacks to it. Each forward first checks that the hosted activity exists. When
 * it does not, the void callbacks do nothing and isInteractive and handleBackPressed return false.
 * onActivityReady hands the hosting fragment to the activity as its fragment holder.
 * onContentPause is the only callback that is not forwarded.
 */
package mc.bluewave.cmap.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;

import mc.bluewave.cmap.activities.FlipView_Activity;
import mc.bluewave.cmap.e.FragmentActivityCallbacks;
import mc.bluewave.cmap.hosting.EmbeddedActivityFragment;

public class FlipViewFragment extends EmbeddedActivityFragment implements FragmentActivityCallbacks {

	@Override
	protected Class<? extends Activity> getActivityClass() {
		return FlipView_Activity.class;
	}

	@Override
	public void onFragmentSwitched(Fragment currentFragment, Fragment mainFragment) {
		if (getHostedActivity() != null) {
			((FlipView_Activity) getHostedActivity()).onFragmentSwitched(currentFragment, mainFragment);
		}
	}

	@Override
	protected void onActivityReady(EmbeddedActivityFragment hostedActivityFragment) {
		if (getHostedActivity() != null) {
			((FlipView_Activity) getHostedActivity()).setFragmentHolder(hostedActivityFragment);
		}
	}

	@Override
	public void onContentPause() {
	}

	@Override
	public void onContentResume() {
		if (getHostedActivity() != null) {
			((FlipView_Activity) getHostedActivity()).onContentResume();
		}
	}

	@Override
	public boolean isInteractive() {
		if (getHostedActivity() != null) {
			return ((FlipView_Activity) getHostedActivity()).isInteractive();
		}
		return false;
	}

	@Override
	public boolean handleBackPressed() {
		if (getHostedActivity() != null) {
			return ((FlipView_Activity) getHostedActivity()).handleBackPressed();
		}
		return false;
	}
	
	@Override
	public void dispatchTouch(MotionEvent event) {
		if (getHostedActivity() != null) {
			((FlipView_Activity) getHostedActivity()).dispatchTouch(event);
		}
	}
	
	@Override
	public void onContentActivityResult(int requestCode, int resultCode, Intent data) {
		if (getHostedActivity() != null) {
			((FlipView_Activity) getHostedActivity()).onContentActivityResult(requestCode, resultCode, data);
		}
	}
	
}
