package com.zallalio.playlistparser.parser;

/**
 * XSPF: each track element has a title and a location, the address.
 */
public class XSPFParser extends XmlEntryParser {

    public XSPFParser() {
        super("track", "title", "location", null);
    }
}
