/*
 * Saves playlist sources, each keyed by a text id and holding a name, a URI and a flag for whether
 * that URI is a URL. Each call gets a database from the shared helper, and getList turns every row
 * back into a Sourse by column position, which follows the CREATE statement below.
 */
package com.zallalio.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.zallalio.iptv_player.model.Sourse;

import java.util.ArrayList;

public class dbPlaylist {
    private SQLiteOpenHelper dbHelper;
    public dbPlaylist(SQLiteOpenHelper databaseHelper) {
        dbHelper=databaseHelper;
    }

    public void insert(String id,String name,String Uri, boolean isUri) {
        String idSave=id;
        // An empty id is replaced by the current time in milliseconds as text, so a new row gets
        // its own key; a non-empty id that already exists overwrites that row, isUri included.
        if(id.equals("")) idSave= System.currentTimeMillis()+"";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_ID, idSave);
        contentValues.put(COLUMN_NAME, name);
        contentValues.put(COLUMN_URI, Uri);
        contentValues.put(COLUMN_ISURL, isUri);

        db.insertWithOnConflict(TABLE_PLAYLISTS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        db.close(); // Closing database connection
    }
    /**
     * Changes only the name and URI of the row with this id; the isUrl flag stays as it was, and
     * an unknown id changes nothing.
     */
    public void update(String id,String name,String Uri) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_NAME, name);
        contentValues.put(COLUMN_URI, Uri);
        db.update(TABLE_PLAYLISTS, contentValues, COLUMN_ID + " = ? ", new String[]{id});
        db.close(); // Closing database connection
    }
    /**
     * Returns rows removed, 0 or 1 since id is the primary key.
     */
    public int delete(String id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete(TABLE_PLAYLISTS, COLUMN_ID + " = ? ", new String[]{id});
    }
    //comprueba si existe mediante el ID
    public boolean isPresent(String id){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selectQuery = "SELECT * FROM "+ TABLE_PLAYLISTS+" WHERE "+COLUMN_ID+"=?";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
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
    public final ArrayList<Sourse> getList(ColorGenerator generator) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM "+ TABLE_PLAYLISTS, null);
        ArrayList<Sourse> list = new ArrayList<>();
        if (c.moveToFirst()) {
            do {

                // The flag is read back as an integer, so any value above 0 is true; the generator
                // gives each row its own random color.
                Sourse data = new Sourse(c.getString(0), c.getString(1),
                        c.getString(2), c.getInt(3) > 0,generator.getRandomColor());
                list.add(data);
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }
    //Table names
    public static final String TABLE_PLAYLISTS= "playlists";
    //Columns names
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_ISURL = "isUrl";

    //Create tables queries
    public static final String CREATE_TABLE="CREATE TABLE " +TABLE_PLAYLISTS+ "("+
            COLUMN_ID+" TEXT PRIMARY KEY, "+
            COLUMN_NAME+ " TEXT, "+
            COLUMN_URI+ " TEXT, "+
            COLUMN_ISURL+ " BOOLEAN)";
    //DROPtables queries
    public static final String DROP_TABLE="DROP TABLE IF EXISTS "+TABLE_PLAYLISTS;
}
