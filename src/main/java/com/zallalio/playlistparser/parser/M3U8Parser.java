package com.zallalio.playlistparser.parser;

import com.zallalio.playlistparser.playlist.Playlist;

import java.io.IOException;
import java.io.InputStream;

/**
 * M3U8: an M3U list that is always UTF-8, whatever encoding is asked for.
 */
public class M3U8Parser extends M3UParser {

    @Override
    public void parse(String uri, InputStream stream, Playlist playlist, String encoding) throws IOException {
        super.parse(uri, stream, playlist, "UTF-8");
    }
}
