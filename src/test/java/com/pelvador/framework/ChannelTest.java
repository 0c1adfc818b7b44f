/*
 * Exercises the SDK against a backend on a loopback port. setUp starts the server, initializes the
 * SDK as app1 and user1, joins channel ch_1, and waits for the join line and the chat-socket line
 * that the server records. Each test then sends messages or changes the user, the user context or
 * the hide flag, and waits for matching recorded lines such as join, leave, api and log records.
 * tearDown stops the SDK service and the server.
 */
package com.pelvador.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.framework.utils.GzipUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Join and leave, payload unpacking, user and context changes, and the hide flag, with their log events, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private BackendHost host;
    private final RecordingService room = new RecordingService("ch_1", "token1");

    @Before
    public void setUp() throws Exception {
        // true turns beauty on in the backend and null gives no IM group; the null callback means
        // the init outcome is not checked here.
        host = new BackendHost(true, null).init("app1", "user1", null);
        assertTrue(host.sdk.join(room));
        // awaitReceived polls for up to 15 seconds, turning the looper, for a recorded line that
        // starts with the first part and contains every part; null means no such line arrived.
        assertNotNull(host.awaitReceived("join ch_1", "\"hide\":false"));
        // The chat socket's path carries the channel, so joining ch_1 opens /ws/ch_1.
        assertNotNull(host.awaitReceived("chat /ws/ch_1"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static String msg(int n) {
        return "{\"channel\":\"ch_1\",\"n\":" + n + "}";
    }

    @Test
    public void joinReceivesOverBothLinksThenLeaves() throws Exception {
        // Both links must report connected, each keyed by its service code, before anything is
        // sent, so that neither message goes to a socket that is not yet open.
        assertTrue(SdkHost.await(() -> room.states.contains(PelvadorConnectService.SERVER_MSG + ":STATE_CONNECTED")
                && room.states.contains(PelvadorConnectService.SERVER_CHAT + ":STATE_CONNECTED"), 10));
        // One message goes over each link; arrival order across the two links is not fixed, so
        // only membership is checked.
        host.send("ch_1", "msg", msg(1));
        host.send("ch_1", "chat", msg(2));
        assertTrue(SdkHost.await(() -> room.messages.size() == 2, 10));
        assertTrue(room.messages.contains(msg(1)) && room.messages.contains(msg(2)));

        // setBiz runs before leave, so the leave-time log 113502 carries biz_role 02 and biz_des02
        // room.
        host.sdk.setBiz("02", "22", "live", "room");
        assertTrue(host.sdk.leave(room));
        assertNotNull(host.awaitReceived("leave ch_1", "user1"));
        // Events 2001 and 113500 must each appear as a log line carrying app_id app1.
        for (String event : new String[]{"2001", "113500"}) {
            assertNotNull(event, host.awaitReceived("log {", "\"k\":\"" + event + "\"", "\"app_id\":\"app1\""));
        }
        assertNotNull(host.awaitReceived("log {", "\"k\":\"113502\"", "\"biz_role\":\"02\"", "\"biz_des02\":\"room\""));
    }

    @Test
    public void encodedWrappedAndArrayPayloadsAreUnpacked() throws Exception {
        // The second body is a JSON array holding msg(2) as a string, gzip-compressed and
        // Base64-encoded without line breaks, then wrapped with comp_alg gzip.
        String gzip = Base64.encodeToString(GzipUtil.compress(new JSONArray().put(msg(2)).toString()
                .getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // The third body is comp_alg n with its content given as JSON array text, and that whole
        // object is URL-encoded inside a text field.
        String plainContent = new JSONObject().put("comp_alg", "n").put("content", new JSONArray().put(msg(3)).toString()).toString();
        // The fourth body is an array holding an object, a quoted string, and a nested [channel,
        // message] pair, giving 4, 5 and 6. The fifth is a bare pair giving 7, and the sixth,
        // whose channel is comp_ch_1, still reaches ch_1 as 8.
        String[] bodies = {
                msg(1),
                new JSONObject().put("comp_alg", "gzip").put("content", gzip).toString(),
                new JSONObject().put("text", URLEncoder.encode(plainContent, "UTF-8")).toString(),
                "[" + msg(4) + ",\"" + msg(5).replace("\"", "\\\"") + "\",[\"ch_1\"," + JSONObject.quote(msg(6)) + "]]",
                "[\"ch_1\"," + JSONObject.quote(msg(7)) + "]",
                "{\"channel\":\"comp_ch_1\",\"n\":8}",
        };
        for (String body : bodies) {
            host.send("ch_1", "msg", body);
        }
        // All eight messages must arrive in send order, n from 1 to 8, so unpacking has to keep
        // order both within and across bodies.
        assertTrue(SdkHost.await(() -> room.messages.size() == 8, 10));
        for (int i = 0; i < 8; i++) {
            assertEquals(i + 1, new JSONObject(room.messages.get(i)).getInt("n"));
        }
    }

    @Test
    public void userSwitchesJoinAgainUnderTheNewIdOrContext() throws Exception {
        // Switching user leaves under user1, calls update_user_id with user2 as a form field
        // (recorded as an array), and joins again under user2; log 2008 then carries user2.
        assertTrue(host.sdk.setUserId("user2"));
        assertNotNull(host.awaitReceived("leave ch_1", "\"third_party_user_id\":\"user1\""));
        assertNotNull(host.awaitReceived("api /sdk/update_user_id", "\"third_party_user_id\":[\"user2\"]"));
        assertNotNull(host.awaitReceived("join ch_1", "\"third_party_user_id\":\"user2\""));
        assertNotNull(host.awaitReceived("log {", "\"k\":\"2008\"", "\"user_id\":\"user2\""));

        // setUserInfo takes the user id from the context JSON, so user3 becomes current and the
        // new join carries the nick.
        assertTrue(host.sdk.setUserInfo("{\"third_party_user_id\":\"user3\",\"nick\":\"c\"}"));
        assertNotNull(host.awaitReceived("api /sdk/update_user_id", "user3"));
        assertNotNull(host.awaitReceived("join ch_1", "\"third_party_user_id\":\"user3\"", "nick"));

        assertTrue(host.sdk.updateUserInfo("{\"third_party_user_id\":\"user3\",\"nick\":\"d\"}"));
        // The context travels as an escaped JSON string inside the join line, so its quotes appear
        // with backslashes.
        assertNotNull(host.awaitReceived("join ch_1", "user3", "\\\"nick\\\":\\\"d\\\""));
        // info for another user is refused
        assertEquals(false, host.sdk.updateUserInfo("{\"third_party_user_id\":\"user9\"}"));
        // info without an id switches to no one
        assertEquals(false, host.sdk.setUserInfo("{\"nick\":\"e\"}"));
        // Neither refused call changes the current user, which is still user3.
        assertEquals("user3", host.sdk.getmUserId());
    }

    @Test
    public void hideFlagReachesTheJoin() throws Exception {
        // Changing hide makes the SDK leave and join again, this time with hide true.
        host.sdk.setHide(true);
        assertNotNull(host.awaitReceived("leave ch_1"));
        assertNotNull(host.awaitReceived("join ch_1", "\"hide\":true"));
    }
}
