/*
 * Chooses a Parser for a playlist and runs it into the given Playlist. The public four-argument
 * parse works on a stream the caller opens and closes; the three-argument one first checks the
 * uri's extension, then opens the file or URL itself and closes it. Both meet in the private
 * parse, which tries the content type, then the extension, then the first bytes. Every lookup ends
 * in forFormat, which makes a new parser per call.
 */
package com.zallalio.playlistparser.parser;

import com.zallalio.playlistparser.exception.JPlaylistParserException;
import com.zallalio.playlistparser.playlist.Playlist;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Picks the parser for a playlist: by its content type, else by the extension of its uri, else by
 * how its content starts.
 */
public class AutoDetectParser {

    private static final String DEFAULT_ENCODING = "UTF-8";
    /**
     * How many leading bytes forContent may read and then rewind.
     */
    private static final int SNIFF_BYTES = 512;
    /**
     * Keys are lowercase MIME types without parameters; values are format names that forFormat
     * knows.
     */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("audio/x-mpegurl", "m3u");
        TYPES.put("audio/mpegurl", "m3u");
        TYPES.put("application/x-mpegurl", "m3u");
        TYPES.put("application/vnd.apple.mpegurl", "m3u8");
        TYPES.put("audio/x-scpls", "pls");
        TYPES.put("video/x-ms-asf", "asx");
        TYPES.put("video/x-ms-asx", "asx");
        TYPES.put("application/xspf+xml", "xspf");
    }

    /**
     * The stream is left open for the caller, and the content is read as UTF-8.
     */
    public void parse(String uri, String contentType, InputStream stream, Playlist playlist)
            throws IOException, SAXException, JPlaylistParserException {
        parse(uri, contentType, stream, playlist, DEFAULT_ENCODING);
    }

    /**
     * Reads the playlist an entry points to. A uri whose extension is no playlist format is refused
     * before anything is read, so a plain stream is never downloaded here. An .m3u8 entry is
     * refused too: in an IPTV list it is a stream, as M3UParser treats it.
     */
    public void parse(String uri, Playlist playlist, String encoding)
            throws IOException, SAXException, JPlaylistParserException {
        Parser parser = forExtension(uri);
        if (parser == null || parser instanceof M3U8Parser)
            throw new JPlaylistParserException("Not a playlist: " + uri);
        // A uri containing "://" is opened as a URL, anything else as a local file path.
        InputStream stream = uri.contains("://") ? new URL(uri).openStream() : new FileInputStream(uri);
        // The finally block closes the stream even when parsing throws.
        try {
            parse(uri, null, stream, playlist, encoding);
        } finally {
            stream.close();
        }
    }

    private void parse(String uri, String contentType, InputStream stream, Playlist playlist, String encoding)
            throws IOException, SAXException, JPlaylistParserException {
        // Buffered so forContent can mark and reset; the same buffer goes to the parser, which
        // then reads from the first byte.
        BufferedInputStream in = new BufferedInputStream(stream);
        Parser parser = forContentType(contentType);
        if (parser == null)
            parser = forExtension(uri);
        if (parser == null)
            parser = forContent(in);
        if (parser == null)
            throw new JPlaylistParserException("Unknown playlist format: " + uri);
        parser.parse(uri, in, playlist, encoding);
    }

    private static Parser forContentType(String contentType) {
        if (contentType == null)
            return null;
        // "Audio/X-MpegURL; charset=UTF-8" becomes "audio/x-mpegurl", which gives m3u; an unlisted
        // type gives null and falls through to the extension.
        return forFormat(TYPES.get(contentType.split(";")[0].trim().toLowerCase(Locale.US)));
    }

    private static Parser forExtension(String uri) {
        if (uri == null)
            return null;
        String path = uri.split("[?#]")[0].toLowerCase(Locale.US);
        return forFormat(path.substring(path.lastIndexOf('.') + 1));
    }

    /** The parser for a format, named by its file extension; null for any other name. */
    private static Parser forFormat(String format) {
        if (format == null)
            return null;
        switch (format) {
            case "m3u":
                return new M3UParser();
            case "m3u8":
                return new M3U8Parser();
            case "pls":
                return new PLSParser();
            case "asx":
                return new ASXParser();
            case "xspf":
                return new XSPFParser();
            default:
                return null;
        }
    }

    private static Parser forContent(BufferedInputStream in) throws IOException {
        in.mark(SNIFF_BYTES);
        byte[] head = new byte[SNIFF_BYTES];
        int count = 0, read;
        // read may return fewer bytes than asked, so the loop keeps reading until 512 bytes or end
        // of stream.
        while (count < head.length && (read = in.read(head, count, head.length - count)) != -1)
            count += read;
        in.reset();
        // The sniffed text is decoded as UTF-8 whatever encoding was asked for, with any byte
        // order mark removed.
        String start = new String(head, 0, count, DEFAULT_ENCODING).replace("\uFEFF", "").trim();
        String lower = start.toLowerCase(Locale.US);
        // The M3U tags must be upper case while the other tests ignore case; the first match wins,
        // so text containing "<asx" is ASX even if it also has "<playlist".
        if (start.startsWith("#EXTM3U") || start.startsWith("#EXTINF"))
            return forFormat("m3u");
        if (lower.startsWith("[playlist]"))
            return forFormat("pls");
        if (lower.contains("<asx"))
            return forFormat("asx");
        if (lower.contains("<playlist"))
            return forFormat("xspf");
        return null;
    }
}
