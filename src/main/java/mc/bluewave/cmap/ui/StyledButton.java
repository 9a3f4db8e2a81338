/*
 * Styles a Button once, at construction, from CmapApplication.appConfig. It sets text colors for
 * the normal and clicked states, the typeface and size, rounded gradient backgrounds, and an
 * optional left icon looked up by the view id. If any of these steps throws, the catch block
 * applies fallback typeface, color, size and a flat background from CmapApplication fields
 * instead. Later config changes do not reach a button that already exists.
 */
package mc.bluewave.cmap.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 * Description : Button styled from the application configuration (fonts,
 * colors, background).
 * 
 */
public class StyledButton extends Button {

	public StyledButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Eight values give an x and a y radius for each of four corners, all 8 dp converted to
		// pixels.
		int radius = AppUtils.dpToPx(context, 8);
		float[] radii = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };

		try {
			ColorStateList colors = TitleBarStyler.createColorStateList(CmapApplication.appConfig.getButtonFontColor(),
					CmapApplication.appConfig.getButtonFontColorClicked());
			
			setTextColor(colors);
			
			int textSize;

            // This check runs only once, in the constructor. Later press feedback comes from the
            // color state list and the state drawable, not from the typeface or size.
            if (isPressed()) {
                setTypeface(CmapApplication.appConfig.getButtonFontNameClicked(),
                        CmapApplication.appConfig.getButtonFontStyleClicked());
                textSize = CmapApplication.appConfig.getButtonFontSizeClicked();
            } else {
                setTypeface(CmapApplication.appConfig.getButtonFontName(),
                        CmapApplication.appConfig.getButtonFontStyle());
                textSize = CmapApplication.appConfig.getButtonFontSize();
            }
            
            // The configured size is passed through scaleFontSize before use, in both this path
            // and the fallback.
            setTextSize(TitleBarStyler.scaleFontSize(textSize, context));

            // background drawable

            GradientDrawable clickedBg = TitleBarStyler.applyCornerRadii(
                    TitleBarStyler.createVerticalGradient(CmapApplication.appConfig.getButtonBackgroundColorClicked(),
                            CmapApplication.appConfig.getButtonBackgroundColor2Clicked()), radii);

            GradientDrawable normalBg = TitleBarStyler.applyCornerRadii(
                    TitleBarStyler.createVerticalGradient(CmapApplication.appConfig.getButtonBackgroundColor(),
                            CmapApplication.appConfig.getButtonBackgroundColor2()), radii);

            BackgroundHelper.setBackgroundCompat(this, TitleBarStyler.createEnabledStateDrawable(clickedBg, normalBg));

            // getId is the id taken from the layout attributes, so the icon depends on the id set
            // in XML; a null bitmap leaves the button without an icon.
            Bitmap icon = AppUtils.getResourceIconBitmap(context, getId());
            if (icon != null) {
                Drawable buttonImage = new BitmapDrawable(context.getResources(), icon);
                setCompoundDrawablesWithIntrinsicBounds(buttonImage, null, null, null);
            }
        } catch (Exception ex) {

            // fallback on local styles

            setTypeface(CmapApplication.defaultTypeface, CmapApplication.fallbackButtonFontStyle);
            setTextColor(CmapApplication.fallbackButtonTextColor);
            setTextSize(TitleBarStyler.scaleFontSize(CmapApplication.fallbackButtonTextSize, context));
            // Both gradient stops use the same fallback color, which gives a flat fill with the
            // same corner radii.
            BackgroundHelper.setBackgroundCompat(this, TitleBarStyler.applyCornerRadii(
                    TitleBarStyler.createVerticalGradient(CmapApplication.fallbackButtonBackgroundColor, CmapApplication.fallbackButtonBackgroundColor), radii));
        }
    }

}
