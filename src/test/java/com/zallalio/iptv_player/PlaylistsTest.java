/*
 * Covers the Playlists page of `MainActivity`: adding an address through the dialog, editing and
 * deleting rows chosen with a long press, and adding a local file through `FileDialog`. Each test
 * checks both the `RecyclerView` on screen and the rows read back from the database with `stored`.
 * `fill` is shared: it types into whichever dialog is showing and accepts it, so a dialog must be
 * open before it is called.
 */
package com.zallalio.iptv_player;

import static com.zallalio.iptv_player.TestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;
import com.zallalio.filedialog.FileDialog;
import com.zallalio.iptv_player.model.Sourse;
import com.zallalio.iptv_player.ui.MainActivity;
import com.zallalio.iptv_player.ui.fragments.ChannelsFragment;
import com.zallalio.iptv_player.ui.fragments.ManagerPageFragment;
import com.zallalio.iptv_player.widgets.CustomDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import com.amulyakhare.textdrawable.util.ColorGenerator;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the stored playlists in database order; the colour generator is only passed through to
     * the list query.
     */
    private List<Sourse> stored() {
        return iptvApp.get().db.getPlaylist().getList(ColorGenerator.MATERIAL);
    }

    /**
     * Works on the most recent dialog and leaves the looper 100 ms to apply the result; it returns
     * the dialog so callers can check whether it closed.
     */
    private static CustomDialog fill(String name, String url) {
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        ((EditText) dialog.findViewById(R.id.url)).setText(url);
        dialog.findViewById(R.id.button_accept).performClick();
        idle(100);
        return dialog;
    }

    @Test
    public void addPlaylistByNameAndUrl() {
        MainActivity activity = startApp();
        ManagerPageFragment page = fragment(activity, ManagerPageFragment.class);
        page.getView().findViewById(R.id.fab1).performClick();

        // With an empty address the dialog stays open and nothing is stored.
        CustomDialog dialog = fill("Sports", "");
        assertTrue(dialog.isShowing());
        assertEquals(0, list(page).getAdapter().getItemCount());

        fill("Sports", "http://127.0.0.1/sports.m3u");
        assertFalse(dialog.isShowing());
        assertEquals("Sports", ((TextView) row(list(page), 0).findViewById(R.id.text)).getText().toString());
        assertEquals("http://127.0.0.1/sports.m3u", stored().get(0).getUrl());
    }

    @Test
    public void editAndDeletePlaylist() {
        iptvApp.get().db.getPlaylist().insert("1", "Sports", "http://127.0.0.1/sports.m3u", true);
        iptvApp.get().db.getPlaylist().insert("2", "Films", "http://127.0.0.1/films.m3u", true);
        ManagerPageFragment page = fragment(startApp(), ManagerPageFragment.class);
        RecyclerView list = list(page);

        // A long press selects the row and shows the edit and delete actions.
        row(list, 0).performLongClick();
        idle(1000);
        View edit = page.getView().findViewById(R.id.edit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sports", ((EditText) dialog.findViewById(R.id.name)).getText().toString());
        // Editing keeps the row at position 0 and replaces both its name and its address.
        fill("Sport HD", "http://127.0.0.1/hd.m3u");
        idle(1000);
        assertEquals("Sport HD", ((TextView) row(list, 0).findViewById(R.id.text)).getText().toString());
        assertEquals("http://127.0.0.1/hd.m3u", stored().get(0).getUrl());

        row(list, 1).performLongClick();
        idle(1000);
        // Delete is a floating menu; `menuButton` gives its button, which removes the row selected
        // second.
        menuButton((FloatingActionMenu) page.getView().findViewById(R.id.delete)).performClick();
        idle(1000);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, stored().size());
        assertEquals("Sport HD", stored().get(0).getName());
    }

    @Test
    public void addPlaylistFile() throws Exception {
        File sub = folder.newFolder("lists");
        // Only the .m3u file is expected in the picker's listing of the folder, not notes.txt.
        File m3u = write(new File(sub, "tv.m3u"), "#EXTM3U\n");
        write(new File(sub, "notes.txt"), "");
        MainActivity activity = startApp();
        fragment(activity, ManagerPageFragment.class).getView().findViewById(R.id.fab2).performClick();

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileDialog.class.getName(), pick.getComponent().getClassName());
        // Starts the picker at the temporary folder, so the listing does not depend on the
        // machine.
        pick.putExtra("START_PATH", folder.getRoot().getPath());
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, pick).setup().get();
        ListView files = dialog.getListView();
        // The folder listed shows in the picker's title bar.
        assertEquals(folder.getRoot().getPath(), dialog.getActionBar().getTitle().toString());
        // Item 0 is the entry that goes up a level, and item 1 is the subfolder, shown with a
        // trailing slash.
        assertEquals("lists/", files.getAdapter().getItem(1));
        shadowOf(files).performItemClick(1);
        // Inside lists/ there are 2 entries, the up entry and tv.m3u, so the .txt file is not
        // shown.
        assertEquals(2, files.getAdapter().getCount());
        assertEquals("tv.m3u", files.getAdapter().getItem(1));
        shadowOf(files).performItemClick(0);
        assertEquals("lists/", files.getAdapter().getItem(1));
        // Goes back into lists/ and then picks tv.m3u, which finishes the picker with RESULT_OK.
        shadowOf(files).performItemClick(1);
        shadowOf(files).performItemClick(1);

        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // Hands the picker's result to the main activity by hand, as the system would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        idle(100);
        assertEquals(m3u.getPath(), stored().get(0).getUrl());
        // A file source is stored with its path and marked as not a URL.
        assertFalse(stored().get(0).isURL());
        assertEquals(1, list(fragment(activity, ManagerPageFragment.class)).getAdapter().getItemCount());
    }
}
