/*
 * Lists the UPnP devices found on the network. When the user picks one that offers an AVTransport
 * service, the dialog stores the control point and that service on the application's castRoute and
 * marks it connected. Opening the dialog binds the browser service. Once it connects, the service
 * connection clears the list, registers the registry listener, adds the devices already known and
 * starts a search. Registry events are posted to the owner activity's UI thread before the adapter
 * is changed. Dismissing removes the listener, then plays a zoom-out and a fade before the real
 * dismissal.
 */
package com.zallalio.iptv_player.widgets;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zallalio.iptv_player.R;
import com.zallalio.iptv_player.iptvApp;
import com.zallalio.iptv_player.model.DeviceDisplay;
import com.zallalio.iptv_player.service.BrowserUpnpService;
import com.zallalio.iptv_player.views.ButtonFlat;
import com.zallalio.iptv_player.views.ZoomOutAnimator;
import com.nineoldandroids.animation.Animator;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.FixedAndroidLogHandler;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.UDAServiceId;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.seamless.util.logging.LoggingUtil;

public class CastDialog extends Dialog{
    private static final String TAG = "CastDialog";

    private TextView titleTextView;
    private ListView list;

    private View backView, view;
    /**
     * When true, a successful pick also fires the cast listener. The check listener fires on every
     * successful pick either way.
     */
    private boolean isCast;

    /**
     * Set only while the browser service is bound. It is null before the connection is made and
     * after a disconnect, and dismiss checks for that before removing the listener.
     */
    private AndroidUpnpService upnpService;
    private ArrayAdapter<DeviceDisplay> listAdapter;
    /**
     * Created with the dialog, so the same instance is added in onServiceConnected and removed in
     * dismiss.
     */
    private BrowseRegistryListener registryListener = new BrowseRegistryListener();

    private OnCastListener castListener;
    private OnCheckListener castCheckListener;

    /**
     * The constructor's context, used for resources, toasts, the progress tint and the list
     * adapter.
     */
    private Context context;

    public void setOnCheckListener(OnCheckListener listener){
        castCheckListener = listener;
    }

    public void setOnCastListener(OnCastListener listener){
        castListener = listener;
    }

    /**
     * Only stores the arguments. The views, the adapter and the service binding are all set up in
     * onCreate.
     */
    public CastDialog(Context context, boolean isCast) {
        super(context, R.style.ThemeTranslucent);
        this.context = context;
        this.isCast = isCast;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, because window features cannot be
        // requested once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cast_dialog);

        view = findViewById(R.id.contentDialog);
        backView = findViewById(R.id.dialog_rootView);
        titleTextView = (TextView) findViewById(R.id.title);
        list = (ListView) findViewById(R.id.list);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Tints the indeterminate spinner with the primary color. SRC_IN keeps the drawable's
        // shape and replaces only its color.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.primary), PorterDuff.Mode.SRC_IN);

        ButtonFlat button = (ButtonFlat) findViewById(R.id.button_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Needs titleTextView to have been found above, since setTitle writes to it directly.
        setTitle(context.getString(R.string.search_devices));

        // Fix the logging integration between java.util.logging and Android internal logging
        LoggingUtil.resetRootHandler(
                new FixedAndroidLogHandler()
        );

        // Each row uses the item_device layout and shows the text of its DeviceDisplay in text1.
        listAdapter = new ArrayAdapter<>(context, R.layout.item_device, android.R.id.text1);
        list.setAdapter(listAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                DeviceDisplay selectedItem = listAdapter.getItem(position);

                Device device = selectedItem.getDevice();
                // findService returns null when the device lacks this service, which the check
                // below relies on.
                ServiceId serviceId = new UDAServiceId("AVTransport");
                Service service = device.findService(serviceId);
                // A device without one (a media server, say) cannot play a channel: it is not
                // connected, and the dialog stays open for another pick.
                if (service == null) {
                    Toast.makeText(context, R.string.cannot_cast, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Rows are added only after onServiceConnected has set upnpService, so a clickable
                // row means it has been assigned.
                ControlPoint cp = upnpService.getControlPoint();
                iptvApp.get().castRoute.setControlPoint(cp);
                iptvApp.get().castRoute.setService(service);
                // Kept on the application so the state outlives this dialog. ToolbarSearch reads
                // isConnected to choose its cast icon.
                iptvApp.get().castRoute.setConnected(true);
                // The check listener runs before the cast listener and before the dialog is
                // dismissed, so both see castRoute already connected.
                if(castCheckListener != null)
                    castCheckListener.onCheck();
                if(isCast && castListener != null)
                    castListener.onClick();

                dismiss();
            }
        });

        // Bound through the application context, so the binding belongs to the application rather
        // than this dialog or its activity, and the control point given to castRoute outlives the
        // dialog. The connection is kept on iptvApp: the previous dialog's is unbound once this
        // one is bound, so one binding stays.
        ServiceConnection previous = iptvApp.get().serviceConnection;
        iptvApp.get().serviceConnection = serviceConnection;
        // The intent is built from the owner activity, so this dialog needs an owner activity
        // before onCreate runs.
        Intent intent = new Intent(getOwnerActivity(), BrowserUpnpService.class);
        iptvApp.get().getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (previous != null)
            iptvApp.get().getApplicationContext().unbindService(previous);

    }

    /**
     * A null title hides the title view entirely instead of showing empty text. Any other value
     * makes the view visible again.
     */
    public void setTitle(String title) {
        if(title == null)
            titleTextView.setVisibility(View.GONE);
        else {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(title);
        }
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    /**
     * Replacing the reference does not put the new view into the layout. Later setTitle calls
     * write to whichever view was given.
     */
    public void setTitleTextView(TextView titleTextView) {
        this.titleTextView = titleTextView;
    }

    @Override
    public void dismiss() {

        try {

            if (upnpService != null) {
                upnpService.getRegistry().removeListener(registryListener);
            }

            YoYo.with(new ZoomOutAnimator()).duration(400).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the content view's queue so the window is removed after
                            // the animation callback returns. It goes through super to avoid
                            // re-entering this animated override.
                            CastDialog.super.dismiss();
                        }
                    });


                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).playOn(view);
            YoYo.with(Techniques.FadeOut).duration(400).playOn(backView);
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Fired on every successful device pick, whatever isCast is.
     */
    public interface OnCheckListener{
        void onCheck();
    }

    /**
     * Fired after a successful pick only when the dialog was created with isCast true.
     */
    public interface OnCastListener{
        void onClick();
    }

    /**
     * Maps registry events onto list changes: discovery start and device-added events add a row,
     * while discovery failure and removal drop it. Remote and local devices are handled the same
     * way.
     */
    protected class BrowseRegistryListener extends DefaultRegistryListener {
        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
            // The device is listed as soon as discovery starts and refreshed in place when
            // remoteDeviceAdded follows.
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception ex) {
            // Ignored once the dialog is no longer showing. Both the toast and the removal need
            // the owner activity's UI thread.
            if(isShowing()) {
                getOwnerActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getContext(),
                                "Discovery failed of '" + device.getDisplayString() + "': "
                                        + (ex != null ? ex.toString() : "Couldn't retrieve device/service descriptors"),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
                // Called outside the posted runnable, because deviceRemoved posts its own work to
                // the UI thread.
                deviceRemoved(device);
            }
        }

        @Override
        public void remoteDeviceAdded(Registry registry, final RemoteDevice device) {
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, final RemoteDevice device) {
            deviceRemoved(device);
        }

        @Override
        public void localDeviceAdded(Registry registry, final LocalDevice device) {
            deviceAdded(device);
        }

        @Override
        public void localDeviceRemoved(Registry registry, final LocalDevice device) {
            deviceRemoved(device);
        }

        /**
         * Looks for an existing row by DeviceDisplay equality. A match is replaced at the same
         * index so its text refreshes without moving it; otherwise the device is appended. The
         * adapter is changed only on the UI thread.
         */
        public void deviceAdded(final Device device) {
            if(isShowing()) {
                getOwnerActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        DeviceDisplay d = new DeviceDisplay(device);
                        int position = listAdapter.getPosition(d);
                        if (position >= 0) {
                            // Device already in the list, re-set new value at same position
                            listAdapter.remove(d);
                            listAdapter.insert(d, position);
                        } else {
                            listAdapter.add(d);
                        }
                    }
                });
            }
        }

        /**
         * Removal also matches by DeviceDisplay equality, so a fresh wrapper for the same device
         * finds the listed row. A device that is not listed leaves the adapter unchanged.
         */
        public void deviceRemoved(final Device device) {
            if(isShowing()) {
                getOwnerActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        listAdapter.remove(new DeviceDisplay(device));
                    }
                });
            }
        }
    }

    /**
     * This same instance is stored on iptvApp in onCreate, so the next dialog can unbind it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast straight to the UPnP service, which gives access to its registry
            // and control point.
            upnpService = (AndroidUpnpService) service;

            // Clear the list
            listAdapter.clear();


            // Get ready for future device advertisements
            upnpService.getRegistry().addListener(registryListener);

            // Now add all devices to the list we already know about
            for (Device device : upnpService.getRegistry().getDevices()) {
                // The listener is registered before known devices are copied, so a device that
                // arrives in between is not missed. A device seen twice is simply replaced in
                // place by deviceAdded.
                registryListener.deviceAdded(device);
            }

            // Search asynchronously for all devices
            upnpService.getControlPoint().search();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only clears the reference. The list keeps its rows, and dismiss then skips removing
            // the listener.
            upnpService = null;
        }
    };
}
