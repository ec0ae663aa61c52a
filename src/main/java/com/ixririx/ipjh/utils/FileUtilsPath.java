package com.ixririx.ipjh.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File paths for content picked from the gallery or a file manager.
 */
public class FileUtilsPath {

    /** The file path of a file: URI, or of picked content a copy in the app's download folder. */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        return copyUriToFile(context, uri, android.os.Environment.DIRECTORY_DOWNLOADS);
    }

    /** Copies the content into the app's folder of that type; its path, or null on failure. */
    public static String copyUriToFile(Context context, Uri uri, String directoryType) {
        String name = "picked_" + System.currentTimeMillis();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                String display = new File(cursor.getString(0)).getName();
                if (!display.isEmpty() && !".".equals(display) && !"..".equals(display)) name = display;
            }
        } catch (Exception ignored) {
            // no display name: the generated one stays
        }
        File dir = context.getExternalFilesDir(directoryType);
        if (dir == null) dir = context.getFilesDir();
        File out = new File(dir, name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) os.write(buffer, 0, n);
            return out.getAbsolutePath();
        } catch (Exception e) {
            CommonUtilities.logException("FileUtilsPath", e);
            return null;
        }
    }
}
