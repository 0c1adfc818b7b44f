/*
 * A socket.io link. connect drops any previous socket along with all its listeners, then builds a
 * new socket with the token as its query. It maps the connect, connect-error, timeout and
 * disconnect events onto ConnectServer states and forwards each "msg" payload as text. join and
 * leave emit to the current socket and do nothing when there is none.
 */
package com.pelvador.message;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * socket.io 消息连接：token 作为 query 参数，"join"/"leave" 绑定与解绑 channel，"msg" 为推送的消息
 */
public class MessageServer extends ConnectServer {
    private volatile Socket mSocket;
    /**
     * The token is read only when the socket is built, so setToken must come before connect; for
     * example, "abc" becomes the query token=abc.
     */
    private String mToken = "";

    public void setToken(String token) {
        mToken = token;
    }

    public void connect(String url) {
        disconnectForce();
        mUrl = url;
        try {
            IO.Options opt = new IO.Options();
            opt.query = "token=" + mToken;
            // 不用内置重连，由连接服务的守护任务重连
            opt.reconnection = false;
            opt.transports = new String[]{"websocket", "polling"};
            // forceNew gives every connect its own socket.io manager instead of reusing one cached
            // for the same url.
            opt.forceNew = true;
            mSocket = IO.socket(url, opt);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // On a malformed url no socket exists and the state stays DISCONNECT, as set by
            // disconnectForce.
            return;
        }
        mSocket.on(Socket.EVENT_CONNECT, connect);
        mSocket.on(Socket.EVENT_CONNECT_ERROR, disconnect);
        mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, disconnect);
        mSocket.on(Socket.EVENT_DISCONNECT, disconnect);
        mSocket.on("msg", msg);
        setState(State.STATE_CONNECTIONG);
        mSocket.connect();
    }

    /**
     * 立即断开，不再收到这个连接的任何事件
     */
    public void disconnectForce() {
        if (mSocket != null) {
            // off() removes every listener first, so the disconnect below cannot trigger the
            // disconnect listener; the state is set directly afterwards.
            mSocket.off();
            mSocket.disconnect();
            mSocket.close();
            mSocket = null;
        }
        setState(State.STATE_DISCONNECT);
    }

    public void join(JSONObject obj) {
        if (mSocket != null) mSocket.emit("join", obj);
    }

    public void leave(JSONObject obj) {
        if (mSocket != null) mSocket.emit("leave", obj);
    }

    private Emitter.Listener connect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            setState(State.STATE_CONNECTED);
        }
    };
    private Emitter.Listener disconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            setState(State.STATE_DISCONNECT);
        }
    };
    private Emitter.Listener msg = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Only the first argument is forwarded, as its toString text; an empty or null payload
            // is skipped.
            if (args.length > 0 && args[0] != null) {
                onMessage(args[0].toString());
            }
        }
    };
}
