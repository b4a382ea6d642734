package com.zallalio.iptv_player.service;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;

/**
 * The UPnP service CastDialog binds to find renderers and to send them commands.
 */
public class BrowserUpnpService extends AndroidUpnpServiceImpl {
}
