/*
 * Draws a fading rectangular outline over the children of a frame layout. start records a start
 * time and posts a runner that, every 16 ms, sets alpha from an eased curve of the time left in a
 * 500 ms fade and invalidates. dispatchDraw then paints the outline in CustomViewPager's static
 * outlineColor at that alpha. At 500 ms alpha reaches zero and stop clears the running flag.
 */
package mc.bluewave.cmap.ui.animatedviewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import mc.bluewave.cmap.tools.AppUtils;

public class OutlineContainer extends FrameLayout implements Animatable {

    private boolean running = false;
    private Paint paint;
    private long startTime;
    private float alpha = 1f;

    /**
     * Cubic ease-out, (t - 1)^3 + 1; fed the remaining fraction of the fade, it keeps the outline
     * bright at first and drops it fastest near the end.
     */
    private final Interpolator interpolator = new Interpolator() {
        public float getInterpolation(float t) {
            --t;
            return t * t * t + 1.0f;
        }
    };

    private final Runnable animationRunner = new Runnable() {
        @Override
        public void run() {
            final long currentTime = AnimationUtils.currentAnimationTimeMillis();
            final long elapsedMSec = currentTime - startTime;
            final float duration = 500f;

            if (elapsedMSec >= duration) {
                alpha = 0f;
                invalidate();
                stop();
            } else {

                // Dividing the long by the float duration gives a fraction: at 250 ms the input is
                // 0.5 and alpha becomes 0.875.
                alpha = interpolator.getInterpolation(1 - elapsedMSec / duration);
                invalidate();
                postDelayed(this, 16);
            }
        }
    };

    public OutlineContainer(Context context) {
        super(context);
        init();
    }

    public OutlineContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OutlineContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(AppUtils.dipToPx(getResources(), 2));
        paint.setColor(Color.parseColor("#FF8000"));
        paint.setStyle(Paint.Style.STROKE);

        // Children are inset 10 dp while the outline is drawn 5 dp in, so the outline frames them.
        int pad = AppUtils.dipToPx(getResources(), 10);
        setPadding(pad, pad, pad, pad);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        int pad = AppUtils.dipToPx(getResources(), 5);
        if (paint.getColor() != CustomViewPager.outlineColor) {
            paint.setColor(CustomViewPager.outlineColor);
        }
        // Must follow setColor, which also replaces the paint's alpha; an alpha of 0.875 gives
        // (int) 223.125 = 223.
        paint.setAlpha((int) (alpha * 255f));
        canvas.drawRect(new Rect(pad, pad, getMeasuredWidth() - pad,
                getMeasuredHeight() - pad), paint);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Only stores the value; it shows on the next draw, which this method does not request.
     */
    public void setOutlineAlpha(float f) {
        alpha = f;
    }

    @Override
    public void start() {
        // A repeat start while running is ignored, so the fade is not restarted.
        if (running) {
            return;
        }
        running = true;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        post(animationRunner);
    }

    @Override
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
    }

}
