// Stand-in for libVLC's player, which cannot load here: it decodes nothing, but reports the events
// of a stream that opens and plays (opening, playing, then pausable), on the main thread as the real
// player posts them.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Play, pause and stop only flip a flag and queue events for the current listener on the main
 * looper, while the media, view and callbacks are kept but never drive any output.
 */
public class MediaPlayer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private boolean playing;

    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        if (media == null)
            return;
        playing = true;
        post(new Event(Event.Opening, false));
        post(new Event(Event.Playing, false));
        post(new Event(Event.PausableChanged, true));
    }

    public void pause() {
        if (playing) {
            playing = false;
            post(new Event(Event.Paused, false));
        }
    }

    public void stop() {
        playing = false;
        post(new Event(Event.Stopped, false));
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        listener = null;
        media = null;
        playing = false;
    }

    /** The listener set now hears the event, as the real player hands each event to its listener. */
    private void post(final Event event) {
        final EventListener target = listener;
        if (target == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.onEvent(event);
            }
        });
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Opening = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int Stopped = 4;
        public static final int EndReached = 5;
        public static final int EncounteredError = 6;
        public static final int PausableChanged = 7;

        public final int type;
        private final boolean pausable;

        Event(int type, boolean pausable) {
            this.type = type;
            this.pausable = pausable;
        }

        public boolean getPausable() {
            return pausable;
        }
    }

    private static class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private SurfaceView view;
        private boolean attached;

        @Override
        public void setVideoView(SurfaceView view) {
            this.view = view;
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback))
                callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        /**
         * This stub only sets a flag, so no surface is made and no added callback is ever called,
         * whereas libVLC attaches the set view's surface and notifies its callbacks.
         */
        @Override
        public void attachViews() {
            attached = true;
        }

        @Override
        public void detachViews() {
            attached = false;
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }
    }
}
