/*
 * Holds the entries of one playlist in insertion order, starting from an empty ArrayList. The
 * getter returns the live list, so changes a caller makes to it change the playlist itself.
 */
package com.zallalio.playlistparser.playlist;

import java.util.ArrayList;
import java.util.List;

public class Playlist {

    private List<PlaylistEntry> mPlaylistEntries = null;

    public Playlist() {
        setPlaylistEntries(new ArrayList<PlaylistEntry>());
    }

    public void add(PlaylistEntry aPlaylistEntry) {
        mPlaylistEntries.add(aPlaylistEntry);
    }

    public List<PlaylistEntry> getPlaylistEntries() {
        return mPlaylistEntries;
    }

    protected void setPlaylistEntries(List<PlaylistEntry> mPlaylistEntries) {
        this.mPlaylistEntries = mPlaylistEntries;
    }
}
