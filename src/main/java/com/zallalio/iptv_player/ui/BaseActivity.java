package com.zallalio.iptv_player.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.zallalio.iptv_player.iptvApp;
import com.zallalio.iptv_player.model.Channel;

import java.util.ArrayList;

/**
 * Shared by the app's activities: the channel list handed to the player and the cast service, the
 * controls kept off for a second and the ad banner.
 */
public class BaseActivity extends AppCompatActivity {

    private static final int OFF_MILLIS = 1000;

    /**
     * The list and position travel through iptvApp, which VideoActivity and CastService read.
     */
    public void setBundle(ArrayList<Channel> channels, int position) {
        Bundle bundle = new Bundle();
        bundle.putInt(VideoActivity.POSITION, position);
        bundle.putParcelableArrayList(VideoActivity.CHANNELS_LIST, channels);
        iptvApp.get().setBundle(bundle);
    }

    public void setEnabledButton(ImageButton button, boolean enabled) {
        button.setEnabled(enabled);
        // A disabled button is dimmed so that it reads as off.
        button.setAlpha(enabled ? 1.0f : 0.3f);
    }

    public void disableButtonOneSec(final ImageButton button, final View.OnClickListener listener) {
        button.setOnClickListener(null);
        button.postDelayed(new Runnable() {
            @Override
            public void run() {
                button.setOnClickListener(listener);
            }
        }, OFF_MILLIS);
    }

    public void disableDraverListener(final ListView list, final AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(null);
        list.postDelayed(new Runnable() {
            @Override
            public void run() {
                list.setOnItemClickListener(listener);
            }
        }, OFF_MILLIS);
    }

    public void showAdBanner(AdView adView, boolean show) {
        adView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
