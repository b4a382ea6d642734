/*
 * Parses an XML playlist with a SAX handler that builds one entry per entry element, then passes
 * each to parseEntry. The handler keeps the entry that is open and the text read since the last
 * element start. An entry is kept only if it has an address by the time it ends. All entries are
 * gathered before any reaches parseEntry, so a document that fails to parse adds nothing to the
 * playlist.
 */
package com.zallalio.playlistparser.parser;

import com.zallalio.playlistparser.playlist.Playlist;
import com.zallalio.playlistparser.playlist.PlaylistEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML playlist whose entries are elements holding a title element and an address, given as an
 * element's text or, when uriAttribute is set, as that attribute of the element. Tag names match
 * without case. Each entry goes through parseEntry, since one may itself be a playlist.
 */
public abstract class XmlEntryParser extends AbstractParser {

    /**
     * Lower-case names, compared with what tag(...) returns. A null uriAttribute means the address
     * is the uriTag element's text.
     */
    private final String entryTag, titleTag, uriTag, uriAttribute;

    protected XmlEntryParser(String entryTag, String titleTag, String uriTag, String uriAttribute) {
        this.entryTag = entryTag;
        this.titleTag = titleTag;
        this.uriTag = uriTag;
        this.uriAttribute = uriAttribute;
    }

    @Override
    public void parse(String uri, InputStream stream, Playlist playlist, String encoding) throws IOException, SAXException {
        final List<PlaylistEntry> entries = new ArrayList<>();
        try {
            // The default factory is not namespace-aware, so localName can be empty, and names are
            // read from qName instead.
            SAXParserFactory.newInstance().newSAXParser().parse(stream, new DefaultHandler() {
                private PlaylistEntry entry;
                private final StringBuilder text = new StringBuilder();

                @Override
                public void startElement(String namespace, String localName, String qName, Attributes attributes) {
                    String tag = tag(qName);
                    // Cleared at every element start, so an element's text at its end holds only
                    // what followed its last child's start.
                    text.setLength(0);
                    // A new entry start replaces any entry still open, and that earlier entry is
                    // dropped.
                    if (tag.equals(entryTag)) {
                        entry = new PlaylistEntry();
                    } else if (entry != null && tag.equals(uriTag) && uriAttribute != null
                            && entry.get(PlaylistEntry.URI) == null) {
                        for (int i = 0; i < attributes.getLength(); i++)
                            if (tag(attributes.getQName(i)).equals(uriAttribute))
                                entry.set(PlaylistEntry.URI, attributes.getValue(i).trim());
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    text.append(ch, start, length);
                }

                @Override
                public void endElement(String namespace, String localName, String qName) {
                    String tag = tag(qName);
                    // Elements outside an entry, such as a playlist-level title, are ignored.
                    if (entry == null)
                        return;
                    if (tag.equals(entryTag)) {
                        // An entry that never got an address is dropped here.
                        if (entry.get(PlaylistEntry.URI) != null)
                            entries.add(entry);
                        entry = null;
                    } else if (tag.equals(titleTag)) {
                        entry.set(PlaylistEntry.PLAYLIST_METADATA, text.toString().trim());
                    } else if (tag.equals(uriTag) && uriAttribute == null) {
                        entry.set(PlaylistEntry.URI, text.toString().trim());
                    }
                }
            });
        } catch (ParserConfigurationException e) {
            // Wrapped so the failure fits the declared SAXException.
            throw new SAXException(e);
        }
        for (PlaylistEntry entry : entries) {
            if (entry.get(PlaylistEntry.PLAYLIST_METADATA) == null)
                entry.set(PlaylistEntry.PLAYLIST_METADATA, entry.get(PlaylistEntry.URI));
            parseEntry(entry, playlist, encoding);
        }
    }

    /**
     * The lower-case name without its namespace prefix.
     */
    private static String tag(String qName) {
        // With no colon, indexOf gives -1 and the whole name is kept. "ns:Location" becomes
        // "location".
        return qName.substring(qName.indexOf(':') + 1).toLowerCase();
    }
}
