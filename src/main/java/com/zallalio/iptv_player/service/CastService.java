/*
 * Keeps an ongoing notification that remotely controls a UPnP renderer playing a list of channels.
 * Each start intent carries an action. onStartCommand fetches the control point and renderer
 * service from the app's cast route, and the channel list and index from a shared bundle, then
 * dispatches on the action. The notification buttons send the same actions back to this service
 * through pending intents. Switching channel runs Stop, SetAVTransportURI and Play on the renderer
 * in sequence, and update() redraws the play button only when the renderer confirms Play or Pause.
 */
package com.zallalio.iptv_player.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.RemoteViews;

import com.zallalio.iptv_player.R;
import com.zallalio.iptv_player.events.EventShowToast;
import com.zallalio.iptv_player.iptvApp;
import com.zallalio.iptv_player.model.Channel;
import com.zallalio.iptv_player.model.TrackMetadata;
import com.zallalio.iptv_player.ui.VideoActivity;

import java.util.ArrayList;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.greenrobot.eventbus.EventBus;

public class CastService extends Service {

    public static final String TAG = "NotificationService";

    /**
     * Used both as the foreground id and as the id for every later notify, so redraws replace the
     * one notification instead of adding more.
     */
    public static final int FOREGROUND_SERVICE = 222;

    public static final String STARTFOREGROUND_ACTION = "action.startforeground";
    public static final String ACTION_PLAY = "action.play";
    public static final String ACTION_STOP = "action.stop";
    public static final String ACTION_NEXT = "action.next";
    public static final String ACTION_PREV = "action.prev";

    private Notification cast;
    private RemoteViews views;
    private RemoteViews bigViews;
    private NotificationManager mManager;

    /**
     * Mirrors the renderer's last confirmed state. It starts true, so a play/pause tap before any
     * confirmation sends Pause.
     */
    private boolean play = true;

    private org.fourthline.cling.model.meta.Service service;
    private ControlPoint controlPoint;

    private ArrayList<Channel> channels;
    /**
     * Index into channels of the channel being cast; it is -1 until STARTFOREGROUND_ACTION reads
     * it from the bundle.
     */
    private int position =-1;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        // A sticky restart can deliver a null intent; that case does nothing and leaves the
        // service running as it is.
        if (intent != null) {

            // Считаем все данные
            final Bundle extras = iptvApp.get().getBundle();
            // Both are re-read on every start, so a command acts on whatever route the app holds
            // at that moment, not on the one active when the notification was built.
            controlPoint = iptvApp.get().castRoute.getControlPoint();
            service = iptvApp.get().castRoute.getService();

            // Without a route or an action there is nothing to control, so the notification is
            // removed and the service ends.
            if (( controlPoint != null) && (service != null) && (intent.getAction() != null)) {

                String action = intent.getAction();

                switch (action) {
                    case STARTFOREGROUND_ACTION:
                        // STARTFOREGROUND_ACTION must come first: the other cases use channels,
                        // views, bigViews, mManager and cast, which only this branch sets, through
                        // showNotification.
                        position = extras.getInt(VideoActivity.POSITION);
                        channels = extras.getParcelableArrayList(VideoActivity.CHANNELS_LIST);
                        showNotification();
                        break;

                    case ACTION_PLAY:
                        // Toggles from the last confirmed state rather than from the button's
                        // icon; the flag flips only when a renderer success callback runs
                        // update().
                        if (play) {
                            commandPause();
                        } else {
                            commandPlay();
                        }
                        break;

                    case ACTION_NEXT:
                        // Moves forward only from 0..size-2. With 5 channels, position 3 becomes
                        // 4, and at 4 the tap is ignored.
                        if (position >= 0 && position < channels.size() - 1) {

                            position++;
                            setURI(channels.get(position));
                            // The title is set right away, without waiting for the renderer's
                            // callbacks.
                            views.setTextViewText(R.id.title, channels.get(position).getName());
                            bigViews.setTextViewText(R.id.title, channels.get(position).getName());
                            mManager.notify(FOREGROUND_SERVICE, cast);
                        }
                        break;

                    case ACTION_PREV:

                        // Moves back only from 1..size-1. With 5 channels, position 1 becomes 0,
                        // and at 0 the tap is ignored.
                        if (position > 0 && position <= channels.size() - 1) {

                            position--;
                            setURI(channels.get(position));
                            views.setTextViewText(R.id.title, channels.get(position).getName());
                            bigViews.setTextViewText(R.id.title, channels.get(position).getName());
                            mManager.notify(FOREGROUND_SERVICE, cast);
                        }
                        break;

                    case ACTION_STOP:
                    commandStop();
                    break;
                }
            }else {
                stopForeground(true);
                stopSelf();
            }
        }

        return START_STICKY;
    }


    /**
     * Builds the foreground notification, then starts casting the channel at position, so that the
     * renderer's answer finds the views in place. position must be a valid index into channels.
     */
    private void showNotification() {

        Intent notificationIntent,nextIntent,previousIntent;
        PendingIntent pnextIntent, ppreviousIntent;
        PendingIntent pplayIntent, pcloseIntent;

        // An empty list skips everything: no foreground notification and no casting.
        if (channels.size() > 0) {

            mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            views = new RemoteViews(getPackageName(), R.layout.cast_bar);
            bigViews = new RemoteViews(getPackageName(), R.layout.cast_bar_big);

            previousIntent = new Intent(this, CastService.class);
            previousIntent.setAction(ACTION_PREV);
            // All four pending intents use request code 0 but different actions, so Android keeps
            // them as separate pending intents instead of reusing one.
            ppreviousIntent = PendingIntent.getService(this, 0, previousIntent, 0);

            notificationIntent = new Intent(this, CastService.class);
            notificationIntent.setAction(ACTION_PLAY);
            pplayIntent = PendingIntent.getService(this, 0, notificationIntent, 0);

            nextIntent = new Intent(this, CastService.class);
            nextIntent.setAction(ACTION_NEXT);
            pnextIntent = PendingIntent.getService(this, 0, nextIntent, 0);

            Intent closeIntent = new Intent(this, CastService.class);
            closeIntent.setAction(ACTION_STOP);
            pcloseIntent = PendingIntent.getService(this, 0, closeIntent, 0);

            // The compact view gets only play and stop; previous and next are wired on the
            // expanded view alone.
            bigViews.setOnClickPendingIntent(R.id.bt_next, pnextIntent);
            views.setOnClickPendingIntent(R.id.bt_play, pplayIntent);
            bigViews.setOnClickPendingIntent(R.id.bt_play, pplayIntent);
            bigViews.setOnClickPendingIntent(R.id.bt_prev, ppreviousIntent);
            views.setOnClickPendingIntent(R.id.bt_stop, pcloseIntent);
            bigViews.setOnClickPendingIntent(R.id.bt_stop, pcloseIntent);

            views.setTextViewText(R.id.title, channels.get(position).getName());
            bigViews.setTextViewText(R.id.title, channels.get(position).getName());

            // Expanded notification views arrive in API 16, so older devices get only the big
            // layout, set as the content view.
            if (Build.VERSION.SDK_INT < 16) {
                cast = new Notification.Builder(this)
                        .setSmallIcon(R.drawable.ic_smallicon)
                        .getNotification();

                cast.contentView = bigViews;
                // The ongoing and no-clear flags keep the user from swiping the notification away;
                // from the notification, ACTION_STOP is the way to end it.
                cast.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                startForeground(FOREGROUND_SERVICE, cast);
            } else {

                cast = new Notification.Builder(this)
                        .setSmallIcon(R.drawable.ic_smallicon)
                        .build();

                cast.priority = Notification.PRIORITY_MAX;
                cast.contentView = views;
                cast.bigContentView = bigViews;
                cast.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                startForeground(FOREGROUND_SERVICE, cast);
            }

            setURI(channels.get(position));
        }
    }


    /**
     * Called only after the renderer confirms Play or Pause. It records which one and shows the
     * pause icon while playing and the play icon while paused.
     */
    private void update(boolean playing){

        play = playing;

        views.setImageViewResource(R.id.bt_play, play ? R.drawable.ic_button_pause : R.drawable.ic_button_play);
        bigViews.setImageViewResource(R.id.bt_play, !play ? R.drawable.ic_button_play : R.drawable.ic_button_pause);
        mManager.notify(FOREGROUND_SERVICE, cast);
    }


    // Базовые комманды=========================================================================================

    private void setURI(final Channel channel) {

        // A channel with a null or empty URL is skipped: no command is sent, and the title already
        // changed by the caller stays.
        if( (channel.getUrl() != null) && (! channel.getUrl().isEmpty()) ) {

            // The item is tagged with the UPnP class object.item.videoItem; its XML goes to the
            // renderer as metadata alongside the URI.
            final TrackMetadata trackMetadata = new TrackMetadata(
                    "0",
                    channel.getName(),
                    "",
                    "",
                    "",
                    channel.getUrl(),
                    "object.item.videoItem");

            if (service != null) {
                // Stop comes first, then SetAVTransportURI, then Play. Each step runs only from
                // the previous one's success callback, so a failure ends the chain with a toast
                // and no later command is sent.
                controlPoint.execute(new Stop(service) {
                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        Log.w(TAG, "Fail to Stop ! " + defaultMsg);
                        EventBus.getDefault().post(new EventShowToast(defaultMsg));

                    }

                    @Override
                    public void success(ActionInvocation invocation) {
                        // service is read again here, on the callback's thread, because
                        // onStartCommand reassigns the field on every start.
                        if (service != null) {
                            controlPoint.execute(new SetAVTransportURI(service, channel.getUrl(), trackMetadata.getXML()) {
                                @Override
                                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                    Log.w(TAG, "Fail to SetAVTransportURI ! " + defaultMsg);
                                    EventBus.getDefault().post(new EventShowToast(defaultMsg));
                                }

                                @Override
                                public void success(ActionInvocation invocation) {
                                    commandPlay();
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * On success the play flag and icons are set to playing. On failure a toast shows the renderer's
     * message.
     */
    public void commandPlay() {
        // With no service nothing is sent, and the play flag and icons stay as they are.
        if (service != null) {
            controlPoint.execute(new Play(service) {

                @Override
                public void success(ActionInvocation invocation) {
                    Log.v(TAG, "Success playing ! ");
                    update(true);
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.w(TAG, "Fail to play ! " + defaultMsg);
                    EventBus.getDefault().post(new EventShowToast(defaultMsg));

                }
            });
        }
    }

    public void commandPause() {
        if (service != null) {
            controlPoint.execute(new Pause(service) {

                @Override
                public void success(ActionInvocation invocation) {
                    Log.v(TAG, "Success pausing ! ");
                   // Only a confirmed pause flips the flag; the failure branch below only logs,
                   // with no toast.
                   update(false);
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.w(TAG, "Fail to pause ! " + defaultMsg);
                }
            });
        }
    }

    public void commandStop() {
        if (service != null) {
            controlPoint.execute(new Stop(service) {

                @Override
                public void success(ActionInvocation invocation) {
                    Log.v(TAG, "Success stopping ! ");

                    // The notification and the service go away only once the renderer confirms
                    // Stop; on failure they stay and only a warning is logged.
                    stopForeground(true);
                    stopSelf();

                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.w(TAG, "Fail to stop ! " + defaultMsg);
                }
            });
        }
    }
}
