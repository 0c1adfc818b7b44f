/*
 * Base for IM group-chat connections: it holds one event callback and a volatile network state
 * that starts as DISCONNECT. setState notifies the callback only on an actual change, so two
 * DISCONNECT calls in a row produce one event.
 */
package com.pelvador.chat;

/**
 * 群聊连接的公共部分：网络状态、登录与加群状态、事件回调
 */
public abstract class ConnectServerV2 {

    public enum NetState {
        STATE_CONNECTING, STATE_CONNECTED, STATE_DISCONNECT, STATE_SIG_EXPIRED, STATE_KICK_OFF
    }

    public enum JoinState {
        STATE_LOGIN_SUCCESS, STATE_LOGIN_FAILED, STATE_JOIN_GROUP_SUCCESS, STATE_JOIN_GROUP_FAILED
    }

    public interface EventCallback {
        void onStateChanged(NetState state);

        void onMsg(String group_id, String msg);

        void onInit(String desc);

        void onLoginState(JoinState state, int code, String desc);

        void onGroupState(JoinState state, String group_id, int code, String data);
    }

    protected EventCallback mCallback;
    /**
     * Because it starts as DISCONNECT, a disconnect before any connect raises no event.
     */
    private volatile NetState mState = NetState.STATE_DISCONNECT;

    public void setEventCallback(EventCallback callback) {
        mCallback = callback;
    }

    public NetState getState() {
        return mState;
    }

    protected void setState(NetState state) {
        if (mState == state) return;
        mState = state;
        if (mCallback != null) {
            mCallback.onStateChanged(state);
        }
    }
}
