/*
 * Maps resize preset levels to target dimensions: level 1 is 1920 by 1280, level 2 and any unknown
 * level 1280 by 720, and level 3 800 by 480. The longer side is the width in landscape and the
 * height otherwise.
 */
package mc.bluewave.cmap.tools.image;

import android.content.res.Configuration;

public class ImageSizes {

    public static int getWidthForPreset(int sizeLevel, int orientation) {
        // Width and height methods must stay in step, since describePreset and populateSizeOptions
        // pair their results.
        switch (sizeLevel) {
            case 1:
                if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                    return 1920;
                else
                    return 1280;
            case 2:
                if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                    return 1280;
                else
                    return 720;
            case 3:
                if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                    return 800;
                else
                    return 480;
            default:
                if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                    return 1280;
                else
                    return 720;
        }
    }

    public static int getHeightForPreset(int sizeLevel, int orientation) {
        switch (sizeLevel) {
            case 1:
                if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                    return 1280;
                else
                    return 1920;
            case 2:
                if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                    return 720;
                else
                    return 1280;
            case 3:
                if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                    return 480;
                else
                    return 800;
            default:
                if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                    return 720;
                else
                    return 1280;
        }
    }

    public static String describePreset(int sizeLevel, int orientation) {
        int width = getWidthForPreset(sizeLevel, orientation);
        int height = getHeightForPreset(sizeLevel, orientation);
        // Example: level 3 in portrait gives 480 x 800; level 7 in landscape falls to the default
        // and gives 1280 x 720.
        return width + " x " + height;
    }
}
