/*
 * Checks the app database's playlist and favorites tables, reached through iptvApp's db, under
 * Robolectric. The tests cover insert, replace, update and delete results, and the single autoload
 * row.
 */
package com.zallalio.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.zallalio.iptv_player.iptvApp;
import com.zallalio.iptv_player.model.Channel;
import com.zallalio.iptv_player.model.Sourse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void playlistsInsertReplaceUpdateDelete() {
        dbPlaylist playlists = iptvApp.get().db.getPlaylist();
        playlists.insert("1", "Sports", "http://h/sports.m3u", true);
        playlists.insert("2", "Films", "/sdcard/films.m3u", false);
        // The same id again replaces row 2, so the list stays at two rows and keeps the films2
        // path.
        playlists.insert("2", "Films", "/sdcard/films2.m3u", false);
        playlists.update("1", "Sport HD", "http://h/hd.m3u");
        // Updating an id that is not stored adds nothing, so the list still has two rows.
        playlists.update("9", "Nobody", "http://h/none");

        List<Sourse> list = playlists.getList(ColorGenerator.MATERIAL);
        assertEquals(2, list.size());
        assertEquals("Sport HD", list.get(0).getName());
        assertEquals("http://h/hd.m3u", list.get(0).getUrl());
        // isURL follows the last insert argument: true for playlist 1, false for playlist 2.
        assertTrue(list.get(0).isURL());
        assertEquals("/sdcard/films2.m3u", list.get(1).getUrl());
        assertFalse(list.get(1).isURL());

        // delete returns the number of rows removed: 1, then 0 once the row is gone.
        assertEquals(1, playlists.delete("1"));
        assertEquals(0, playlists.delete("1"));
        assertFalse(playlists.isPresent("1"));
        assertTrue(playlists.isPresent("2"));
    }

    @Test
    public void favoritesAreKeyedByUrl() {
        dbFavorites favorites = iptvApp.get().db.getFavorites();
        favorites.insert(new Channel("News", 3, "http://h/news", null, false, 0));
        // This has the same URL as News, so it replaces that row. The list then holds News HD with
        // its logo, and Sport.
        favorites.insert(new Channel("News HD", 4, "http://h/news", "http://h/logo.png", false, 0));
        favorites.insert(new Channel("Sport", 5, "http://h/sport", null, false, 0));

        List<Channel> list = favorites.getList();
        assertEquals(2, list.size());
        assertEquals("News HD", list.get(0).getName());
        assertEquals("http://h/logo.png", list.get(0).getImg());
        // Channels read back from favorites come flagged as favorites.
        assertTrue(list.get(0).isFavorite());
        assertTrue(favorites.isFavorite("http://h/sport"));
        assertEquals(1, favorites.delete("http://h/sport"));
        assertFalse(favorites.isFavorite("http://h/sport"));
    }

    @Test
    public void autoloadHoldsOnePlaylist() {
        dbFavorites favorites = iptvApp.get().db.getFavorites();
        assertNull(favorites.getAutoload());
        favorites.setAutoload("Sports", "http://h/sports.m3u", true);
        // This replaces the Sports autoload instead of adding a second one.
        favorites.setAutoload("Films", "/sdcard/films.m3u", false);
        // The flag comes back as the string "0" for false, after the name and the address.
        assertArrayEquals(new String[]{"Films", "/sdcard/films.m3u", "0"}, favorites.getAutoload());
        assertTrue(favorites.isAutoload("/sdcard/films.m3u"));
        assertFalse(favorites.isAutoload("http://h/sports.m3u"));
        // clearAutoload returns the number of rows it removed.
        assertEquals(1, favorites.clearAutoload());
        assertNull(favorites.getAutoload());
    }
}
