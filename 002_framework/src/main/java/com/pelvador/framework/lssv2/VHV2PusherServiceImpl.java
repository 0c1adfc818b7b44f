/*
 * Implements IVHService for the fixed channel id "vh_lss_v2". It returns the token passed to the
 * constructor, and it ignores connection-state changes and incoming messages because both
 * callbacks are empty.
 */
package com.pelvador.framework.lssv2;

import com.pelvador.framework.connect.IVHService;
import com.pelvador.message.ConnectServer;

public class VHV2PusherServiceImpl implements IVHService {
    public static final String CHANNEL_ID = "vh_lss_v2";

    private String mAccessToken;

    public VHV2PusherServiceImpl(String token) {
        this.mAccessToken = token;
    }

    @Override
    public String getChannelId() {
        return CHANNEL_ID;
    }

    @Override
    public String getAccessToken() {
        return mAccessToken;
    }

    @Override
    public void onConnectStateChanged(ConnectServer.State state, int code) {
    }

    @Override
    public void onMessage(String message) {
    }
}
