package com.zallalio.iptv_player.model;

/**
 * The programme on air: its title, its start as "HH:mm", and its start and end in milliseconds.
 */
public class EpgInfo {

    private String name;
    private String time;
    private long start;
    private long end;

    public EpgInfo(String name, String time, long start, long end) {
        this.name = name;
        this.time = time;
        this.start = start;
        this.end = end;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public long getStart() {
        return start;
    }

    /**
     * The programme's length in seconds.
     */
    public int getMax() {
        return (int) ((end - start) / 1000);
    }
}
