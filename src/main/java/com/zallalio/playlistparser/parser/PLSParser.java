/*
 * Reads key=value lines into one entry per number N, collected in a map, then passes on each entry
 * that has an address.
 */
package com.zallalio.playlistparser.parser;

import com.zallalio.playlistparser.playlist.Playlist;
import com.zallalio.playlistparser.playlist.PlaylistEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * PLS: FileN is entry N's address and TitleN its title. Entries go in the order of N, each through
 * parseEntry, since one may itself be a playlist.
 */
public class PLSParser extends AbstractParser {

    @Override
    public void parse(String uri, InputStream stream, Playlist playlist, String encoding) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, encoding));
        // TreeMap orders by integer N, so File10 comes after File2, not before it.
        Map<Integer, PlaylistEntry> entries = new TreeMap<>();
        String line;
        while ((line = reader.readLine()) != null) {
            int eq = line.indexOf('=');
            if (eq == -1)
                continue;
            // Keys are lowercased, so File1 and file1 fill the same entry.
            String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
            String value = line.substring(eq + 1).trim();
            String name = key.startsWith("file") ? PlaylistEntry.URI
                    : key.startsWith("title") ? PlaylistEntry.PLAYLIST_METADATA : null;
            if (name == null)
                continue;
            try {
                // The number follows the 4 letters of "file" or the 5 of "title": "Title3" gives
                // 3. A repeated key overwrites the earlier value.
                int n = Integer.parseInt(key.substring(name.equals(PlaylistEntry.URI) ? 4 : 5));
                if (!entries.containsKey(n))
                    entries.put(n, new PlaylistEntry());
                entries.get(n).set(name, value);
            } catch (NumberFormatException e) {
                // Not a numbered key, such as NumberOfEntries.
            }
        }
        for (PlaylistEntry entry : entries.values()) {
            // An entry with a title but no File line is dropped.
            if (entry.get(PlaylistEntry.URI) == null)
                continue;
            // Without a title, the address is also used as the title.
            if (entry.get(PlaylistEntry.PLAYLIST_METADATA) == null)
                entry.set(PlaylistEntry.PLAYLIST_METADATA, entry.get(PlaylistEntry.URI));
            parseEntry(entry, playlist, encoding);
        }
    }
}
