package mc.bluewave.cmap.ui.animatedviewpager;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * Description : ViewPager with an animated page transition. Adapters register the object of
 * each page (a view or a fragment) so the page view can be found again by position.
 */
public class CustomViewPager extends ViewPager {

    /** Colour of the outline OutlineContainer draws around a page. */
    public static int outlineColor = Color.parseColor("#FF8000");

    public enum TransitionEffect {
        Standard,
        Tablet
    }

    private final HashMap<Integer, Object> pageObjects = new HashMap<Integer, Object>();

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tablet turns the pages around their vertical inner edge while they slide.
     */
    public void setTransitionEffect(TransitionEffect effect) {
        if (effect == TransitionEffect.Tablet) {
            setPageTransformer(false, new PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    if (position <= -1 || position >= 1) {
                        page.setRotationY(0);
                        return;
                    }
                    page.setPivotX(position < 0 ? page.getWidth() : 0);
                    page.setPivotY(page.getHeight() * 0.5f);
                    page.setRotationY(30f * position);
                }
            });
        } else {
            setPageTransformer(false, null);
        }
    }

    public void setObjectForPosition(Object object, int position) {
        pageObjects.put(position, object);
    }

    /**
     * The view of the page at position: the registered view itself, or the view of the
     * registered fragment. Null when nothing is registered.
     */
    public View getViewForPosition(int position) {
        Object object = pageObjects.get(position);
        if (object instanceof View) {
            return (View) object;
        }
        if (object instanceof Fragment) {
            return ((Fragment) object).getView();
        }
        return null;
    }
}
