/*
 * Checks what `MainActivity` shows and starts at launch. Rows are written to the application
 * database before the activity is built, so both tabs find one entry each in their lists. A stored
 * nonzero guide position makes start-up launch `ParserService` with the address from
 * `Utils.urlTvProgram`.
 */
package com.zallalio.iptv_player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.zallalio.iptv_player.model.Channel;
import com.zallalio.iptv_player.ui.MainActivity;
import com.zallalio.iptv_player.utils.Utils;
import com.zallalio.xmltv.ParserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsBothTabsWithTheirLists() {
        // Rows must exist before the activity is built, since its lists read the database at
        // start-up.
        iptvApp.get().db.getPlaylist().insert("1", "Sports", "http://127.0.0.1/sports.m3u", true);
        iptvApp.get().db.getFavorites().insert(new Channel("News", 1, "http://127.0.0.1/news", null, false, 0));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        SmartTabLayout tabs = activity.findViewById(R.id.viewpagertab);
        assertEquals("Playlists", ((TextView) tabs.getTabAt(0)).getText().toString());
        assertEquals("Favorites", ((TextView) tabs.getTabAt(1)).getText().toString());
        assertEquals(1, list(activity, 0).getAdapter().getItemCount());
        assertEquals(1, list(activity, 1).getAdapter().getItemCount());
    }

    @Test
    public void startLoadsTheChosenProgrammeGuide() {
        // Position 17 is a chosen guide source, so start-up must launch a download for it.
        iptvApp.get().setPositionProgram(17);
        MainActivity activity = TestUtil.startApp();
        assertEquals(Utils.urlTvProgram(activity), TestUtil.startedService(ParserService.class).getStringExtra("url"));
    }

    /**
     * Relies on the fragment manager listing the pages in tab order: 0 for Playlists, 1 for
     * Favorites.
     */
    private static RecyclerView list(MainActivity activity, int page) {
        return activity.getSupportFragmentManager().getFragments().get(page).getView().findViewById(R.id.rv_items);
    }
}
