/*
 * Implements IVHService for the fixed channel id "vhbeautify". The access token is whatever the
 * constructor received, and connection-state changes and incoming messages are accepted but
 * ignored.
 */
package com.pelvador.framework.beautify;

import com.pelvador.framework.connect.IVHService;
import com.pelvador.message.ConnectServer;

public final class BeautifyRegServiceImpl implements IVHService {
    public static final String CHANNEL_ID = "vhbeautify";

    private String mAccessToken;

    public BeautifyRegServiceImpl(String token) {
        this.mAccessToken = token;
    }

    @Override
    public String getChannelId() {
        return CHANNEL_ID;
    }

    @Override
    public String getAccessToken() {
        return this.mAccessToken;
    }

    @Override
    public void onConnectStateChanged(ConnectServer.State state, int serverId) {
    }

    @Override
    public void onMessage(String message) {
    }
}
