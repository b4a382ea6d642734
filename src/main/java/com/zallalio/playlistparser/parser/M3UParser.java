package com.zallalio.playlistparser.parser;

import com.zallalio.playlistparser.playlist.Playlist;
import com.zallalio.playlistparser.playlist.PlaylistEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * M3U: each line that is not a comment is an entry, titled by the #EXTINF line before it. Entries
 * are added as they are: in an IPTV list even an .m3u8 entry is a stream.
 */
public class M3UParser extends AbstractParser {

    private static final String EXTINF = "#EXTINF:";

    @Override
    public void parse(String uri, InputStream stream, Playlist playlist, String encoding) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, encoding));
        String title = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.replace("\uFEFF", "").trim();
            if (line.isEmpty())
                continue;
            if (line.startsWith("#")) {
                if (line.toUpperCase().startsWith(EXTINF))
                    title = title(line);
                continue;
            }
            PlaylistEntry entry = new PlaylistEntry();
            entry.set(PlaylistEntry.URI, line);
            // A line without #EXTINF is titled by its own address.
            entry.set(PlaylistEntry.PLAYLIST_METADATA, title == null ? line : title);
            playlist.add(entry);
            title = null;
        }
    }

    /**
     * The title follows the first comma that is not inside a quoted attribute value, e.g.
     * #EXTINF:-1 tvg-name="A, B",News gives "News".
     */
    private static String title(String extinf) {
        boolean quoted = false;
        for (int i = EXTINF.length(); i < extinf.length(); i++) {
            char c = extinf.charAt(i);
            if (c == '"')
                quoted = !quoted;
            else if (c == ',' && !quoted)
                return extinf.substring(i + 1).trim();
        }
        return "";
    }
}
