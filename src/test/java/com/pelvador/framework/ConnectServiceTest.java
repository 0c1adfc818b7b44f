/*
 * Runs the SDK against a BackendHost built by each test. The first constructor flag decides
 * whether beauty init succeeds, and the second names an IM group for the join answer. Init
 * callbacks, the beauty listener and IM errors all write into the one `results` list, so each test
 * can check what happened and in what order. Each test polls with `SdkHost.await`, which turns the
 * main looper until its condition holds or ten seconds pass. Every test must assign `host`,
 * because tearDown calls `host.stop()` unconditionally.
 */
package com.pelvador.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelvador.beautify.IVHBeautifyInitListener;
import com.pelvador.framework.logger.LogInfo;
import com.pelvador.stub.backend.BackendServer;
import com.pelvador.stub.im.IMClient;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Beauty and LSS v2 init, failed answers, group chat through the service, the doc log, and stopService and destory, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectServiceTest {
    /**
     * Set by every test, since tearDown stops it without a null check.
     */
    private BackendHost host;
    /**
     * A copy-on-write list, so callbacks can add from other threads while the test polls it.
     */
    private final RecordingCallback results = new RecordingCallback();
    /**
     * Records "beauty" on success and "beauty code msg" on error. For example, code -1 with
     * "beauty config is off" becomes "beauty -1 beauty config is off".
     */
    private final IVHBeautifyInitListener beautyListener = new IVHBeautifyInitListener() {
        @Override
        public void onSuccess() {
            results.add("beauty");
        }

        @Override
        public void onError(int code, String msg) {
            results.add("beauty " + code + " " + msg);
        }
    };

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void beautyFollowsTheInitAnswer() throws Exception {
        // With the first flag true, the backend's init answer lets beauty init succeed.
        host = new BackendHost(true, null).init("app1", "user1", null);
        host.sdk.initBeautify("token1", beautyListener);
        assertTrue(SdkHost.await(() -> results.contains("beauty"), 10));
    }

    @Test
    public void beautyOffGivesAnError() throws Exception {
        host = new BackendHost(false, null).init("app1", "user1", null);
        host.sdk.initBeautify("token1", beautyListener);
        // The first call, answered from the backend, reports code -1.
        assertTrue(SdkHost.await(() -> results.contains("beauty -1 beauty config is off"), 10));
        // a second beauty init is answered from the stored config
        host.sdk.initBeautify("token1", beautyListener);
        // Code 0 tells the stored-config answer apart from the backend's -1.
        assertTrue(SdkHost.await(() -> results.contains("beauty 0 beauty config is off"), 10));
    }

    @Test
    public void lssV2InitSucceedsWithoutALicence() throws Exception {
        host = new BackendHost(true, null).init("app1", "user1", null);
        host.sdk.initLssV2("token1", results);
        assertTrue(SdkHost.await(() -> results.contains("success"), 10));
        // With no licence in the answer, the URL and key read as empty strings rather than null.
        assertEquals("", host.sdk.getLicenseUrl());
        assertEquals("", host.sdk.getLicenseKey());
    }

    @Test
    public void failedAnswersReachOnFailureAndTheJoinIsRetried() throws Exception {
        // An empty app id makes the backend reject the API calls with "app_id and token are
        // required". The bind still reports success first.
        host = new BackendHost(true, null).init("", "user1", results);
        host.sdk.join(new RecordingService("ch_1", "token1"));
        // Expects the bind's "success" first, then two identical failures.
        assertTrue(SdkHost.await(() -> results.size() >= 3, 10));
        assertEquals("[success, failure:app_id and token are required, failure:app_id and token are required]",
                results.subList(0, 3).toString());
        // the protect task asks again five seconds later
        assertTrue(SdkHost.await(() -> host.server.received.stream()
                .filter(l -> l.startsWith("api /sdk/join_channel")).count() >= 2, 10));
    }

    @Test
    public void chatTurnsOverToGroupsWhenTheJoinNamesOne() throws Exception {
        // "g1" makes the join answer name a group, so chat moves from the websocket to that IM
        // group.
        host = new BackendHost(true, "g1").init("app1", "user1", null);
        RecordingService room = new RecordingService("ch_1", "token1");
        host.sdk.join(room);
        // A non-null result means the backend recorded the join for ch_1.
        assertNotNull(host.awaitReceived("join ch_1"));
        // RecordingService stores "code:state", so this waits for code 2 with STATE_CONNECTED.
        assertTrue(SdkHost.await(() -> room.states.contains("2:STATE_CONNECTED"), 10));

        // A second IM client on the backend's IM app id acts as another member of the group.
        IMClient other = new IMClient();
        other.init(BackendServer.IM_SDK_APP_ID);
        // Ignores successes, but any IM error lands in `results` and fails the final emptiness
        // check.
        IMClient.Callback ignore = new IMClient.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String desc) {
                results.add(desc);
            }
        };
        other.login("user2", "sig", ignore);
        other.joinGroup("g1", ignore);
        // The channel field ch_1 lets the SDK route the group text to `room`.
        other.sendGroupText("g1", "{\"channel\":\"ch_1\",\"n\":1}", ignore);
        assertTrue(SdkHost.await(() -> room.messages.size() == 1, 10));
        // No websocket chat was opened, because chat went through the group instead.
        assertNull(host.find("chat /ws"));
        // Stays empty: init passed a null callback and no IM error arrived.
        assertTrue(results.isEmpty());
    }

    @Test
    public void docLogReachesTheLogServer() throws Exception {
        host = new BackendHost(true, null).init("app1", "user1", null);
        // the init answer brings the log server and the session
        host.sdk.initLssV2("token1", results);
        assertTrue(SdkHost.await(() -> results.contains("success"), 10));
        // Uses the log server and session id that the init answer stored in the LogInfo singleton.
        LogInfo.getInstance().uploadDocLog("open");
        String session = LogInfo.getInstance().session_id;
        // The posted record must carry event key 262001, the current session and the act code
        // "open".
        assertNotNull(host.awaitReceived("log {", "\"k\":\"262001\"", "\"s\":\"" + session, "\"act_code\":\"open\""));
    }

    @Test
    public void stopServiceAndDestroyUnbind() throws Exception {
        host = new BackendHost(true, null).init("app1", "user1", null);
        host.sdk.destory();
        // Exactly one service connection is unbound by destory.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertFalse(host.sdk.isEnable());
        // A second destory on an already destroyed SDK must not throw.
        host.sdk.destory();

        // Re-running init on the same host brings the service back.
        host.init("app1", "user1", null);
        assertTrue(host.sdk.isEnable());
        host.sdk.stopService();
        assertFalse(host.sdk.isEnable());
        // Once stopped, join and updateUserInfo return false instead of acting.
        assertFalse(host.sdk.join(new RecordingService("ch_1", "token1")));
        assertFalse(host.sdk.updateUserInfo("{\"third_party_user_id\":\"user1\"}"));
    }
}
