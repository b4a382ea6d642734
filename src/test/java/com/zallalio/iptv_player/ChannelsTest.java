/*
 * Tests opening playlists and working with their channel lists under Robolectric. Each test gets a
 * local HTTP server that serves the M3U text at /tv.m3u and nothing else. A test stores a
 * playlist, starts the app, taps the playlist in the manager list and waits for the channel list
 * to fill. The tests cover numbering, the toasts of failed loads, a file handed in by ACTION_VIEW
 * once storage is granted, search, the grid or line layout, autoload and favorites.
 */
package com.zallalio.iptv_player;

import static com.zallalio.iptv_player.TestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zallalio.iptv_player.ui.MainActivity;
import com.zallalio.iptv_player.ui.fragments.ChannelsFragment;
import com.zallalio.iptv_player.ui.fragments.FavoritePageFragment;
import com.zallalio.iptv_player.ui.fragments.ManagerPageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    /**
     * The first title comes after a comma that follows a quoted attribute holding its own comma,
     * "News, 24". The list shows News 24, so the comma inside the quotes does not end the
     * attributes.
     */
    private static final String M3U = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-name=\"News, 24\",News 24\nhttp://127.0.0.1/news\n"
            + "#EXTINF:-1,Sport One\nhttp://127.0.0.1/sport1\n"
            + "#EXTINF:-1,Sport Two\nhttp://127.0.0.1/sport2\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        // The failed-load test relies on paths outside this map, such as /gone.m3u.
        files.put("/tv.m3u", M3U.getBytes(StandardCharsets.UTF_8));
        server = serve(files);
    }

    @After
    public void tearDown() {
        // Stopped with no delay, so the next test can start its own server.
        server.stop(0);
    }

    private static ChannelsFragment channels(MainActivity activity) {
        return fragment(activity, ChannelsFragment.class);
    }

    private static String text(RecyclerView list, int position) {
        // Row text carries the channel's 1-based number, as in "1. News 24".
        return ((TextView) row(list, position).findViewById(R.id.text)).getText().toString();
    }

    /** The letter drawn on a row's tile. */
    private static String tile(RecyclerView list, int position) {
        Drawable tile = ((ImageView) row(list, position).findViewById(R.id.img)).getDrawable();
        // Drawn into a 48 by 48 bitmap so the shadow canvas records the text the tile draws. The
        // first text event is its letter.
        Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        tile.setBounds(0, 0, 48, 48);
        tile.draw(canvas);
        return shadowOf(canvas).getDrawnTextEvent(0).text;
    }

    /** Starts the app with one stored playlist and opens it with a tap. */
    private ChannelsFragment open(String url) throws Exception {
        // Marked as a URL only when the address starts with http, as the local server's address
        // does.
        iptvApp.get().db.getPlaylist().insert("1", "TV", url, url.startsWith("http"));
        MainActivity activity = startApp();
        row(list(fragment(activity, ManagerPageFragment.class)), 0).performClick();
        idle(100);
        final ChannelsFragment fragment = channels(activity);
        // The list fills after the playlist loads, so this waits for the first row.
        waitFor(() -> list(fragment).getAdapter().getItemCount() > 0);
        return fragment;
    }

    @Test
    public void openPlaylistOverHttpListsChannelsNumbered() throws Exception {
        ChannelsFragment fragment = open(url(server, "/tv.m3u"));
        RecyclerView list = list(fragment);
        // All three entries, numbered from 1 in file order.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("1. News 24", text(list, 0));
        assertEquals("3. Sport Two", text(list, 2));
    }

    @Test
    public void failedLoadsShowTheirToast() throws Exception {
        // Rows follow ids: row 0 is the address the server answers with 404, and row 1 is a file
        // that does not exist.
        iptvApp.get().db.getPlaylist().insert("1", "Gone", url(server, "/gone.m3u"), true);
        iptvApp.get().db.getPlaylist().insert("2", "Missing", folder.getRoot() + "/missing.m3u", false);
        MainActivity activity = startApp();
        row(list(fragment(activity, ManagerPageFragment.class)), 0).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast starts with the server's status code.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("404"));

        // Back returns to the manager list before the second row is tapped.
        activity.onBackPressed();
        idle(1000);
        row(list(fragment(activity, ManagerPageFragment.class)), 1).performClick();
        idle(100);
        // The file error names the missing file.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("missing.m3u"));
    }

    @Test
    public void openPlaylistHandedOverByAnotherAppOnceStorageIsAllowed() throws Exception {
        File m3u = write(new File(folder.getRoot(), "given.m3u"), M3U);
        String storage = Manifest.permission.READ_EXTERNAL_STORAGE;
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(m3u))).setup();
        idle(100);
        // Before storage is granted, nothing opens and no playlist is stored; the activity only
        // asks for the permission.
        assertNull(channels(start.get()));
        assertEquals(0, playlists().size());
        // The request code the activity used. The same code is passed back below.
        assertEquals(112, shadowOf(start.get()).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // The grant is set on the shadow application, and the result is handed to the activity
        // with the same code.
        start.get().onRequestPermissionsResult(112, new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(100);
        final ChannelsFragment fragment = channels(start.get());
        waitFor(() -> list(fragment).getAdapter().getItemCount() == 3);
        assertEquals(1, playlists().size());
        // The stored playlist takes its name from the file.
        assertEquals("given.m3u", playlists().get(0).getName());
        assertEquals(1, list(fragment(start.get(), ManagerPageFragment.class)).getAdapter().getItemCount());

        // Turned, the screen keeps the one playlist.
        start.recreate();
        idle(100);
        assertEquals(1, playlists().size());
        assertEquals(1, list(fragment(start.get(), ManagerPageFragment.class)).getAdapter().getItemCount());
    }

    private static java.util.List<com.zallalio.iptv_player.model.Sourse> playlists() {
        // Reads the stored playlists straight from the database, separately from any list on
        // screen.
        return iptvApp.get().db.getPlaylist().getList(com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL);
    }

    @Test
    public void searchFiltersByNameOrNumber() throws Exception {
        ChannelsFragment fragment = open(url(server, "/tv.m3u"));
        RecyclerView list = list(fragment);
        // The search button opens the floating search view, which needs focus before its text
        // field is used.
        fragment.getView().findViewById(R.id.search).performClick();
        idle(1000);
        com.arlib.floatingsearchview.FloatingSearchView search = fragment.getView().findViewById(R.id.floating_search_view);
        search.setSearchFocused(true);
        idle(500);
        EditText input = search.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text);
        // News 24 is drawn with N before any filtering.
        assertEquals("N", tile(list, 0));
        // Matching ignores case: "sport" finds Sport One and Sport Two, which keep their numbers 2
        // and 3.
        input.setText("sport");
        idle(100);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("2. Sport One", text(list, 0));
        // The tile follows its channel to the new row.
        assertEquals("S", tile(list, 0));
        // Digits match the channel number: 3 keeps only Sport Two, and 9 matches none.
        input.setText("3");
        idle(100);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("3. Sport Two", text(list, 0));
        input.setText("9");
        idle(100);
        assertEquals(0, list.getAdapter().getItemCount());
        // An empty query restores all three rows.
        input.setText("");
        idle(100);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void switchGridAndLineIsKeptAndFavoritesFollow() throws Exception {
        ChannelsFragment fragment = open(url(server, "/tv.m3u"));
        RecyclerView favorites = list(fragment(fragment.getActivity(), FavoritePageFragment.class));
        // The grid is the starting layout.
        assertTrue(list(fragment).getLayoutManager() instanceof GridLayoutManager);

        // One tap switches both lists to lines and stores the choice, which is read back through
        // isAutoFit.
        fragment.getView().findViewById(R.id.change).performClick();
        idle(100);
        assertFalse(iptvApp.get().isAutoFit());
        assertFalse(list(fragment).getLayoutManager() instanceof GridLayoutManager);
        assertFalse(favorites.getLayoutManager() instanceof GridLayoutManager);
        // In line mode, the tile image gets a positive width.
        assertTrue(row(list(fragment), 0).findViewById(R.id.img).getLayoutParams().width > 0);
    }

    @Test
    public void autoloadOpensTheMarkedPlaylistAtStart() throws Exception {
        String url = url(server, "/tv.m3u");
        ChannelsFragment fragment = open(url);
        // The toolbar favorite button marks the open playlist for autoload. Element 1 of
        // getAutoload is its address.
        fragment.getView().findViewById(R.id.favorite).performClick();
        assertEquals(url, iptvApp.get().db.getFavorites().getAutoload()[1]);

        // A new start opens the marked playlist without a tap.
        final ChannelsFragment opened = channels(startApp());
        waitFor(() -> list(opened).getAdapter().getItemCount() == 3);

        // A second press clears the mark.
        opened.getView().findViewById(R.id.favorite).performClick();
        assertNull(iptvApp.get().db.getFavorites().getAutoload());
    }

    @Test
    public void favoritesAddShowRemoveAndOpenElsewhere() throws Exception {
        ChannelsFragment fragment = open(url(server, "/tv.m3u"));
        FavoritePageFragment favorites = fragment(fragment.getActivity(), FavoritePageFragment.class);
        // Sport One, then News 24, become favorites.
        toggleFavorite(fragment, 1);
        toggleFavorite(fragment, 0);
        assertTrue(iptvApp.get().db.getFavorites().isFavorite("http://127.0.0.1/sport1"));
        assertEquals(2, list(favorites).getAdapter().getItemCount());
        // Removed from the channel list the same way, the Favorites tab shows what is left.
        toggleFavorite(fragment, 1);
        assertFalse(iptvApp.get().db.getFavorites().isFavorite("http://127.0.0.1/sport1"));
        assertEquals(1, list(favorites).getAdapter().getItemCount());
        // Favorites show the bare name, without the number the channel list adds.
        assertEquals("News 24", text(list(favorites), 0));

        // With activity checking on, a start that no activity can take fails, and the app reports
        // it with error_open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(list(favorites), 0).performLongClick();
        idle(1000);
        // fab2 in the favorites menu opens the channel in another app.
        favorites.getView().findViewById(R.id.fab2).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_open), ShadowToast.getTextOfLatestToast());
        idle(1000);

        row(list(favorites), 0).performLongClick();
        idle(1000);
        // fab1 there removes the favorite.
        favorites.getView().findViewById(R.id.fab1).performClick();
        idle(1000);
        assertFalse(iptvApp.get().db.getFavorites().isFavorite("http://127.0.0.1/news"));
        assertEquals(0, list(favorites).getAdapter().getItemCount());
    }

    /** Adds or removes a channel list's row as a favorite from its long-press menu. */
    private static void toggleFavorite(ChannelsFragment fragment, int position) {
        row(list(fragment), position).performLongClick();
        // Idling after each step lets the menu open and the tap take effect before the next
        // action.
        idle(1000);
        fragment.getView().findViewById(R.id.fab1).performClick();
        idle(1000);
    }
}
