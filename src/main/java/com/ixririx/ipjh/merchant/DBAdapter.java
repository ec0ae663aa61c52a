/*
 * Makes sure the bundled storage.sqlite asset is present in the app's databases directory, then
 * opens it read-only. Callers run createDatabase first, which copies the asset only when no file
 * exists yet. They then run openDatabase, which keeps the handle in database for close() to
 * release. onCreate and onUpgrade are empty, so the helper itself never creates or migrates
 * tables.
 */
package com.ixririx.ipjh.merchant;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Database helper that copies the bundled SQLite database from assets and opens it
public class DBAdapter extends SQLiteOpenHelper {

    /**
     * Static, and recomputed from the context in each method that uses it.
     */
    private static String dbPath;
    private static String dbName = "storage.sqlite";
    private SQLiteDatabase database;
    private final Context context;


    public DBAdapter(Context context){
        super(context, dbName, null, 1);
        this.context = context;
    }


    /**
     * True when the database file already exists in the app's databases directory.
     */
    private boolean checkDatabase(){

        dbPath = context.getDatabasePath(dbName).getParent() + "/";

        Log.d("DB_PATH ", "" + dbPath);

        String destPath = dbPath + dbName;

        File databasePath = new File(destPath);

        Log.d("db", ""+databasePath);

        if(databasePath.exists()){
            return true;
        }else{
            return false;
        }
    }


    // an API for copying database from assets to local device
    private void copyDatabase() throws IOException {
        dbPath = context.getDatabasePath(dbName).getParent() + "/";

        InputStream databaseInput = context.getAssets().open(dbName);

        String destPath = dbPath + dbName;

        OutputStream databaseOutput = new FileOutputStream(destPath);

        byte[] buffer = new byte[1024];
        int length;

        // read returns -1 at end of stream, so copying stops there. Each write passes length, so a
        // short final chunk carries no stale buffer bytes.
        while((length = databaseInput.read(buffer)) > 0){
            databaseOutput.write(buffer, 0, length);
        }

        //releasing space
        databaseOutput.flush();
        databaseOutput.close();
        databaseInput.close();
    }

    public void createDatabase () throws IOException {

        boolean result = checkDatabase();
        Log.d("DB STATUS: ", " "+ result);

        if(!result){

            // Opening and closing through the helper makes it create the databases directory and
            // an empty file, so the FileOutputStream has a place to write. The copy then
            // overwrites that file.
            this.getReadableDatabase().close();

            try{
                copyDatabase();
            } catch(IOException e){
                Log.d("Error", "Copy Database");
                // The IOException is rethrown as an unchecked Error, which catch (Exception)
                // blocks in callers will not intercept.
                throw new Error("Error copying database" + e);
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public synchronized void close() {
        if(database != null)
            database.close();
        super.close();
    }

    public void openDatabase (){
        dbPath = context.getDatabasePath(dbName).getParent() + "/";
        String destPath = dbPath + dbName;

        // NO_LOCALIZED_COLLATORS lets the asset open without an android_metadata locale table.
        // This throws SQLiteException if createDatabase has not put the file in place.
        database = SQLiteDatabase.openDatabase(destPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        Log.wtf("Morgan", destPath);

    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

}
