package com.zallalio.iptv_player.events;

/**
 * Posted when the grid or line layout is switched, so other channel lists follow
 * iptvApp.isAutoFit().
 */
public class EventChangeListType {
}
