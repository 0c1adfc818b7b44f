/*
 * Hands the SDK a fixed channel id and token for joins, and records each connection state and
 * message delivered to it. Both lists are copy-on-write, so SDK threads can add while a test polls
 * them.
 */
package com.pelvador.framework;

import com.pelvador.framework.connect.IVHService;
import com.pelvador.message.ConnectServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An app's IVHService that keeps what reaches it. */
public class RecordingService implements IVHService {
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public final List<String> states = new CopyOnWriteArrayList<>();
    private final String channelId;
    private final String token;

    public RecordingService(String channelId, String token) {
        this.channelId = channelId;
        this.token = token;
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    @Override
    public String getAccessToken() {
        return token;
    }

    @Override
    public void onConnectStateChanged(ConnectServer.State state, int code) {
        // Stored as "code:state"; for example, code 2 with STATE_CONNECTED becomes
        // "2:STATE_CONNECTED".
        states.add(code + ":" + state);
    }

    @Override
    public void onMessage(String message) {
        messages.add(message);
    }
}
