package mc.bluewave.cmap.e;

import android.content.Intent;
import android.view.MotionEvent;

/**
 * Hooks for activity resume, pause, touch, results and back presses.
 */
public interface ActivityCallbacks {

    void onResume2();

    void onPause2();

    void dispatchTouch(MotionEvent dispatchTouchEvent);

    void onActivityResult2(int requestCode, int resultCode, Intent data);

    boolean handleBackPressed();

    public boolean isInteractive();
}
