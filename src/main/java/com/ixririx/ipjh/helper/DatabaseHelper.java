package com.ixririx.ipjh.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A guest's wish list of developments, kept on the device (guests have no account).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "ipjh_wishlist.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE favourite (project_id TEXT, detail TEXT, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS favourite");
        onCreate(db);
    }

    /** Adds the development (id, its location or image, its name) to the wish list. */
    public void addFavourite(String projectId, String detail, String name) {
        ContentValues values = new ContentValues();
        values.put("project_id", projectId);
        values.put("detail", detail);
        values.put("name", name);
        getWritableDatabase().insert("favourite", null, values);
    }

    public void removeFavourite(String projectId, String name) {
        getWritableDatabase().delete("favourite", "project_id = ? AND name = ?", new String[]{projectId, name});
    }

    public boolean containsFavourite(String projectId, String detail, String name) {
        try (Cursor cursor = getReadableDatabase().query("favourite", new String[]{"project_id"},
                "project_id = ? AND detail = ? AND name = ?", new String[]{projectId, detail, name},
                null, null, null)) {
            return cursor.moveToFirst();
        }
    }

    public int getFavouriteCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "favourite");
    }
}
