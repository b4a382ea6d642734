package com.zallalio.iptv_player.events;

import com.zallalio.iptv_player.model.Channel;

/**
 * Posted when a channel list adds or removes a favorite, so the Favorites page can follow.
 */
public class EventAddFavorite {
    private final Channel channel;

    public EventAddFavorite(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }
}
