/*
 * Checks ChatServerV2 against IMClient by recording every callback as a string in one list and
 * comparing the whole list. One case has a second client send group text before and after
 * disconnect; the other drives a failed init and a refused login. Because each assertion reads the
 * list right after the calls, the expected events must already be recorded when those calls
 * return.
 */
package com.pelvador.chat;

import static org.junit.Assert.assertEquals;

import com.pelvador.stub.im.IMClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Group chat over the IM SDK. */
@RunWith(RobolectricTestRunner.class)
public class ChatServerV2Test {
    /**
     * A thread-safe list, so entries added from callbacks on any thread can be read safely at
     * assert time.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final ConnectServerV2.EventCallback callback = new ConnectServerV2.EventCallback() {
        @Override
        public void onStateChanged(ConnectServerV2.NetState state) {
            events.add(state.name());
        }

        @Override
        public void onMsg(String group_id, String msg) {
            events.add("msg " + group_id + " " + msg);
        }

        @Override
        public void onInit(String desc) {
            events.add("init " + desc);
        }

        @Override
        public void onLoginState(ConnectServerV2.JoinState state, int code, String desc) {
            // Login entries keep only the state and code, and group entries only the state and
            // group id, so assertions do not depend on description text.
            events.add(state.name() + " " + code);
        }

        @Override
        public void onGroupState(ConnectServerV2.JoinState state, String group_id, int code, String data) {
            events.add(state.name() + " " + group_id);
        }
    };

    /**
     * Each call builds a new server with the single group g1; the first test keeps it to
     * disconnect later, while the second ignores it.
     */
    private ChatServerV2 connect(String sdkAppId, String sig) {
        VHChatServerV2Def.ConnectConfigInfo config = new VHChatServerV2Def.ConnectConfigInfo();
        config.sdk_app_id = sdkAppId;
        config.user_id = "u1";
        config.user_sig = sig;
        config.group_list.put("g1", "AVChatRoom");
        ChatServerV2 server = new ChatServerV2();
        server.setEventCallback(callback);
        server.connect(config);
        return server;
    }

    @Test
    public void groupTextFromAnotherMemberArrives() {
        ChatServerV2 server = connect("1400", "sig");
        IMClient other = new IMClient();
        other.init("1400");
        IMClient.Callback ignore = new IMClient.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String desc) {
                events.add("error " + desc);
            }
        };
        other.login("u2", "sig2", ignore);
        other.joinGroup("g1", ignore);
        // This is sent while the server has joined g1, so it must show up as "msg g1" followed by
        // the text.
        other.sendGroupText("g1", "{\"channel\":\"ch_1\"}", ignore);
        server.disconnect();
        // The listener was removed on disconnect, so this "after" text must not appear in the
        // list.
        other.sendGroupText("g1", "after", ignore);

        assertEquals("[STATE_CONNECTING, STATE_CONNECTED, STATE_LOGIN_SUCCESS 0, STATE_JOIN_GROUP_SUCCESS g1, "
                + "msg g1 {\"channel\":\"ch_1\"}, STATE_DISCONNECT]", events.toString());
    }

    @Test
    public void failedInitAndRefusedLoginAreReported() {
        // An empty app id fails init: CONNECTING, DISCONNECT, then onInit with nothing after the
        // colon. A second new server with an empty sig gets past init, but its login reports
        // ERR_SIG_REFUSED.
        connect("", "sig");
        connect("1400", "");

        assertEquals("[STATE_CONNECTING, STATE_DISCONNECT, init init failed, sdk_app_id:, "
                + "STATE_CONNECTING, STATE_DISCONNECT, STATE_LOGIN_FAILED " + IMClient.ERR_SIG_REFUSED + "]",
                events.toString());
    }
}
