/*
 * Looks up channel logo URLs by name in a read-only Logo.db kept in the app's cache directory. The
 * constructor tries to open the cached file and, if SQLite cannot open it, copies the bundled
 * asset there and opens it again. A second failure is not caught and ends construction with an
 * exception.
 */
package com.zallalio.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class dbLogo {
    //Table names
    public static final String TABLE_CHANNELS= "channels";
    //Columns names
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_URL = "url";
    public static final String DATABASE_NAME = "Logo.db";
    private SQLiteDatabase db;
    public dbLogo(Context context){
        String outFileName = context.getCacheDir() + "/" + DATABASE_NAME ;
        try {
            db = SQLiteDatabase.openDatabase(outFileName, null, SQLiteDatabase.OPEN_READONLY);
        }catch (SQLiteException e){
            copyDB(context);
            db = SQLiteDatabase.openDatabase(outFileName, null, SQLiteDatabase.OPEN_READONLY);
        }
    }

    /**
     * Copies the asset in 1024-byte chunks; any IOException, from opening the asset or from
     * writing, is printed and not passed to the caller.
     */
    public static void copyDB(Context ctx){
        try {
            String outFileName = ctx.getCacheDir() + "/" + DATABASE_NAME ;
            InputStream input = ctx.getAssets().open(DATABASE_NAME);
            try {
                OutputStream output = new FileOutputStream(outFileName);
                try {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = input.read(buffer)) > 0) {
                        output.write(buffer, 0, length);
                    }
                } finally {
                    output.close();
                }
            } catch (IOException e) {
                // A partial copy is removed, so the next start copies the asset again.
                new File(outFileName).delete();
                // Rethrown after the delete; the finally below still closes the asset stream, then
                // the outer catch prints the error.
                throw e;
            } finally {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    public String findImg(String name) {
        // Doubling each quote keeps it inside the SQL literal, and the lowercased name wrapped in
        // % matches anywhere in a stored name: O'Neil becomes LIKE '%o''neil%'.
        String escapedChannel = name.replaceAll("'", "''");
        String selectQuery = "SELECT * FROM "+ TABLE_CHANNELS+" WHERE "+COLUMN_NAME+" LIKE '%"+ escapedChannel.toLowerCase()+"%'";
        Cursor c = db.rawQuery(selectQuery, null);
        //Moving cursor to first position
        c.moveToFirst();
        String s=null;
        if(c.getCount()>0){
            // Column 1 is url; with several matches the first row returned wins, and no match
            // gives null.
            s=c.getString(1);
            c.close();
        }else{
            c.close();
        }

        return s;
    }
}
