/*
 * Bound service that plays one stream at a time through a LibVLC MediaPlayer and reports playback
 * progress to its client. A client binds, takes the instance from LocalBinder, hands over a
 * Messenger with setMesseger, attaches its surfaces through getVLCVout, then calls playMedia.
 * Player events drive a partial wake lock and are turned into small integer codes sent in
 * Message.arg1, and the last event type is kept for isSkipEnable. stop() tears down the current
 * media and also ends the service.
 */
package com.zallalio.iptv_player.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.zallalio.iptv_player.iptvApp;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class PlaybackService extends Service implements IVLCVout.Callback, LibVLC.HardwareAccelerationError {

    private static final String TAG = "VLC/PlaybackService";

    /**
     * Codes sent in Message.arg1: HIDE on Playing or on an error, SHOW on Opening, and PAUSE_E or
     * PAUSE_D when the stream becomes pausable or not.
     */
    public static final int ACTION_PB_HIDE = 0;
    public static final int ACTION_PB_SHOW = 1;
    public static final int ACTION_PAUSE_E = 2;
    public static final int ACTION_PAUSE_D = 3;

    private final IBinder mBinder = new LocalBinder();
    private PowerManager.WakeLock mWakeLock;
    private int lastEvent = -1;
    private MediaPlayer mMediaPlayer;
    private String lastUrl = "";
    private Messenger messageHandler;


    /**
     * Registers this service both as the shared LibVLC's hardware-acceleration error handler and
     * as a callback on the new player's video output.
     */
    private MediaPlayer newMediaPlayer() {
        final MediaPlayer mp = new MediaPlayer(iptvApp.getLibVLC());
        iptvApp.getLibVLC().setOnHardwareAccelerationError(this);
        final IVLCVout vout = mp.getVLCVout();
        vout.addCallback(this);
        return mp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMediaPlayer = newMediaPlayer();
        // A partial wake lock keeps the CPU running while playing. It is taken on Playing and
        // released on Paused, Stopped, EndReached, EncounteredError and by stop().
        mWakeLock = ((PowerManager)iptvApp.get().getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
       return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop() releases the wake lock only when media is set, so the lock is checked again
        // before the player itself is released.
        stop();
        if (mWakeLock.isHeld())
            mWakeLock.release();
        mMediaPlayer.release();
    }

    public IVLCVout getVLCVout() {
        return mMediaPlayer.getVLCVout();
    }

    @Override
    public void onNewLayout(final IVLCVout vlcVout, final int width, final int height, final int visibleWidth, final int visibleHeight, final int sarNum, final int sarDen) {
        // nothing todo
    }

    @Override
    public void onSurfacesCreated(final IVLCVout vlcVout) {
        // nothing todo
    }

    @Override
    public void onSurfacesDestroyed(final IVLCVout vlcVout) {
        // nothing todo
    }

    @Override
    public void eventHardwareAccelerationError() {
        // Playback is stopped before the toast, and stop() also ends the service.
        stop();
        final String message = "Error with hardware acceleration";
        Log.e(TAG, message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void setMesseger(Messenger m){
        messageHandler = m;
    }

    public void sendMessage(int i){

        // Takes a pooled Message and fills only arg1; setMesseger must have been called first.
        Message message = Message.obtain();
        message.arg1 =i;

        try {
            // A RemoteException is printed and the code is lost; playback goes on.
            messageHandler.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @MainThread
    public boolean isSkipEnable(){
        // lastEvent starts at -1, so skipping is enabled until the first Playing event and again
        // after any other event or a stop().
        return lastEvent!= MediaPlayer.Event.Playing;
    }

    @MainThread
    public void pause(){
        mMediaPlayer.pause();
    }


    @MainThread
    public void play(){
        mMediaPlayer.play();
    }

    @MainThread
    public void stop() {
        if(mMediaPlayer !=null) {
            final Media media = mMediaPlayer.getMedia();
            if(media != null) {
                // Both listeners are cleared before stop, so events caused by this stop are never
                // handled: what Stopped does is done here.
                media.setEventListener(null);
                mMediaPlayer.setEventListener(null);
                mMediaPlayer.stop();
                if (mWakeLock.isHeld())
                    mWakeLock.release();
                lastEvent = MediaPlayer.Event.Stopped;
                mMediaPlayer.setMedia(null);
                media.release();
            }
            // stopSelf runs even when no media was set, so calling stop() on an idle player still
            // ends the service.
            stopSelf();
        }
    }

    @MainThread
    public boolean isPlaying(){
        return mMediaPlayer.isPlaying();
    }

    @MainThread
    public boolean isVideoPlaying(){
        // Reports whether video views are attached to the output, not whether playback is running.
        return mMediaPlayer.getVLCVout().areViewsAttached();
    }

    @MainThread
    public void playMedia(String url){

            Log.e(TAG,"playMedia");
            lastUrl = url;
            final Media m = new Media(iptvApp.getLibVLC(), Uri.parse(url));
            // The listener is set again on each call because stop() clears it.
            mMediaPlayer.setEventListener(mMediaPlayerListener);
            mMediaPlayer.setMedia(m);
            mMediaPlayer.play();
    }

    //*******************************************************************

    private final MediaPlayer.EventListener mMediaPlayerListener = new MediaPlayer.EventListener() {

        @Override
        public void onEvent(MediaPlayer.Event event) {

            switch (event.type) {
                case MediaPlayer.Event.Playing:
                    if (!mWakeLock.isHeld())
                        mWakeLock.acquire();
                    sendMessage(ACTION_PB_HIDE);
                    Log.e(TAG,"Playing");
                    break;
                case MediaPlayer.Event.Paused:
                    if (mWakeLock.isHeld())
                        mWakeLock.release();
                    break;
                case MediaPlayer.Event.PausableChanged:
                    // Lets the client enable or disable its pause control as the stream's
                    // pausability changes.
                    sendMessage(event.getPausable()? ACTION_PAUSE_E:ACTION_PAUSE_D);
                    break;
                case MediaPlayer.Event.Stopped:
                    if (mWakeLock.isHeld())
                        mWakeLock.release();
                    Log.e(TAG,"Stopped");
                    break;
                case MediaPlayer.Event.EndReached:
                    if (mWakeLock.isHeld())
                        mWakeLock.release();
                    // stop() clears both listeners, so no further events arrive. lastEvent is
                    // still set to EndReached below, overwriting the Stopped that stop() wrote.
                    stop();
                    Log.e(TAG,"EndReached");
                    break;
                case MediaPlayer.Event.EncounteredError:
                    if (mWakeLock.isHeld())
                        mWakeLock.release();
                    sendMessage(ACTION_PB_HIDE);
                    Log.e(TAG,"EncounteredError");
                    break;
                case MediaPlayer.Event.Opening:
                    sendMessage(ACTION_PB_SHOW);
                    Log.e(TAG,"Opening");
                    break;
                default:
                    Log.e(TAG,""+event.type);
                    break;
            }
            // Set after the switch for every event type, handled or not.
            lastEvent = event.type;
        }
    };

    //*******************************************************************

    public class LocalBinder extends Binder {
        /**
         * Works only within the same process: the client casts the IBinder from onBind to
         * LocalBinder to reach this instance.
         */
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }
}
