/*
 * Keeps one OkHttp WebSocket at a time, maps its lifecycle onto ConnectServer states, and passes
 * each text frame to onMessage. Events from an earlier socket are ignored because each one is
 * checked against the current socket.
 */
package com.pelvador.message;

import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 聊天 WebSocket 连接，地址的路径中带有已加入的 channel
 */
public class ChatServer extends ConnectServer {
    // 超时为 0 即不超时，长连接空闲时不会被断开
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .build();
    private volatile WebSocket ws;

    /**
     * 每次调用替换当前连接；url 为空时什么也不连
     */
    public void connect(String url) {
        // An empty url leaves the current socket, url and state untouched.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        disconnect();
        mUrl = url;
        setState(State.STATE_CONNECTIONG);
        ws = mClient.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // The identity check means that after a reconnect or disconnect, where ws points
                // elsewhere or is null, late events from the old socket change nothing.
                if (webSocket == ws) setState(State.STATE_CONNECTED);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (webSocket == ws) ChatServer.this.onMessage(text);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                if (webSocket == ws) setState(State.STATE_DISCONNECT);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (webSocket == ws) setState(State.STATE_DISCONNECT);
            }
        });
    }

    public void disconnect() {
        if (ws != null) {
            WebSocket old = ws;
            // ws is cleared before close, so this socket's own onClosed and onFailure no longer
            // match and the DISCONNECT state is set below instead.
            ws = null;
            // close sends a normal 1000 close frame, and cancel then releases the socket at once
            // without waiting for the server's reply.
            old.close(1000, "closed by user");
            old.cancel();
        }
        setState(State.STATE_DISCONNECT);
    }
}
