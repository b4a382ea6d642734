package com.zallalio.iptv_player.model;

/**
 * A stored playlist: a URL, or a file path when isURL() is false. The colour tints its letter tile.
 */
public class Sourse {

    private String id;
    private String name;
    private String url;
    private boolean isUrl;
    private int color;

    public Sourse(String id, String name, String url, boolean isUrl, int color) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.isUrl = isUrl;
        this.color = color;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public boolean isURL() {
        return isUrl;
    }

    public int getColor() {
        return color;
    }
}
