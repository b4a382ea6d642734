package com.zallalio.playlistparser.parser;

import com.zallalio.playlistparser.exception.JPlaylistParserException;
import com.zallalio.playlistparser.playlist.Playlist;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * Reads one playlist format from a stream and adds its entries to a playlist. uri is where the
 * stream came from.
 */
public interface Parser {

    void parse(String uri, InputStream stream, Playlist playlist, String encoding)
            throws IOException, SAXException, JPlaylistParserException;
}
