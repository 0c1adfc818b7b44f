/*
 * Runs one group-chat session over an IMClient. connect first tears down any earlier session, then
 * initializes a fresh client, logs in, and on login success joins every group in the config,
 * reporting each step through the inherited callback. Group text is forwarded to onMsg with its
 * group id; the sender id is dropped. The current client is kept in a volatile field that
 * disconnect reads and clears.
 */
package com.pelvador.chat;

import com.pelvador.stub.im.IMClient;

/**
 * 基于 IM SDK 的群聊连接：初始化、登录、加入每个群，群文本消息经 onMsg 返回，每一步都经回调通知
 */
public class ChatServerV2 extends ConnectServerV2 {
    private volatile IMClient mClient;

    public void connect(final VHChatServerV2Def.ConnectConfigInfo config) {
        // Starting with disconnect means a repeated connect never leaves an older client attached
        // or still delivering text.
        disconnect();
        setState(NetState.STATE_CONNECTING);
        final IMClient client = new IMClient();
        mClient = client;
        client.setGroupTextListener(new IMClient.GroupTextListener() {
            @Override
            public void onGroupText(String groupId, String senderId, String text) {
                if (mCallback != null) mCallback.onMsg(groupId, text);
            }
        });
        // A failed init stops here: the state returns to DISCONNECT, onInit carries the app id,
        // and login is never tried; an empty id gives "init failed, sdk_app_id:".
        if (!client.init(config.sdk_app_id)) {
            setState(NetState.STATE_DISCONNECT);
            if (mCallback != null) mCallback.onInit("init failed, sdk_app_id:" + config.sdk_app_id);
            return;
        }
        client.login(config.user_id, config.user_sig, new IMClient.Callback() {
            @Override
            public void onSuccess() {
                // The state is set before the login event, so listeners see STATE_CONNECTED, then
                // STATE_LOGIN_SUCCESS, then one event per group join.
                setState(NetState.STATE_CONNECTED);
                if (mCallback != null) mCallback.onLoginState(JoinState.STATE_LOGIN_SUCCESS, 0, "");
                joinGroups(client, config);
            }

            @Override
            public void onError(int code, String desc) {
                setState(NetState.STATE_DISCONNECT);
                if (mCallback != null) mCallback.onLoginState(JoinState.STATE_LOGIN_FAILED, code, desc);
            }
        });
    }

    private void joinGroups(IMClient client, VHChatServerV2Def.ConnectConfigInfo config) {
        // Groups are joined in the map's iteration order, each with its own callback, so a failed
        // join is reported for that group and the other joins still go ahead.
        for (final String groupId : config.group_list.keySet()) {
            client.joinGroup(groupId, new IMClient.Callback() {
                @Override
                public void onSuccess() {
                    if (mCallback != null) mCallback.onGroupState(JoinState.STATE_JOIN_GROUP_SUCCESS, groupId, 0, "");
                }

                @Override
                public void onError(int code, String desc) {
                    if (mCallback != null) mCallback.onGroupState(JoinState.STATE_JOIN_GROUP_FAILED, groupId, code, desc);
                }
            });
        }
    }

    public void disconnect() {
        // Reading the field once and clearing it first means a second disconnect finds null and
        // skips unInit.
        IMClient client = mClient;
        mClient = null;
        if (client != null) {
            // Removing the text listener before unInit keeps text sent after disconnect from
            // reaching onMsg.
            client.setGroupTextListener(null);
            client.unInit();
        }
        setState(NetState.STATE_DISCONNECT);
    }

    /**
     * disconnect runs while the callback is still set, so its DISCONNECT change is reported before
     * the callback is dropped.
     */
    public void destory() {
        disconnect();
        mCallback = null;
    }
}
