/*
 * Declares the hooks an activity forwards to its content: resume, pause, touch dispatch, activity
 * results, back presses and an interactivity check.
 */
package mc.bluewave.cmap.e;

import android.content.Intent;
import android.view.MotionEvent;

public interface ActivityCallbacks {

    void onContentResume();

    void onContentPause();

    void dispatchTouch(MotionEvent dispatchTouchEvent);

    void onContentActivityResult(int requestCode, int resultCode, Intent data);

    boolean handleBackPressed();

    public boolean isInteractive();
}
