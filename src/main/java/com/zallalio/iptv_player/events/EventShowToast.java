package com.zallalio.iptv_player.events;

/**
 * Posted on the EventBus by background work (guide download, cast commands); the activity in front
 * shows the message as a toast.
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
