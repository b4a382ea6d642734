/*
 * Tests the programme-guide flow end to end under Robolectric: a gzipped XMLTV document is built
 * from the current clock and served over loopback. `ParserService` is run on it with the service's
 * intent, and the player's EPG bar, channel list, detail pages and settings dialog are then
 * checked against it. `playWithGuide` must run first in the UI tests because it starts the server,
 * the player and the download that the later steps wait on. `openGuide` then retries the list
 * button until the guide fragment exists. The last three tests feed the same document to
 * `XmlTvParser` and `Utils` directly, with no activity.
 */
package com.zallalio.iptv_player;

import static com.zallalio.iptv_player.TestUtil.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zallalio.iptv_player.model.EpgInfo;
import com.zallalio.iptv_player.ui.VideoActivity;
import com.zallalio.iptv_player.utils.Utils;
import com.zallalio.iptv_player.widgets.SettingEPGDialog;
import com.zallalio.iptv_player.widgets.ViewTvProgramm;
import com.zallalio.iptv_player.widgets.detailEpgDialog;
import com.zallalio.xmltv.ParserService;
import com.zallalio.xmltv.XmlTvParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * Writes XMLTV timestamps as local date and time followed by a numeric zone offset, so the
     * parser can turn each back into the same instant.
     */
    private static final SimpleDateFormat XMLTV = new SimpleDateFormat("yyyyMMddHHmmss Z");
    /**
     * Set only by tests that serve files; `tearDown` stops it when it is non-null.
     */
    private HttpServer server;
    /**
     * Kept so `readTheGuideOfAChannel` can recreate the same activity that `playWithGuide` opened.
     */
    private ActivityController<VideoActivity> player;

    /** A guide with News and Music, whose programmes run from minutes before now to after it. */
    static String guide() {
        // Every time is relative to the moment the guide is built. "Morning News" runs from 30
        // minutes before to 30 after, so it is on air; "Weather" follows it for an hour. The "Bad"
        // entry has unparsable dates and is expected to be dropped, leaving three programmes with
        // "Charts" at index 2.
        long now = System.currentTimeMillis(), min = 60000;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>"
                + "<channel id=\"news.de\"><display-name>News</display-name><display-name>N</display-name></channel>"
                + "<channel id=\"music.de\"><display-name>Music</display-name></channel>"
                + programme("news.de", now - 30 * min, now + 30 * min, "Morning News")
                + programme("news.de", now + 30 * min, now + 90 * min, "Weather")
                + "<programme start=\"yesterday\" stop=\"today\" channel=\"news.de\"><title>Bad</title></programme>"
                + programme("music.de", now - 10 * min, now + 10 * min, "Charts")
                + "</tv>";
    }

    static String programme(String channel, long start, long stop, String title) {
        // Each programme gets a description "About <title>" and the single category "Show", which
        // the parser test reads back.
        return "<programme start=\"" + XMLTV.format(new Date(start)) + "\" stop=\"" + XMLTV.format(new Date(stop))
                + "\" channel=\"" + channel + "\"><title>" + title + "</title><desc>About " + title
                + "</desc><category>Show</category></programme>";
    }

    /**
     * Compresses the text as UTF-8 gzip, the form the served guide file takes.
     */
    private static byte[] gzip(String s) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream must be closed before the bytes are read, because closing writes the gzip
        // trailer; without it the archive would be cut short.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @After
    public void tearDown() {
        // Stops the loopback server with no delay so the next test can serve again.
        if (server != null)
            server.stop(0);
    }

    /** Plays News, picks a guide source in the player, and runs the guide download from loopback. */
    private VideoActivity playWithGuide(String path) throws Exception {
        // Only "/guide.xml.gz" is served, so a test asking for any other path gets a download that
        // cannot succeed.
        server = serve(Collections.singletonMap("/guide.xml.gz", gzip(guide())));
        // News is favourite 0 and is opened; Sport is in the playlist but has no guide channel.
        player = PlayerTest.play(0, "News", "Sport");
        VideoActivity video = player.get();
        // With the guide off, the list button opens the source-choice dialog rather than the
        // channel list.
        video.findViewById(R.id.bt_open_list).performClick();
        idle(300);
        ListView sources = ((SettingEPGDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.list);
        // Before any choice the guide is off; the first country can be chosen like any other.
        assertEquals("None", sources.getAdapter().getItem(sources.getCheckedItemPosition()));
        assertEquals("Albania", sources.getAdapter().getItem(1));
        // Choosing item 1 (Albania) starts `ParserService` with that country's address, checked
        // next.
        shadowOf(sources).performItemClick(1);

        Intent parse = startedService(ParserService.class);
        assertEquals("http://epg.koditvepg.com/AL/guide.xml.gz", Utils.urlTvProgram(video));
        assertEquals(Utils.urlTvProgram(video), parse.getStringExtra("url"));
        // The guide's address is the service's input: here it points at this machine.
        parse.putExtra("url", url(server, path));
        // Runs the service's work in the test thread with the rewritten intent, so the download
        // and parse happen before this method returns.
        Robolectric.buildIntentService(ParserService.class, parse).create().handleIntent();
        return video;
    }

    private static ViewTvProgramm openGuide(final VideoActivity video) throws Exception {
        // The guide's channels are matched to the playlist off the main thread; the button waits.
        waitFor(() -> {
            // Controls hidden after a while come back with a tap, as for a user.
            if ((video.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0)
                PlayerTest.swipe(video.findViewById(R.id.frame_video), 160, 300, 300);
            video.findViewById(R.id.bt_open_list).performClick();
            idle(100);
            return video.getSupportFragmentManager().findFragmentByTag("tv") != null;
        });
        // Safe to cast and return only after `waitFor` has seen the fragment.
        return (ViewTvProgramm) video.getSupportFragmentManager().findFragmentByTag("tv");
    }

    @Test
    public void chooseAGuideSourceAndSeeTheProgrammeOnAir() throws Exception {
        final VideoActivity video = playWithGuide("/guide.xml.gz");
        // The EPG bar shows once the guide is parsed and News has been matched to a guide channel.
        waitFor(() -> video.findViewById(R.id.view_epg).getVisibility() == View.VISIBLE);
        String epg = ((TextView) video.findViewById(R.id.titleEpg)).getText().toString();
        assertTrue(epg, epg.endsWith("  Morning News"));
        android.widget.ProgressBar bar = video.findViewById(R.id.progressBarEpg);
        // The maximum is the programme length in seconds: 60 minutes is 3600. Progress is the
        // elapsed time, about 30 minutes or 1800 s, and the 1790–1810 window allows for seconds
        // passing during the test.
        assertEquals(3600, bar.getMax());
        assertTrue(bar.getProgress() >= 1790 && bar.getProgress() <= 1810);

        // An hour earlier, the programme on air is the next one.
        openGuide(video).getView().findViewById(R.id.setting).performClick();
        // The settings dialog holds both the source list and the time-shift picker.
        SettingEPGDialog settings = (SettingEPGDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) settings.findViewById(R.id.picker)).setValue(11);
        // Value 11 is the shift under which "Weather", starting 30 minutes from now, becomes the
        // programme on air.
        settings.findViewById(R.id.button_accept).performClick();
        idle(100);
        epg = ((TextView) video.findViewById(R.id.titleEpg)).getText().toString();
        assertTrue(epg, epg.endsWith("  Weather"));
    }

    @Test
    public void failedGuideDownloadShowsItsToastAndNoneTurnsTheGuideOff() throws Exception {
        // Asks for a path the server was not given, so the download fails.
        final VideoActivity video = playWithGuide("/missing.xml.gz");
        final String error = RuntimeEnvironment.getApplication().getString(R.string.error_load_tvprogram);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // The failure is also kept on the application, not only shown as a toast.
        assertTrue(iptvApp.get().isErrorLoad());

        // After the failure the list button offers the sources again.
        waitFor(() -> {
            // Same tap-to-show step as in `openGuide`; after a failure the list button reopens the
            // source dialog.
            if ((video.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0)
                PlayerTest.swipe(video.findViewById(R.id.frame_video), 160, 300, 300);
            video.findViewById(R.id.bt_open_list).performClick();
            idle(300);
            return ShadowDialog.getLatestDialog().isShowing();
        });
        // Item 0 is "None", which switches the guide off.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(0);
        idle(100);
        assertEquals(0, iptvApp.get().getPositionProgram());
        // Choosing None must not start another download.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(View.GONE, video.findViewById(R.id.view_epg).getVisibility());
    }

    @Test
    public void aCountryInTheGuidesSettingsReloadsTheGuideAndNoneTurnsItOff() throws Exception {
        final VideoActivity video = playWithGuide("/guide.xml.gz");
        waitFor(() -> video.findViewById(R.id.view_epg).getVisibility() == View.VISIBLE);
        openGuide(video).getView().findViewById(R.id.setting).performClick();
        // Item 2 is Argentina, which restarts the parser with its own address.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(2);
        assertEquals("http://epg.koditvepg.com/AR/guide.xml.gz", startedService(ParserService.class).getStringExtra("url"));

        // The EPG bar's loop started by the download has read the source by now.
        Thread.sleep(1400);
        // Counted now so the last assertion can show that turning the guide off adds no toast, for
        // example no load error from the loop.
        int toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
        openGuide(video).getView().findViewById(R.id.setting).performClick();
        // Choosing None again turns the guide off and starts no service.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        waitFor(() -> video.findViewById(R.id.view_epg).getVisibility() == View.GONE);
        assertEquals(0, iptvApp.get().getPositionProgram());
        assertEquals(toasts, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size());
    }

    @Test
    public void readTheGuideOfAChannel() throws Exception {
        final VideoActivity video = playWithGuide("/guide.xml.gz");
        waitFor(() -> video.findViewById(R.id.view_epg).getVisibility() == View.VISIBLE);
        ViewTvProgramm guide = openGuide(video);
        ListView channels = guide.getView().findViewById(R.id.listViewChannels);
        // At first only News is listed, the one playlist channel that matched the guide;
        // `checkAll` widens the list to 2 entries.
        assertEquals(1, channels.getAdapter().getCount());
        guide.getView().findViewById(R.id.checkAll).performClick();
        assertEquals(2, channels.getAdapter().getCount());

        // In portrait, the detail for a channel opens as a separate fragment tagged "tv2".
        detailEpgDialog detail = (detailEpgDialog) video.getSupportFragmentManager().findFragmentByTag("tv2");
        assertEquals("News", ((TextView) detail.getView().findViewById(R.id.title)).getText().toString());
        ViewPager days = detail.getView().findViewById(R.id.viewpager);
        assertTrue(days.getAdapter().getCount() >= 1);
        idle(100);
        // Each page of the `ViewPager` is one day; the first page's list must hold at least one
        // programme.
        ListView programmes = days.findViewById(R.id.listView);
        assertTrue(programmes.getAdapter().getCount() >= 1);

        // Recreated by the system, the player closes the channel list, which has lost its lists.
        player.recreate();
        idle(100);
        assertNull(player.get().getSupportFragmentManager().findFragmentByTag("tv"));
    }

    @Test
    public void aNewDaysGuideFromTheSameSourceReplacesTheOneLoaded() throws Exception {
        // A mutable map is served so the file's content can be replaced between the two downloads.
        Map<String, byte[]> files = new HashMap<>();
        files.put("/guide.xml.gz", gzip(guide()));
        server = serve(files);
        Intent intent = new Intent().putExtra("url", url(server, "/guide.xml.gz"));
        Robolectric.buildIntentService(ParserService.class, intent).create().handleIntent();
        // Parsing ends off the test thread, so the test waits for the listing to be stored on the
        // application.
        waitFor(() -> iptvApp.get().TvList != null);

        // Only the Charts title changes, so index 2 shows which download's listing is stored.
        files.put("/guide.xml.gz", gzip(guide().replace("Charts", "Hits")));
        // The stored last-load value is changed before the second run, so that run is not taken as
        // a load of the same guide already held.
        iptvApp.get().setLastLoad("yesterday");
        Robolectric.buildIntentService(ParserService.class, intent).create().handleIntent();
        waitFor(() -> {
            XmlTvParser.TvListing guide = iptvApp.get().TvList;
            return guide != null && "Hits".equals(guide.programs.get(2).title);
        });
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheGuideShowsDaysBesideTheChannels() throws Exception {
        final VideoActivity video = playWithGuide("/guide.xml.gz");
        waitFor(() -> video.findViewById(R.id.view_epg).getVisibility() == View.VISIBLE);
        ViewTvProgramm guide = openGuide(video);
        // In landscape no "tv2" fragment opens; the days `ViewPager` sits in the guide fragment
        // itself.
        assertNull(video.getSupportFragmentManager().findFragmentByTag("tv2"));
        ViewPager days = guide.getView().findViewById(R.id.viewpager);
        idle(100);
        assertTrue(days.getAdapter().getCount() >= 1);
        ListView programmes = days.findViewById(R.id.listView);
        assertTrue(programmes.getAdapter().getCount() >= 1);

        // The settings panel is higher than the screen: it scrolls to OK, whole, which applies
        // the changed time shift.
        guide.getView().findViewById(R.id.setting).performClick();
        idle(100);
        SettingEPGDialog settings = (SettingEPGDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = settings.findViewById(R.id.picker);
        picker.setValue(11);
        View ok = settings.findViewById(R.id.button_accept);
        // The OK button's grandparent is cast to `ScrollView` here; it is the scrolling panel of
        // the dialog.
        ScrollView panel = (ScrollView) ok.getParent().getParent();
        // A drag on the list moves its entries, not the panel.
        ListView sources = settings.findViewById(R.id.list);
        // A drag upward of 130 pixels starting inside the list must raise its first visible entry
        // and leave the panel's scroll at 0.
        int first = sources.getFirstVisiblePosition();
        int[] at = new int[2];
        sources.getLocationOnScreen(at);
        PlayerTest.swipe(settings.getWindow().getDecorView(), at[0] + 50, at[1] + 140, at[1] + 10);
        assertTrue(sources.getFirstVisiblePosition() > first);
        assertEquals(0, panel.getScrollY());
        panel.fullScroll(View.FOCUS_DOWN);
        idle(100);
        ok.getLocationOnScreen(at);
        int height = ok.getHeight(), wheel = picker.getHeight();
        // Measuring again with no limits gives each view's natural height. Equal heights show that
        // neither the OK button nor the picker wheel was squeezed to fit the screen.
        ok.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        picker.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(height > 0 && height == ok.getMeasuredHeight() && wheel == picker.getMeasuredHeight());
        // After `fullScroll`, the whole of OK lies inside the dialog window.
        assertTrue(at[1] >= 0 && at[1] + height <= settings.getWindow().getDecorView().getHeight());
        ok.performClick();
        idle(100);
        String epg = ((TextView) video.findViewById(R.id.titleEpg)).getText().toString();
        assertTrue(epg, epg.endsWith("  Weather"));
    }

    /**
     * Parses text as UTF-8 bytes, as the service would read a downloaded file.
     */
    private static XmlTvParser.TvListing parse(String xml) {
        return XmlTvParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void xmlTvChannelsAndProgrammesAreReadAndBadDatesSkipped() {
        XmlTvParser.TvListing listing = parse(guide());
        // Only the first display name is kept: News has two, and "News" is the one read.
        assertEquals(2, listing.channels.size());
        assertEquals("news.de", listing.channels.get(0).id);
        assertEquals("News", listing.channels.get(0).displayName);
        assertEquals(3, listing.programs.size());
        XmlTvParser.XmlTvProgram first = listing.programs.get(0);
        assertEquals("Morning News", first.title);
        assertEquals("About Morning News", first.description);
        assertArrayEquals(new String[]{"Show"}, first.category);
        // 3600000 ms is the 60 minutes between the programme's start and stop.
        assertEquals(3600000, first.getDurationMillis());
        assertEquals("Charts", listing.programs.get(2).title);
        try {
            // A document that is not XMLTV must fail with an `Error`, which is caught here;
            // returning normally reaches `fail()`.
            parse("<html><body/></html>");
            fail();
        } catch (Error expected) {
        }
    }

    @Test
    public void channelIdMatchesTheWholeNameWithoutCase() {
        iptvApp.get().TvList = parse(guide());
        // A playlist name matches a guide channel only as a whole, ignoring case: "NEWS" finds
        // news.de, while the prefix "New" and null find nothing.
        assertEquals("news.de", Utils.getChannelId("NEWS"));
        assertNull(Utils.getChannelId("New"));
        assertNull(Utils.getChannelId(null));
    }

    @Test
    public void epgInfoIsTheProgrammeOnAirAfterTheTimeShift() {
        iptvApp.get().TvList = parse(guide());
        long now = System.currentTimeMillis();
        // Reads the listing set on the application just above, with no time shift yet.
        EpgInfo info = Utils.getEpgInfo(RuntimeEnvironment.getApplication(), "news.de");
        assertEquals("Morning News", info.getName());
        assertEquals(3600, info.getMax());
        // Today's times in milliseconds do not fit in an int.
        assertTrue(Math.abs(now - 30 * 60000 - info.getStart()) < 60000);

        // Shift 11 is the same value the settings picker uses in the UI tests.
        iptvApp.get().setPositionTimeShift(11);
        info = Utils.getEpgInfo(RuntimeEnvironment.getApplication(), "news.de");
        assertEquals("Weather", info.getName());
        assertTrue(Math.abs(now - 30 * 60000 - info.getStart()) < 60000);

        // For a channel with no programmes, an `EpgInfo` is still returned, but with a null name.
        assertNull(Utils.getEpgInfo(RuntimeEnvironment.getApplication(), "sport.de").getName());
    }
}
