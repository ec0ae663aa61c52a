/*
 * Queries a content Uri for the MediaStore DATA column and returns the first row's value, or null
 * when there is no cursor or no row. The cursor is closed in finally, even when the query throws.
 */
package fenvevex.isenselib;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public final class ContentPathResolver {

    public static String queryDataPath(final Context context, final Uri uri, final String where, final String[] args) {
        Cursor cursor = null;
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, where, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Throws if the provider's result lacks the column.
                final int indexColumn = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(indexColumn);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
}
