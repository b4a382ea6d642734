/*
 * Builds the main screen in onCreate: a two-tab pager, the banner ad and, when a guide source is
 * set, the guide download. It also handles two results requested under ManagerPageFragment's
 * request codes: a granted storage permission recreates the activity, and a file picked in
 * FileDialog is sent out as a local "path_file" broadcast.
 */
package com.zallalio.iptv_player.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.zallalio.filedialog.FileDialog;
import com.zallalio.iptv_player.R;
import com.zallalio.iptv_player.iptvApp;
import com.zallalio.iptv_player.ui.fragments.FavoritePageFragment;
import com.zallalio.iptv_player.ui.fragments.ManagerPageFragment;
import com.zallalio.iptv_player.utils.Utils;
import com.zallalio.xmltv.ParserService;

/**
 * The start: Playlists and Favorites tabs, with a channel list opened over them in frame2 and the
 * ad banner below.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Tabs follow the add order, so Playlists is page 0 and Favorites page 1; the adapter
        // creates the fragments from their classes.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(),
                FragmentPagerItems.with(this)
                        .add(R.string.playlists, ManagerPageFragment.class)
                        .add(R.string.favorites, FavoritePageFragment.class)
                        .create());
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        ((SmartTabLayout) findViewById(R.id.viewpagertab)).setViewPager(viewPager);

        AdView adView = (AdView) findViewById(R.id.adView);
        // The banner is kept on iptvApp so code outside this activity can reach it.
        iptvApp.get().mAdView = adView;
        adView.loadAd(new AdRequest.Builder().build());

        // The guide loads at start once a source is chosen, so the player finds it ready.
        if (iptvApp.get().getPositionProgram() != 0)
            startService(new Intent(this, ParserService.class).putExtra("url", Utils.urlTvProgram(this)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked; an empty result array leads to nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Recreating runs ManagerPageFragment's import again with the same intent.
        if (requestCode == ManagerPageFragment.REQUEST_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            recreate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a missing intent sends nothing.
        if (requestCode == ManagerPageFragment.REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // The picked path goes to any receiver registered for "path_file"; the id is the
            // current time in milliseconds as a string, so picks made in different milliseconds
            // get different ids.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("path_file")
                    .putExtra("path", data.getStringExtra(FileDialog.RESULT_PATH))
                    .putExtra("id", "" + System.currentTimeMillis()));
        }
    }
}
