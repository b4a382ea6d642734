/*
 * Holds one cast item's fields and renders them as a DIDL-Lite item, with every value escaped so
 * that a title containing "&" or "<" cannot break the XML.
 */
package com.zallalio.iptv_player.model;

/**
 * What a renderer is told about a cast item, as a DIDL-Lite document.
 */
public class TrackMetadata {

    private String id;
    private String title;
    private String creator;
    private String genre;
    private String artURI;
    private String res;
    private String itemClass;

    public TrackMetadata(String id, String title, String creator, String genre, String artURI, String res, String itemClass) {
        this.id = id;
        this.title = title;
        this.creator = creator;
        this.genre = genre;
        this.artURI = artURI;
        this.res = res;
        this.itemClass = itemClass;
    }

    /**
     * The item always has parentID "0" and restricted "1", and the wildcard protocolInfo leaves
     * the media type for the renderer to judge.
     */
    public String getXML() {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"" + escape(id) + "\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>" + escape(title) + "</dc:title>"
                + "<dc:creator>" + escape(creator) + "</dc:creator>"
                + "<upnp:genre>" + escape(genre) + "</upnp:genre>"
                + "<upnp:albumArtURI>" + escape(artURI) + "</upnp:albumArtURI>"
                + "<upnp:class>" + escape(itemClass) + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:*:*\">" + escape(res) + "</res>"
                + "</item></DIDL-Lite>";
    }

    private static String escape(String s) {
        // A null field becomes an empty element rather than the text "null".
        if (s == null)
            return "";
        // "&" is replaced first so that the entities added next are not escaped twice: "A & <B>"
        // becomes "A &amp; &lt;B&gt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
