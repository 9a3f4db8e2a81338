/*
 * Embeds SQLv_Activity through EmbeddedActivityFragment and forwards the ActivityCallbacks calls
 * to it. Each forwarding method first checks getHostedActivity() for null, so a call made while no
 * activity is hosted does nothing or returns false.
 */
package mc.bluewave.cmap.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import mc.bluewave.cmap.activities.SQLv_Activity;
import mc.bluewave.cmap.e.ActivityCallbacks;
import mc.bluewave.cmap.hosting.EmbeddedActivityFragment;

public class SqlViewFragment extends EmbeddedActivityFragment implements ActivityCallbacks{
	@Override
	protected Class<? extends Activity> getActivityClass() {
		// The casts to SQLv_Activity in the methods below hold only because this is the class
		// being hosted.
		return SQLv_Activity.class;
	}

	@Override
	public void dispatchTouch(MotionEvent ev) {
		if (getHostedActivity() != null) {
			((SQLv_Activity) getHostedActivity()).dispatchTouch(ev);
		}
	}

	@Override
	protected void onActivityReady(EmbeddedActivityFragment fragment) {
		if (getHostedActivity() != null) {
			((SQLv_Activity) getHostedActivity()).setCriteriaResult(fragment);
		}
	}

	@Override
	public void onContentActivityResult(int requestCode, int resultCode, Intent data) {
		if (getHostedActivity() != null) {
			((SQLv_Activity) getHostedActivity()).onContentActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean handleBackPressed() {
		if (getHostedActivity() != null) {
			return ((SQLv_Activity) getHostedActivity()).handleBackPressed();
		}
		return false;
	}

	@Override
	public void onContentPause() { }

	@Override
	public void onContentResume() {
		if (getHostedActivity() != null) {
			((SQLv_Activity) getHostedActivity()).onContentResume();
		}
	}

	@Override
	public boolean isInteractive() {
		if (getHostedActivity() != null) {
			return ((SQLv_Activity) getHostedActivity()).isInteractive();
		}
		return false;
	}
}
