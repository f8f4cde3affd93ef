package com.pellalia.petzl.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers: images saved in and read from the app's private files, grey scale, and
 * centring a bitmap on a larger canvas.
 */
public class ImageUtils {

    private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * Camera photos are decoded at the largest power-of-two reduction that keeps their longer side
     * at least this many pixels.
     */
    private static final int MAX_PHOTO_SIZE = 1280;

    /**
     * Writes the bitmap as PNG into the app's private file of that name. A null bitmap writes
     * nothing.
     */
    public static void saveBitmapInContext(Context context, Bitmap bitmap, String name) {
        if (bitmap == null) {
            return;
        }
        // MODE_PRIVATE replaces any existing file of that name.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Cannot save image " + name, e);
        }
    }

    /**
     * Decodes the base64 text (a "data:...;base64," prefix is allowed) into the app's private
     * file of that name.
     */
    public static void saveImageInContextFromBase64(String name, String base64, Context context) {
        if (base64.startsWith("data:")) {
            // With no comma, indexOf gives -1 and the whole text is decoded.
            base64 = base64.substring(base64.indexOf(',') + 1);
        }
        // Text that is not valid base64 throws IllegalArgumentException here, before any file is
        // opened, and it is not caught.
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "Cannot save image " + name, e);
        }
    }

    /**
     * Decodes a photo file, scaled down, and turns it upright according to its EXIF orientation.
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap rotateIfNeed(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sampleSize = 1;
        // Worked example: a 4000 x 3000 photo gives 4000 / 2 = 2000 ≥ 1280, so 2; then 4000 / 4 =
        // 1000 < 1280 stops it, and it decodes at 2000 x 1500. A 2000-pixel photo stays at 1. When
        // the bounds could not be read, outWidth is -1 and the loop never runs.
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_PHOTO_SIZE) {
            sampleSize *= 2;
        }
        // Fresh options, so inJustDecodeBounds is false again and this decode returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return null;
        }

        int degrees = 0;
        try {
            // A missing tag reads as ORIENTATION_NORMAL; mirrored and other values also leave the
            // photo as decoded.
            switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        } catch (IOException e) {
            // When the EXIF data cannot be read, the photo is returned unrotated.
            Log.e(TAG, "Cannot read orientation of " + file, e);
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A 90 or 270 degree turn swaps width and height; filtering smooths the resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Returns {width, height} of a bitmap resource without decoding it.
     */
    public static int[] getImageDimension(Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The decode returns no bitmap; only the out fields are filled.
        BitmapFactory.decodeResource(resources, resId, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Returns {width, height} of an image in the app's private files, or {0, 0} when there is no
     * such image.
     */
    public static int[] getImageDimension(Context context, String fileName) {
        if (fileName == null || !context.getFileStreamPath(fileName).exists()) {
            return new int[]{0, 0};
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(context.getFileStreamPath(fileName).getPath(), options);
        // A file that is not an image leaves the out fields at -1, which become 0 here.
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }

    /**
     * Turns the drawable itself to grey scale and returns it. A null drawable gives null.
     */
    public static Drawable setDrawableGrayScale(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        // mutate first, so drawables sharing the same resource state keep their colours.
        drawable.mutate();
        drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
        return drawable;
    }

    /**
     * Returns a transparent width x height bitmap with the source drawn in its centre.
     */
    public static Bitmap insert(Bitmap source, int width, int height) {
        return insert(source, width, height, 0.5f);
    }

    /**
     * Returns a transparent width x height bitmap with the source centred horizontally, and
     * vertically centred on center x height.
     */
    public static Bitmap insert(Bitmap source, int width, int height, float center) {
        // A new ARGB_8888 bitmap starts fully transparent.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Worked example: a 100 x 40 source in 200 x 200 at center 0.5 is drawn at (50, 80); at
        // 0.25 it is drawn at (50, 30). A source larger than the target gets negative offsets and
        // is cut on both sides.
        canvas.drawBitmap(source, (width - source.getWidth()) / 2f, height * center - source.getHeight() / 2f, null);
        return result;
    }
}
