package com.zallalio.playlistparser.parser;

/**
 * ASX: each entry element has a title and a ref whose href is the address.
 */
public class ASXParser extends XmlEntryParser {

    public ASXParser() {
        super("entry", "title", "ref", "href");
    }
}
