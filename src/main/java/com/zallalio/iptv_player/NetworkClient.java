package com.zallalio.iptv_player;

import okhttp3.OkHttpClient;

/**
 * One OkHttp client for the whole app, so its connection pool and threads are shared.
 */
public class NetworkClient {
    private static NetworkClient instance;
    private final OkHttpClient okHttpClient = new OkHttpClient();

    public static synchronized NetworkClient getInstance() {
        if (instance == null)
            instance = new NetworkClient();
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
