/*
 * Holds the helper for IPTVbase.db and hands out its three table helpers through static getters.
 * The constructor stores itself as the shared instance, so a DBHelper must be built before any
 * static getter is called. The playlist and favorites helpers share this helper's database, while
 * the logo helper opens its own separate read-only file.
 */
package com.zallalio.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "IPTVbase.db";
    public static final int DB_VERSION = 1;
    private static DBHelper instance;
    private final dbPlaylist playlist;
    private final dbFavorites favorites;
    private final dbLogo logo;
    private final Context ctx;
    public static DBHelper get() {
        return instance;
    }
    public static dbPlaylist getPlaylist(){
        return get().playlist;
    }
    public static dbFavorites getFavorites(){
        return get().favorites;
    }
    public static dbLogo getLogo(){
        return get().logo;
    }
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
        playlist =new dbPlaylist(this);
        favorites =new dbFavorites(this);
        logo =new dbLogo(context);
        instance =this;
        ctx=context;

    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(dbPlaylist.CREATE_TABLE);
        db.execSQL(dbFavorites.CREATE_TABLE);
        db.execSQL(dbFavorites.CREATE_AUTOLOAD);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all three tables and rebuilds them empty, so stored playlists,
        // favorites and the autoload entry are lost.
        db.execSQL(dbPlaylist.DROP_TABLE);
        db.execSQL(dbFavorites.DROP_TABLE);
        db.execSQL(dbFavorites.DROP_AUTOLOAD);
        onCreate(db);
    }

}
