/*
 * Base for the message links. It holds the latest url, one callback, and a volatile state that
 * starts as DISCONNECT. Subclasses call setState and onMessage; the callback hears only real state
 * changes and each text message.
 */
package com.pelvador.message;

/**
 * 消息连接的公共部分：连接状态、地址与事件回调
 */
public abstract class ConnectServer {

    public enum State {
        STATE_CONNECTIONG, STATE_CONNECTED, STATE_DISCONNECT, STATE_KICK_OFF
    }

    public interface EventCallback {
        void onStateChanged(State state);

        void onMsg(String msg);

        void onMsg(String event, String msg);
    }

    protected EventCallback mCallback;
    protected String mUrl = "";
    private volatile State mState = State.STATE_DISCONNECT;

    public void setEventCallback(EventCallback callback) {
        mCallback = callback;
    }

    public State getState() {
        return mState;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * 状态有变化时才通知回调
     */
    protected void setState(State state) {
        if (mState == state) return;
        mState = state;
        if (mCallback != null) {
            mCallback.onStateChanged(state);
        }
    }

    /**
     * With no callback set, incoming text is dropped.
     */
    protected void onMessage(String msg) {
        if (mCallback != null) {
            mCallback.onMsg(msg);
        }
    }
}
