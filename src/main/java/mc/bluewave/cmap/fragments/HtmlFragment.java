/*
 * Embeds HTML_Activity inside a fragment through EmbeddedActivityFragment and forwards content,
 * message, touch, back, activity-result and permission callbacks to it. Each forward first checks
 * that the hosted activity exists. Without it, the void callbacks do nothing and the boolean
 * queries return false. Permission results are the exception: they fall through to the fragment's
 * own handler. onActivityReady gives the hosting fragment to the activity as its page source.
 */
package mc.bluewave.cmap.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import mc.bluewave.cmap.activities.HTML_Activity;
import mc.bluewave.cmap.e.ActivityCallbacks;
import mc.bluewave.cmap.e.MessageCallbacks;
import mc.bluewave.cmap.hosting.EmbeddedActivityFragment;

public class HtmlFragment extends EmbeddedActivityFragment implements 
		ActivityCallbacks, MessageCallbacks {

	@Override
	protected Class<? extends Activity> getActivityClass() {
		return HTML_Activity.class;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
        if (getHostedActivity() != null) {
            // The hosted activity receives permission results directly, so the fragment's own
            // handling runs only when no activity is hosted.
            getHostedActivity().onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
	}

	@Override
	protected void onActivityReady(EmbeddedActivityFragment hostedActivityFragment) {
		if (getHostedActivity() != null) {
			((HTML_Activity) getHostedActivity()).setPageSource(hostedActivityFragment);
		}
	}

	@Override
	public void onContentPause() {
		if (getHostedActivity() != null) {
			((HTML_Activity) getHostedActivity()).onContentPause();
		}
	}
	
	@Override
	public void onMessage(String message) {
		if (getHostedActivity() != null) {
			((HTML_Activity) getHostedActivity()).onMessage(message);
		}
	}
	
	@Override
	public void onRefresh() {
		if (getHostedActivity() != null) {
			((HTML_Activity) getHostedActivity()).onRefresh();
		}		
	}
	
	@Override
	public void onContentResume() {
		if (getHostedActivity() != null) {
			((HTML_Activity) getHostedActivity()).onContentResume();
		}
	}

	@Override
	public boolean isInteractive() {
		if (getHostedActivity() != null) {
			return ((HTML_Activity) getHostedActivity()).isInteractive();
		}
		return false;
	}

	@Override
	public boolean handleBackPressed() {
		if (getHostedActivity() != null) {
			return ((HTML_Activity) getHostedActivity()).handleBackPressed();
		}
		return false;
	}
	
	@Override
	public void dispatchTouch(MotionEvent event) {
		if (getHostedActivity() != null) {
			((HTML_Activity) getHostedActivity()).dispatchTouch(event);
		}
	}
	
	@Override
	public void onContentActivityResult(int requestCode, int resultCode, Intent data) {
		if (getHostedActivity() != null) {
			((HTML_Activity) getHostedActivity()).onContentActivityResult(requestCode, resultCode, data);
		}
	}
	
}
