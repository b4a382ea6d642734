/*
 * Gives parsers a shared way to expand one playlist entry. The entry's URI is handed to a new
 * AutoDetectParser, which adds whatever it finds to the same playlist. If that parse throws an
 * I/O, SAX or parser exception, the entry itself is added unchanged.
 */
package com.zallalio.playlistparser.parser;

import com.zallalio.playlistparser.exception.JPlaylistParserException;
import com.zallalio.playlistparser.playlist.Playlist;
import com.zallalio.playlistparser.playlist.PlaylistEntry;

import java.io.IOException;

import org.xml.sax.SAXException;

public abstract class AbstractParser implements Parser {

    protected void parseEntry(PlaylistEntry aPlaylistEntry, Playlist aPlaylist,String fileEncoding) {

        try {
            AutoDetectParser lParser = new AutoDetectParser();
            lParser.parse(aPlaylistEntry.get(PlaylistEntry.URI), aPlaylist,fileEncoding);
        } catch (IOException | SAXException | JPlaylistParserException e) {
            aPlaylist.add(aPlaylistEntry);
        }
    }
}
