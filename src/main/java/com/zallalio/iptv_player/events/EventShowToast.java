package com.zallalio.iptv_player.events;

/**
 * Posted on the EventBus by background work (guide download, cast commands); the application shows
 * the message as a toast, with or without an activity in front.
 */
public class EventShowToast {
    private final String message;

    public EventShowToast(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
