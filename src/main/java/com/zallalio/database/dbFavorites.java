/*
 * Stores favorite channels and one autoload entry in two tables of the shared helper's database.
 * Favorites are keyed by stream URL, so saving a URL again replaces its row. The autoload table is
 * keyed by a constant, so it never holds more than one entry. Each call gets a database from the
 * helper, and reads rebuild values by column position, which follows the CREATE statements below.
 */
package com.zallalio.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.zallalio.iptv_player.model.Channel;

import java.util.ArrayList;

public class dbFavorites {
    private SQLiteOpenHelper dbHelper;
    public dbFavorites(SQLiteOpenHelper databaseHelper) {
        dbHelper=databaseHelper;
    }

    /**
     * A URL that is already a favorite has its name and image overwritten instead of gaining a
     * second row.
     */
    public void insert(Channel c) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_NAME, c.getName());
        contentValues.put(COLUMN_URL, c.getUrl());
        contentValues.put(COLUMN_IMG, c.getImg());
        db.insertWithOnConflict(TABLE_FAVORITES, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        db.close(); // Closing database connection
    }
   /**
    * Returns the number of rows removed, 0 or 1 since url is the primary key.
    */
   public int delete(String url) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete(TABLE_FAVORITES, COLUMN_URL + " = ? ", new String[]{url});
    }

    /**
     * True when a favorite row has exactly this URL; the count is read before the cursor is
     * closed.
     */
    public boolean isFavorite(String url){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selectQuery = "SELECT * FROM "+ TABLE_FAVORITES+" WHERE "+COLUMN_URL+"=?";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(url)});
        c.moveToFirst();
        db.close();
        boolean ok;
        if(c.getCount()>0){
            c.close();
            ok=true;
        }else{
            c.close();
            ok=false;
        }
        return ok;
    }
    public final ArrayList<Channel> getList() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM "+ TABLE_FAVORITES, null);
        ArrayList<Channel> list = new ArrayList<>();
        if (c.moveToFirst()) {
            do {

                // Columns 0, 1 and 2 are name, url and img in table order; every Channel gets a
                // fixed 0 and true plus a random material color, so colors change from call to
                // call. An empty table gives an empty list, not null.
                Channel data = new Channel(c.getString(0), 0,
                        c.getString(1), c.getString(2), true, ColorGenerator.MATERIAL.getRandomColor());
                list.add(data);
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }
    /**
     * The load column is always the constant Load, its primary key, so each call replaces the
     * previous autoload entry instead of adding one.
     */
    public void setAutoload(String name,String Uri, boolean isUrl) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_LOAD, "Load");
        contentValues.put(COLUMN_NAME, name);
        contentValues.put(COLUMN_URL, Uri);
        contentValues.put(COLUMN_ISURL, isUrl);

        db.insertWithOnConflict(TABLE_AUTOLOAD, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        db.close(); // Closing database connection
    }

    /**
     * Removes every autoload row and returns how many went, 0 or 1.
     */
    public int clearAutoload() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete(TABLE_AUTOLOAD, null, null);
    }

    public String[] getAutoload() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Select All Query
        String selectQuery = "SELECT * FROM "+ TABLE_AUTOLOAD;
        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        db.close();
        String[] s=null;
        if(c.getCount()>0){
            // Gives name, url and isUrl as text from columns 1 to 3; with no autoload entry the
            // method returns null.
            s = new String[]{c.getString(1),c.getString(2),c.getString(3)};
            c.close();
        }else{
            c.close();
        }
        return s;
    }
    /**
     * True only when the stored autoload entry has this URL.
     */
    public boolean isAutoload(String Uri){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selectQuery = "SELECT * FROM "+ TABLE_AUTOLOAD+" WHERE "+COLUMN_URL+"=?";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(Uri)});
        c.moveToFirst();
        db.close();
        boolean ok;
        if(c.getCount()>0){
            c.close();
            ok=true;
        }else{
            c.close();
            ok=false;
        }
        return ok;
    }
    //Table names
    public static final String TABLE_FAVORITES= "favorites";
    public static final String TABLE_AUTOLOAD= "autoload";

    //Columns names
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_IMG = "img";
    public static final String COLUMN_LOAD = "load";
    public static final String COLUMN_ISURL = "isUrl";

    //Create tables queries
    public static final String CREATE_TABLE="CREATE TABLE " +TABLE_FAVORITES+ "("+
            COLUMN_NAME+" TEXT, "+
            COLUMN_URL+ " TEXT PRIMARY KEY, "+
            COLUMN_IMG+ " TEXT)";
    //DROPtables queries
    public static final String DROP_TABLE="DROP TABLE IF EXISTS "+TABLE_FAVORITES;

    /**
     * Only the load column is a key, so name and url may repeat across rows.
     */
    public static final String CREATE_AUTOLOAD="CREATE TABLE " +TABLE_AUTOLOAD+ "("+
            COLUMN_LOAD+" TEXT PRIMARY KEY, "+
            COLUMN_NAME+ " TEXT, "+
            COLUMN_URL+ " TEXT, "+
            COLUMN_ISURL+ " BOOLEAN)";

    public static final String DROP_AUTOLOAD="DROP TABLE IF EXISTS "+TABLE_AUTOLOAD;

}
