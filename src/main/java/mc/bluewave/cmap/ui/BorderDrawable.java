/*
 * Draws a shape twice, first filled and then outlined with a border of a given color and width.
 * The constructor derives both paints from the drawable's own paint, and onDraw ignores its paint
 * argument and uses those two instead.
 */
package mc.bluewave.cmap.ui;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * Description : ShapeDrawable with Border
 *
 */
public class BorderDrawable extends ShapeDrawable {

	private Paint fillPaint, strokePaint;
	private int strokeWidth;
	private Matrix outlineMatrix;

	public BorderDrawable(Shape s, int fillColor, int borderColor,
			int strokeWidth) {
		super(s);
		initPaints(fillColor, borderColor, strokeWidth);
	}

	/**
	 * The stroke paint copies the fill paint so it inherits its flags, then switches to STROKE;
	 * because of the null checks, a second call would only update strokeWidth.
	 */
	private void initPaints(int fillColor, int borderColor, int borderWidth) {
		this.strokeWidth = borderWidth;

		if (fillPaint == null) {
			fillPaint = new Paint(getPaint());
			fillPaint.setColor(fillColor);
		}

		if (strokePaint == null) {
			strokePaint = new Paint(fillPaint);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(borderWidth);
			strokePaint.setColor(borderColor);
		}
	}

	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {

		// The fill is drawn before the canvas is transformed, so it covers the full bounds.
		shape.draw(canvas, fillPaint);

		if (outlineMatrix == null) {
			outlineMatrix = new Matrix();
		}
		
		// inset the outline by half the stroke width so the border stays inside the bounds
		outlineMatrix.setRectToRect(
				new RectF(0, 0, canvas.getClipBounds().right,
						canvas.getClipBounds().bottom),
				new RectF(strokeWidth / 2, strokeWidth / 2,
						canvas.getClipBounds().right - strokeWidth / 2,
						canvas.getClipBounds().bottom - strokeWidth / 2),
				Matrix.ScaleToFit.FILL);
		// The matrix stays on the canvas for the stroke draw. With a 4 px stroke on a 100x100 clip
		// the shape maps to 2..98, so the outer half of the stroke stays inside. The integer
		// division makes a 5 px stroke inset by 2.
		canvas.concat(outlineMatrix);

		shape.draw(canvas, strokePaint);
	}
}
