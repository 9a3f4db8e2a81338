package mc.bluewave.cmap.ui;

import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Description : Sets a view background on every API level.
 */
public class BackgroundHelper {

    /**
     * Replaces the background of the view by the drawable; null clears it.
     */
    public static void setBackgroundCompat(View view, Drawable background) {
        if (view != null) {
            ViewCompat.setBackground(view, background);
        }
    }
}
