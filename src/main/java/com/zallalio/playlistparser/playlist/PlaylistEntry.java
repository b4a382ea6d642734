package com.zallalio.playlistparser.playlist;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of a playlist, as named values: URI is where it plays from, PLAYLIST_METADATA its
 * title.
 */
public class PlaylistEntry {

    public static final String URI = "uri";
    public static final String PLAYLIST_METADATA = "playlist_metadata";

    private final Map<String, String> values = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void set(String key, String value) {
        values.put(key, value);
    }
}
