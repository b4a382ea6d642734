/*
 * Drives `VideoActivity` as a user would. `play` fills the favourites, taps one in the Favorites
 * tab and takes the activity intent that tap starts. It binds that activity to a real
 * `PlaybackService` instance and then builds it. `swipe` sends a down, move and up triple; other
 * tests, such as the guide tests, reuse it and `play`. The tests cover the play, next and previous
 * buttons, the drawer, the favourite and resize buttons, swipe gestures for volume and brightness,
 * and what is released when the player stops.
 */
package com.zallalio.iptv_player;

import static com.zallalio.iptv_player.TestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.iptv_player.model.Channel;
import com.zallalio.iptv_player.service.PlaybackService;
import com.zallalio.iptv_player.ui.MainActivity;
import com.zallalio.iptv_player.ui.VideoActivity;
import com.zallalio.iptv_player.ui.fragments.FavoritePageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /** Opens the player as the Favorites tab does on a tap, bound to the real PlaybackService. */
    static ActivityController<VideoActivity> play(int position, String... names) {
        // Channels are stored in the given order, so `position` counts from the first name; each
        // stream URL is a loopback address ending in the name.
        for (String name : names)
            iptvApp.get().db.getFavorites().insert(new Channel(name, 0, "http://127.0.0.1/" + name, null, false, 0));
        MainActivity main = startApp();
        row(list(fragment(main, FavoritePageFragment.class)), position).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());

        Application app = RuntimeEnvironment.getApplication();
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        ComponentName name = new ComponentName(app, PlaybackService.class);
        // Registers the service's binder for its component, so the activity's `bindService`
        // connects to this instance instead of finding no service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, service.onBind(null));
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        // Lets queued main-thread work, such as the service connection, run before the caller
        // looks at the screen.
        idle(100);
        return controller;
    }

    static void swipe(View view, float x, float fromY, float toY) {
        // The events are 50 ms apart. With `fromY` equal to `toY` the move goes nowhere, so
        // callers use it as a tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
        idle(100);
    }

    @Test
    public void playAChannelAndUseItsControls() {
        ActivityController<VideoActivity> player = play(0, "News", "Sport", "Films");
        VideoActivity video = player.get();
        assertEquals("News", ((TextView) video.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, video.findViewById(R.id.progressBar).getVisibility());
        assertFalse(video.findViewById(R.id.bt_prev).isEnabled());
        // All three favourites are in the side drawer, and the previous button is off at the first
        // one.
        assertEquals(3, ((ListView) video.findViewById(R.id.left_drawer)).getAdapter().getCount());
        // The seven buttons of the bottom bar show whole on a narrow screen.
        View bar = video.findViewById(R.id.fullscreen_content_controls);
        assertTrue(bar.getWidth() > 0 && video.findViewById(R.id.bt_prev).getLeft() >= 0
                && video.findViewById(R.id.cast).getRight() <= bar.getWidth());

        // The first press pauses and shows the ad view; the second resumes and hides it.
        video.findViewById(R.id.bt_play).performClick();
        idle(100);
        assertEquals(View.VISIBLE, video.findViewById(R.id.adView).getVisibility());
        video.findViewById(R.id.bt_play).performClick();
        idle(100);
        assertEquals(View.GONE, video.findViewById(R.id.adView).getVisibility());

        video.findViewById(R.id.bt_next).performClick();
        idle(1000);
        assertEquals("Sport", ((TextView) video.findViewById(R.id.title)).getText().toString());
        assertTrue(video.findViewById(R.id.bt_prev).isEnabled());

        ListView drawer = video.findViewById(R.id.left_drawer);
        // Jumping to the last entry disables the next button.
        shadowOf(drawer).performItemClick(2);
        idle(1000);
        assertEquals("Films", ((TextView) video.findViewById(R.id.title)).getText().toString());
        assertFalse(video.findViewById(R.id.bt_next).isEnabled());

        // Films was added as a favourite, so this press removes it.
        video.findViewById(R.id.favorite).performClick();
        assertFalse(iptvApp.get().db.getFavorites().isFavorite("http://127.0.0.1/Films"));

        video.findViewById(R.id.bt_resize).performClick();
        assertEquals(video.getString(R.string.fit_h), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        AudioManager audio = (AudioManager) video.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        View frame = video.findViewById(R.id.frame_video);
        // An upward drag at x 300 changes the volume, and the vertical bar shows the level.
        swipe(frame, 300, 300, 200);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        assertEquals(View.VISIBLE, video.findViewById(R.id.verticalbar).getVisibility());

        ContentResolver settings = video.getContentResolver();
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 100);
        float brightness = video.getWindow().getAttributes().screenBrightness;
        // An upward drag near the left edge, at x 20, raises the window brightness and switches
        // the system to manual mode.
        swipe(frame, 20, 300, 200);
        assertTrue(video.getWindow().getAttributes().screenBrightness > brightness);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));

        // The swipes hid the controls; a tap brings them back.
        swipe(frame, 160, 300, 300);
        video.findViewById(R.id.back).performClick();
        assertTrue(video.isFinishing());

        // Leaving the player stops the stream, lets the device sleep and gives back automatic
        // brightness at its level.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Stopping the activity releases the wake lock and restores the automatic mode and the
        // level of 100 set above.
        player.pause().stop();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(100, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, -1));
    }

    @Test
    public void nextAndPreviousStopAtTheEndsOfTheList() {
        VideoActivity video = play(0, "First", "Last").get();
        // At the first channel the previous button changes nothing.
        video.findViewById(R.id.bt_prev).performClick();
        idle(1000);
        assertEquals("First", ((TextView) video.findViewById(R.id.title)).getText().toString());
        video.findViewById(R.id.bt_next).performClick();
        idle(1000);
        // The second press at the last channel leaves it playing, so the next button stops at the
        // end of the list.
        video.findViewById(R.id.bt_next).performClick();
        idle(1000);
        assertEquals("Last", ((TextView) video.findViewById(R.id.title)).getText().toString());
        assertFalse(video.findViewById(R.id.bt_next).isEnabled());
    }
}
