package com.ixririx.ipjh.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixririx.ipjh.bean.Checksum;
import com.ixririx.ipjh.bean.CompanyTimeZone;
import com.ixririx.ipjh.bean.Country;

import java.util.ArrayList;

/**
 * Local copies of the server's reference tables (countries, time zones) and the checksum of
 * each, so a table is downloaded again only when its server hash changes.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "i-PjH";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE country (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, code TEXT)");
        db.execSQL("CREATE TABLE timezone (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, timezone TEXT)");
        db.execSQL("CREATE TABLE checksum (id INTEGER PRIMARY KEY, tablename TEXT UNIQUE, hash TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS country");
        db.execSQL("DROP TABLE IF EXISTS timezone");
        db.execSQL("DROP TABLE IF EXISTS checksum");
        onCreate(db);
    }

    public void insertCountry(Country country) {
        ContentValues values = new ContentValues();
        values.put("name", country.getName());
        values.put("code", country.getCode());
        getWritableDatabase().insert("country", null, values);
    }

    /** All countries in the order they were stored. */
    public ArrayList<Country> getCountries() {
        ArrayList<Country> countries = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("country", new String[]{"id", "name", "code"},
                null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                Country country = new Country(cursor.getString(1), cursor.getString(2));
                country.setId(cursor.getInt(0));
                countries.add(country);
            }
        }
        return countries;
    }

    public void clearCountries() {
        getWritableDatabase().delete("country", null, null);
    }

    public void insertTimeZone(CompanyTimeZone timeZone) {
        ContentValues values = new ContentValues();
        values.put("name", timeZone.getName());
        values.put("timezone", timeZone.getTimeZone());
        getWritableDatabase().insert("timezone", null, values);
    }

    public ArrayList<CompanyTimeZone> getTimeZones() {
        ArrayList<CompanyTimeZone> timeZones = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("timezone", new String[]{"name", "timezone"},
                null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                timeZones.add(new CompanyTimeZone(cursor.getString(0), cursor.getString(1)));
            }
        }
        return timeZones;
    }

    public void clearTimeZones() {
        getWritableDatabase().delete("timezone", null, null);
    }

    /** The stored hash of the table, or "" when none is stored yet. */
    public String getChecksumHash(String tableName) {
        try (Cursor cursor = getReadableDatabase().query("checksum", new String[]{"hash"},
                "tablename = ?", new String[]{tableName}, null, null, null)) {
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        }
    }

    public void insertChecksum(Checksum checksum) {
        ContentValues values = new ContentValues();
        values.put("id", checksum.getId());
        values.put("tablename", checksum.getTableName());
        values.put("hash", checksum.getHash());
        getWritableDatabase().insertWithOnConflict("checksum", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Replaces the stored hash of the checksum's table. */
    public void updateChecksum(Checksum checksum) {
        ContentValues values = new ContentValues();
        values.put("hash", checksum.getHash());
        getWritableDatabase().update("checksum", values, "tablename = ?", new String[]{checksum.getTableName()});
    }
}
