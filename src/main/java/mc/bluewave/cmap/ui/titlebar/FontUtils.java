package mc.bluewave.cmap.ui.titlebar;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Description : Loads the application fonts from the assets folder
 * ("fonts/....ttf"). Each font file is read once and then kept.
 */
public class FontUtils {

    private static final HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

    /**
     * Returns the typeface of the asset file at assetPath, or Typeface.DEFAULT when the file
     * cannot be read.
     */
    public static synchronized Typeface loadTypeface(Context context, String assetPath) {
        Typeface typeface = fonts.get(assetPath);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                fonts.put(assetPath, typeface);
            } catch (Exception e) {
                return Typeface.DEFAULT;
            }
        }
        return typeface;
    }
}
