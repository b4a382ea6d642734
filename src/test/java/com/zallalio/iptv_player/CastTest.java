/*
 * Drives casting end to end under Robolectric. Each bindService call the app makes for
 * BrowserUpnpService gets a binder the test created, so devices the test adds to that registry
 * show up in the cast dialog. The tests open the dialog from a channel list or from a favorite's
 * menu and pick a renderer. They then run the CastService the app started and steer it with
 * intents, reading the renderer's transport state, URI and metadata, and the service's
 * notification. A default uncaught-exception handler, set before each test, collects failures on
 * Cling control point threads, and the teardown fails the test if any were seen.
 */
package com.zallalio.iptv_player;

import static com.zallalio.iptv_player.TestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.iptv_player.model.CastConnected;
import com.zallalio.iptv_player.model.Channel;
import com.zallalio.iptv_player.model.TrackMetadata;
import com.zallalio.iptv_player.service.BrowserUpnpService;
import com.zallalio.iptv_player.service.CastService;
import com.zallalio.iptv_player.ui.MainActivity;
import com.zallalio.iptv_player.ui.fragments.ChannelsFragment;
import com.zallalio.iptv_player.ui.fragments.FavoritePageFragment;
import com.zallalio.iptv_player.ui.fragments.ManagerPageFragment;
import com.zallalio.iptv_player.widgets.CastDialog;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceId;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CastTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Copy-on-write, because the handler adds from other threads while the teardown reads the
     * list.
     */
    private final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler handler;
    private AndroidUpnpService upnp;

    @Before
    public void bindUpnp() {
        // onBind is called directly to get the binder that the app and the test share.
        upnp = (AndroidUpnpService) Robolectric.buildService(BrowserUpnpService.class).create().get().onBind(null);
        ComponentName name = new ComponentName(app, BrowserUpnpService.class);
        // Any bindService call for this component now gets this same binder, so devices added to
        // its registry below reach the app's dialog.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(name), name, (IBinder) upnp);
        // An exception on the control point's thread would end the app on a device. Those of threads
        // that earlier tests left running go on to the usual handler.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // Matches the control point package name anywhere in the stack trace text. Any other
        // exception goes to the handler saved above, when there is one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (Arrays.toString(e.getStackTrace()).contains(ControlPoint.class.getPackage().getName()))
                uncaught.add(e);
            else if (handler != null)
                handler.uncaughtException(thread, e);
        });
    }

    @After
    public void noExceptionOnOtherThreads() {
        // Restored before the assertion, so a failing test still leaves the previous handler in
        // place.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // Compared as text so that a failure message lists the collected exceptions.
        assertEquals("[]", uncaught.toString());
    }

    /**
     * Waits for the cast dialog to list the renderer its search finds after the devices known
     * before it, and picks it.
     */
    private static void pickRenderer(final int known) throws Exception {
        // Takes the most recently shown dialog to be the cast dialog.
        final CastDialog dialog = (CastDialog) ShadowDialog.getLatestDialog();
        final ListView devices = dialog.findViewById(R.id.list);
        // known is the number of devices listed before the renderer. With known 1, the renderer is
        // awaited at position 1, after the media server.
        waitFor(() -> devices.getAdapter().getCount() == known + 1);
        assertEquals("Media Renderer (stand-in)", devices.getAdapter().getItem(known).toString());
        shadowOf(devices).performItemClick(known);
        // Picking a renderer that can play closes the dialog.
        idle(1000);
        assertFalse(dialog.isShowing());
    }

    private static Service renderer() {
        // The service of the app's current cast route, from which the tests read transport state,
        // URI and metadata.
        return iptvApp.get().castRoute.getService();
    }

    /** Runs the CastService the app started, as the system would. */
    private ServiceController<CastService> castService() {
        // Takes the intent the app passed to startService and checks that it asks for the
        // foreground start.
        Intent start = startedService(CastService.class);
        assertEquals(CastService.STARTFOREGROUND_ACTION, start.getAction());
        // Uses start id 1. Later commands use 2 and 3.
        return Robolectric.buildService(CastService.class, start).create().startCommand(0, 1);
    }

    private View notificationView() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(CastService.FOREGROUND_SERVICE);
        // Returns null once the notification is gone. Otherwise its big content view is inflated
        // into a throwaway parent so its views can be read.
        return n == null ? null : n.bigContentView.apply(app, new FrameLayout(app));
    }

    private int playIcon() {
        // The drawable resource the play button was created from, compared with R.drawable ids.
        return shadowOf(((ImageView) notificationView().findViewById(R.id.bt_play)).getDrawable()).getCreatedFromResId();
    }

    private void command(ServiceController<CastService> service, String action, final String state) throws Exception {
        // Delivered to the same running service as a new start command.
        service.withIntent(new Intent(app, CastService.class).setAction(action)).startCommand(0, 2);
        waitFor(() -> state.equals(renderer().getTransportState()));
        // The icon changes once the service has heard the renderer's answer.
        final int icon = Service.PAUSED.equals(state) ? R.drawable.ic_button_play : R.drawable.ic_button_pause;
        // STOPPED short-circuits the check, so playIcon is not called once the notification may be
        // gone.
        waitFor(() -> Service.STOPPED.equals(state) || playIcon() == icon);
    }

    @Test
    public void connectToARendererFromAChannelList() throws Exception {
        File m3u = write(new File(folder.getRoot(), "tv.m3u"), "#EXTINF:-1,News\nhttp://127.0.0.1/news\n");
        // Stored as a local file, since the last argument is false.
        iptvApp.get().db.getPlaylist().insert("1", "TV", m3u.getPath(), false);
        // A media server is known too; it has no AVTransport and cannot play a channel.
        upnp.getRegistry().addDevice(new RemoteDevice("Media Server", new Service(new UDAServiceId("ContentDirectory"))));
        MainActivity activity = startApp();
        // Opening the playlist shows its channel list, with the cast button in its toolbar.
        row(list(fragment(activity, ManagerPageFragment.class)), 0).performClick();
        idle(100);
        View toolbar = fragment(activity, ChannelsFragment.class).getView();
        toolbar.findViewById(R.id.cast).performClick();

        final ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Two rows: the media server added above and the renderer the search finds.
        waitFor(() -> devices.getAdapter().getCount() == 2);
        assertEquals("Media Server", devices.getAdapter().getItem(0).toString());
        // Picking the server is refused with a toast, and the dialog stays open.
        shadowOf(devices).performItemClick(0);
        idle(100);
        assertEquals(app.getString(R.string.cannot_cast), ShadowToast.getTextOfLatestToast());
        assertFalse(iptvApp.get().castRoute.isConnected());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The renderer comes after the one known server, at position 1.
        pickRenderer(1);
        assertTrue(iptvApp.get().castRoute.isConnected());
        // The cast button switches to the connected icon.
        assertEquals(R.drawable.ic_android_cast_connected,
                shadowOf(((ImageButton) toolbar.findViewById(R.id.cast)).getDrawable()).getCreatedFromResId());

        // Opened again, the dialog takes over the app's one binding to the UPnP service.
        toolbar.findViewById(R.id.cast).performClick();
        idle(100);
        // A second binding would make this 2.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void castAChannelFromFavorites() throws Exception {
        // The ampersand tests escaping: the renderer's metadata holds &amp;, while the
        // notification title shows the plain text.
        iptvApp.get().db.getFavorites().insert(new Channel("News & Weather", 0, "http://127.0.0.1/news", null, false, 0));
        FavoritePageFragment favorites = fragment(startApp(), FavoritePageFragment.class);
        // The long press opens the row's menu, and fab3 there starts a cast.
        row(list(favorites), 0).performLongClick();
        idle(1000);
        favorites.getView().findViewById(R.id.fab3).performClick();
        // No devices were known before, so the renderer is at position 0.
        pickRenderer(0);

        // Picking the renderer made the app start CastService, which runs from here on.
        castService();
        waitFor(() -> Service.PLAYING.equals(renderer().getTransportState()));
        assertEquals("http://127.0.0.1/news", renderer().getTransportURI());
        assertTrue(renderer().getTransportMetaData().contains("<dc:title>News &amp; Weather</dc:title>"));
        idle(100);
        assertEquals("News & Weather", ((TextView) notificationView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void controlTheCastFromTheNotification() throws Exception {
        // Two favorites, so NEXT can move once and then has nowhere further to go.
        for (String name : new String[]{"One", "Two"})
            iptvApp.get().db.getFavorites().insert(new Channel(name, 0, "http://127.0.0.1/" + name, null, false, 0));
        FavoritePageFragment favorites = fragment(startApp(), FavoritePageFragment.class);
        row(list(favorites), 0).performLongClick();
        idle(1000);
        favorites.getView().findViewById(R.id.fab3).performClick();
        pickRenderer(0);
        ServiceController<CastService> service = castService();
        waitFor(() -> Service.PLAYING.equals(renderer().getTransportState()));
        idle(100);
        // While playing, the button offers pause.
        assertEquals(R.drawable.ic_button_pause, playIcon());

        // PLAY toggles: from playing it pauses, and from paused it plays.
        command(service, CastService.ACTION_PLAY, Service.PAUSED);
        assertEquals(R.drawable.ic_button_play, playIcon());
        command(service, CastService.ACTION_PLAY, Service.PLAYING);
        assertEquals(R.drawable.ic_button_pause, playIcon());

        // NEXT moves to channel Two and keeps playing.
        command(service, CastService.ACTION_NEXT, Service.PLAYING);
        waitFor(() -> "http://127.0.0.1/Two".equals(renderer().getTransportURI())
                && Service.PLAYING.equals(renderer().getTransportState()));
        assertEquals("Two", ((TextView) notificationView().findViewById(R.id.title)).getText().toString());
        // A second NEXT on the last channel stays on Two.
        command(service, CastService.ACTION_NEXT, Service.PLAYING);
        assertEquals("http://127.0.0.1/Two", renderer().getTransportURI());

        // STOP stops the renderer and removes the notification.
        command(service, CastService.ACTION_STOP, Service.STOPPED);
        waitFor(() -> notificationView() == null);
    }

    @Test
    public void aRefusalFromTheNotificationShowsWithNoActivityInFront() throws Exception {
        // The route is set directly with a fresh AVTransport service, so the service runs with no
        // dialog and no activity opened.
        iptvApp.get().castRoute = new CastConnected(upnp.getControlPoint(), new Service(new UDAServiceId("AVTransport")), true);
        Bundle bundle = new Bundle();
        // The service takes its channels from the app bundle, under the key "channels".
        bundle.putParcelableArrayList("channels", new ArrayList<>(Arrays.asList(new Channel("One", 0, "http://127.0.0.1/One", null, false, 0))));
        iptvApp.get().setBundle(bundle);
        // Built from a plain intent instead of one the app started.
        ServiceController<CastService> service = Robolectric.buildService(CastService.class,
                new Intent(app, CastService.class).setAction(CastService.STARTFOREGROUND_ACTION)).create().startCommand(0, 1);
        waitFor(() -> Service.PLAYING.equals(renderer().getTransportState()));
        idle(100);
        command(service, CastService.ACTION_PLAY, Service.PAUSED);

        // The renderer lost its media, so it refuses to play, and says so.
        renderer().setTransport(null, null);
        // Start id 3 follows the pause command's 2. The renderer's refusal must reach the user as
        // a toast.
        service.withIntent(new Intent(app, CastService.class).setAction(CastService.ACTION_PLAY)).startCommand(0, 3);
        waitFor(() -> "No media to play".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void trackMetadataEscapesItsValues() {
        // Quotes, angle brackets and ampersands in the title, and the ampersand in the address,
        // each come out as XML entities.
        String xml = new TrackMetadata("0", "Tom & \"Jerry\" <HD>", "", "", "", "http://h/a?b=1&c=2", "object.item.videoItem").getXML();
        assertTrue(xml.contains("<dc:title>Tom &amp; &quot;Jerry&quot; &lt;HD&gt;</dc:title>"));
        assertTrue(xml.contains(">http://h/a?b=1&amp;c=2</res>"));
        assertTrue(xml.contains("<upnp:class>object.item.videoItem</upnp:class>"));
    }
}
