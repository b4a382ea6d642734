/*
 * Checks AutoDetectParser on small in-memory playlists in each format it reads. parse wraps a
 * UTF-8 string with a URI and an optional content type and fills a new Playlist, and assertEntries
 * compares each entry's playlist_metadata and uri values in order. The tests cover how the format
 * is chosen, how M3U titles and option lines are read, how nested playlists are expanded from real
 * temporary files, and that content which is not a playlist is refused.
 */
package com.zallalio.playlistparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zallalio.playlistparser.exception.JPlaylistParserException;
import com.zallalio.playlistparser.parser.AutoDetectParser;
import com.zallalio.playlistparser.playlist.Playlist;
import com.zallalio.playlistparser.playlist.PlaylistEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class PlaylistParserTest {

    /**
     * JUnit creates a new folder before each test and deletes it afterwards, so the files written
     * by file() never outlive one test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call fills its own Playlist, so entries from one parse never reach another assertion;
     * contentType may be null, which leaves the choice of format to the URI and the content.
     */
    private static Playlist parse(String uri, String contentType, String content) throws Exception {
        Playlist playlist = new Playlist();
        new AutoDetectParser().parse(uri, contentType,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), playlist);
        return playlist;
    }

    /**
     * Takes alternating title and URI strings; the size check runs first, so a missing or extra
     * entry fails before any field is compared (four strings expect exactly two entries, and an
     * odd trailing string is dropped by the integer halving).
     */
    private static void assertEntries(Playlist playlist, String... titleAndUri) {
        assertEquals(titleAndUri.length / 2, playlist.getPlaylistEntries().size());
        for (int i = 0; i < titleAndUri.length / 2; i++) {
            PlaylistEntry entry = playlist.getPlaylistEntries().get(i);
            assertEquals(titleAndUri[2 * i], entry.get("playlist_metadata"));
            assertEquals(titleAndUri[2 * i + 1], entry.get("uri"));
        }
    }

    private File file(String name, String content) throws Exception {
        File f = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    @Test
    public void m3uTakesTheTitleAfterItsAttributesAndKeepsStreamsAsTheyAre() throws Exception {
        // The byte-order mark, the comma inside the quoted tvg-name and the #EXTVLCOPT line must
        // not disturb the entry; its title is the text after the comma that follows the
        // attributes.
        Playlist playlist = parse("http://h/list.m3u", null, "\uFEFF#EXTM3U\n"
                + "#EXTINF:-1 tvg-name=\"A, B\" group-title=\"News\",News 24\n"
                + "#EXTVLCOPT:network-caching=1000\n"
                + "http://h/news.m3u8\n\n"
                + "http://h/plain\n");
        // The line with no #EXTINF before it becomes an entry whose title is its own URI, and the
        // blank line adds no entry.
        assertEntries(playlist, "News 24", "http://h/news.m3u8", "http://h/plain", "http://h/plain");
    }

    @Test
    public void formatComesFromContentTypeThenExtensionThenContent() throws Exception {
        // One M3U body fed four ways: a content type with a charset parameter still wins over a
        // URI with no extension; a text/plain type falls back to the extension, matched regardless
        // of case and ahead of the query; an octet-stream type and no extension leave the #EXTM3U
        // header to decide; with no type, the [playlist] header marks PLS.
        String m3u = "#EXTINF:0,One\nhttp://h/1\n";
        assertEntries(parse("http://h/get?id=1", "audio/x-mpegurl; charset=utf-8", m3u), "One", "http://h/1");
        assertEntries(parse("http://h/list.M3U8?token=x", "text/plain", m3u), "One", "http://h/1");
        assertEntries(parse("http://h/get", "application/octet-stream", "#EXTM3U\n" + m3u), "One", "http://h/1");
        assertEntries(parse("http://h/get", null, "[playlist]\nFile1=http://h/1\nTitle1=One\n"), "One", "http://h/1");
    }

    @Test
    public void plsAsxAndXspfEntriesInOrder() throws Exception {
        // File2 comes before File1, among NumberOfEntries and Version lines; the expected order
        // follows the entry numbers, not the line order.
        assertEntries(parse("http://h/list.pls", null,
                "[playlist]\nNumberOfEntries=2\nFile2=http://h/2\nTitle2=Two\nFile1=http://h/1\nTitle1=One\nVersion=2\n"),
                "One", "http://h/1", "Two", "http://h/2");
        // Tag and attribute names are matched regardless of case, the list's own TITLE does not
        // become an entry title, and the entry without a title falls back to its URI.
        assertEntries(parse("http://h/list.asx", null, "<ASX version=\"3.0\"><TITLE>All</TITLE>"
                + "<ENTRY><TITLE>One</TITLE><REF HREF=\"http://h/1\"/></ENTRY>"
                + "<Entry><Ref href=\"http://h/2\"/></Entry></ASX>"),
                "One", "http://h/1", "http://h/2", "http://h/2");
        // The &amp; entity must come out as a plain ampersand.
        assertEntries(parse("http://h/list.xspf", null, "<?xml version=\"1.0\"?>"
                + "<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\"><trackList>"
                + "<track><title>One &amp; Two</title><location>http://h/1</location></track>"
                + "</trackList></playlist>"),
                "One & Two", "http://h/1");
    }

    @Test
    public void nestedPlaylistEntriesAreExpanded() throws Exception {
        File inner = file("inner.m3u", "#EXTINF:-1,Inner\nhttp://h/inner\n");
        // File1 points to the real M3U file, File2 is a plain stream and File3 names a file that
        // does not exist.
        Playlist playlist = parse("http://h/list.pls", null, "[playlist]\nFile1=" + inner.getPath()
                + "\nTitle1=Nested\nFile2=http://h/stream.ts\nTitle2=Stream\nFile3=" + folder.getRoot() + "/gone.m3u\n");
        // The nested entry is replaced by the inner list's entry and title, and the missing file
        // stays an entry with its path as title instead of failing the parse.
        assertEntries(playlist, "Inner", "http://h/inner", "Stream", "http://h/stream.ts",
                folder.getRoot() + "/gone.m3u", folder.getRoot() + "/gone.m3u");
    }

    @Test
    public void anM3u8EntryIsOneStreamNotANestedPlaylist() throws Exception {
        // An HLS media playlist with a target duration and segment lines; the entry must keep
        // pointing at it rather than be expanded into its segments.
        File live = file("live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nsegment1.ts\n#EXTINF:10,\nsegment2.ts\n");
        assertEntries(parse("http://h/list.xspf", null, "<?xml version=\"1.0\"?>"
                + "<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\"><trackList>"
                + "<track><title>Live</title><location>" + live.getPath() + "</location></track>"
                + "</trackList></playlist>"),
                "Live", live.getPath());
    }

    @Test
    public void contentThatIsNoPlaylistIsRefused() throws Exception {
        try {
            // An HTML page served as text/html must raise JPlaylistParserException; fail() is
            // reached only if parse returns.
            parse("http://h/index.html", "text/html", "<html><body>Not found</body></html>");
            fail();
        } catch (JPlaylistParserException expected) {
        }
        try {
            // The path overload with a charset must refuse a .ts file even though its content
            // starts with #EXTM3U.
            new AutoDetectParser().parse(file("video.ts", "#EXTM3U\n").getPath(), new Playlist(), "UTF-8");
            fail();
        } catch (JPlaylistParserException expected) {
        }
    }
}
