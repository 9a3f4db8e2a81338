/*
 * Bitmap helpers for the upload flow. Sizes are read by decoding bounds only; isTooLarge uses them
 * to decide whether to offer resizing, and populateSizeOptions uses them to fill ImageResizeDialog
 * with the presets an image exceeds. resizeFile decodes a subsampled copy, fits it into a target
 * box and overwrites the source file as JPEG. The remaining methods resolve content URIs to file
 * paths, save bitmaps and delete the cached image files listed on CmapApplication.
 */
package mc.bluewave.cmap.tools.image;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.dialogs.ImageResizeDialog;

public class ImageUtils {
    /**
     * Either side above 240 pixels makes isTooLarge return true.
     */
    private static int smallLimit = 240;
    private static int largeLimit = 800;

    public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
        int width = bitmapToScale.getWidth();
        int height = bitmapToScale.getHeight();
        Matrix matrix = new Matrix();

        // Resize the bitmap to newWidth newHeight
        matrix.postScale((float) newWidth / width, (float) newHeight / height);

        // Each axis is scaled on its own, so the aspect ratio follows the target: 400x200 to
        // 100x100 uses factors 0.25 and 0.5.
        return Bitmap.createBitmap(bitmapToScale, 0, 0, width, height, matrix, true);
    }

    public static Bitmap resizeFile(String imagepath, int targetWidth, int targetHeight) {
        Bitmap bitmapResized;

        try {
            // Part 1: Decode image
            InputStream in = new FileInputStream(imagepath);
            Bitmap unscaledBitmap;

            // Part 2: Scale image
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The first pass fills only outWidth and outHeight; the stream is reopened for the
            // second pass because the first one has been read.
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;

            in = new FileInputStream(imagepath);
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            // Integer division: 4000x3000 into 1280x720 gives max(3, 4) = 4, so the decoder
            // returns 1000x750; a target larger than the image gives 0, which the decoder treats
            // as 1.
            options2.inSampleSize = Math.max(originalWidth / targetWidth, originalHeight
                    / targetHeight);
            unscaledBitmap = BitmapFactory.decodeStream(in, null, options2);
            in.close();
            if (unscaledBitmap == null)
                throw new IOException("Unable to decode image");
            Matrix m = new Matrix();
            // CENTER keeps the aspect ratio and fits inside the target: 1000x750 into 1280x720
            // uses min(1.28, 0.96) = 0.96, giving 960x720. A smaller image is scaled up the same
            // way.
            m.setRectToRect(new RectF(0f, 0f, unscaledBitmap.getWidth(), unscaledBitmap.getHeight()), new RectF(0, 0, targetWidth, targetHeight), Matrix.ScaleToFit.CENTER);
            float[] values = new float[9];
            m.getValues(values);

            int newWidth = (int) (unscaledBitmap.getWidth() * values[Matrix.MSCALE_X]);
            int newHeight = (int) (unscaledBitmap.getHeight() * values[Matrix.MSCALE_Y]);
            bitmapResized = Bitmap.createScaledBitmap(unscaledBitmap, newWidth, newHeight, true);
            // Part 3: Write Out the Image Data here
            try {
                // Overwrites the source file as JPEG at quality 80; a failure here is ignored and
                // the bitmap is still returned.
                FileOutputStream out = new FileOutputStream(imagepath);
                bitmapResized.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.close();
            }
            catch (Exception e) {

            }
            return bitmapResized;
        }
        catch (IOException e) {
            // Any I/O failure, including an image that cannot be decoded, falls back to AppUtils
            // decoding the file unchanged.
            return AppUtils.decodeFileBitmap(imagepath);
        }
    }

    public static BitmapFactory.Options readImageBounds(String imagePath) throws IOException {
        File file = new File(imagePath);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = new FileInputStream(file);
        BitmapFactory.decodeStream(in, null, options);

        in.close();
        return options;
    }

    public static String getPathFromUri(Context contextParent, Uri contentUri) {
        String path = "";

        String[] proj = null;

        proj = new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATA };

        // managedQuery needs an Activity, so any other context throws a ClassCastException;
        // FileChooser catches that and uses the URI instead.
        Cursor cursor = ((Activity) contextParent).managedQuery(contentUri, proj, null, null, null);

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();

        // If the first row's DATA value is empty, the column is looked up again through the Images
        // constant; the value returned may still be null or empty.
        if (TextUtils.isEmpty(cursor.getString(column_index))) {
            column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
        }

        path = cursor.getString(column_index);

        return path;
    }

    public static void releaseCachedImage() {
        AppUtils.deleteFiles(CmapApplication.cachedImagePaths);
        // The list is cleared after deletion so the same paths are not deleted twice.
        CmapApplication.cachedImagePaths = null;
    }

    public static void saveBitmapAsJpeg(String fileName, Bitmap bitmap) {
        try {
            File file = new File(fileName);
            FileOutputStream out = new FileOutputStream(file);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Compresses at quality 100 into a memory buffer, then writes the bytes in one call;
            // an I/O error is logged and leaves whatever was already written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, buffer);

            byte[] byteArray = buffer.toByteArray();
            out.write(byteArray);
            out.close();
            AppUtils.logDebug("Upload File Resized", " " + file.getPath());
        }
        catch (IOException ex) {
            Log.e("[Upload File]", "Error", ex);
        }
    }

    public static void populateSizeOptions(ImageResizeDialog dialog, int orientation) {
        try {
            BitmapFactory.Options options = readImageBounds(dialog.imagePath);
            int width = options.outWidth;
            int height = options.outHeight;
            dialog.width = width;
            dialog.height = height;
            dialog.sizeLevels = new ArrayList<>();
            // Each preset the image exceeds in either direction is offered: a 1500x1000 image in
            // portrait exceeds 1280x1920 by width, so levels 1, 2 and 3 are added, while 1000x700
            // adds only 2 and 3.
            if (width > ImageSizes.getWidthForPreset(1, orientation) || height > ImageSizes.getHeightForPreset(1, orientation))
                dialog.sizeLevels.add(1);
            if (width > ImageSizes.getWidthForPreset(2, orientation) || height > ImageSizes.getHeightForPreset(2, orientation))
                dialog.sizeLevels.add(2);
            if (width > ImageSizes.getWidthForPreset(3, orientation) || height > ImageSizes.getHeightForPreset(3, orientation))
                dialog.sizeLevels.add(3);
        }
        catch (Exception ex) {
            // On failure the dialog keeps whatever fields were set before the error.
            Log.e("[Upload File]", "Error", ex);
        }
    }

    public static boolean isTooLarge(String imagePath) throws IOException {
        BitmapFactory.Options options = readImageBounds(imagePath);
        if (options != null)
            return (options.outWidth > smallLimit || options.outHeight > smallLimit);
        return false;
    }
}
