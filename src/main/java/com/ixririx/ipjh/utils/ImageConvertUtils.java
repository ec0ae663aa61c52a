package com.ixririx.ipjh.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * Photos go to the server as JPEG: an image of any format the device decodes (e.g. HEIC, PNG) is
 * written to a temporary JPEG file in the cache folder first, and that file is deleted after the
 * upload; other files (PDF, video) are sent as they are.
 */
public class ImageConvertUtils {

    /** Whether a file of this format (an extension or a path) is an image to convert before upload. */
    public static boolean needsConversion(String format) {
        if (format == null) return false;
        String ext = format.substring(format.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return Arrays.asList("jpg", "jpeg", "png", "webp", "bmp", "gif", "heic", "heif").contains(ext);
    }

    /** The image at the path as a new JPEG file in the cache folder. */
    public static File convertToJpeg(Context context, String path) throws FileNotFoundException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) throw new FileNotFoundException("Not a readable image: " + path);
        bitmap = ExifUtils.rotateIfRequired(path, bitmap);
        File out = new File(context.getCacheDir(), "converted_" + System.currentTimeMillis() + ".jpg");
        OutputStream stream = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                CommonUtilities.logException("ImageConvertUtils", e);
            }
        }
        return out;
    }

    public static void deleteConvertedFile(File file) {
        if (file != null && file.exists()) file.delete();
    }
}
