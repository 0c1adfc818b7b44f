/*
 * Joins two services on different channels and checks how sendMsg routes by the message's channel
 * field. An exact channel matches, "comp_room_b" reaches room_b, a message with no channel reaches
 * every joined service, and non-JSON reaches none. After leave, the service gets nothing more.
 */
package com.pelvador.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** sendMsg reaches the registered services by channel. */
@RunWith(RobolectricTestRunner.class)
public class SendMsgTest {
    private PelvadorSDK sdk;

    @After
    public void tearDown() {
        sdk.stopService();
    }

    @Test
    public void messagesReachTheServicesOfTheirChannel() throws Exception {
        sdk = SdkHost.newSdk();
        // Set before init, so the API calls made by init go to a local port.
        sdk.mAPIHost = "http://127.0.0.1:1/sdk/";
        SdkHost.initBound(sdk, "app1", "user1", null);
        RecordingService a = new RecordingService("room_a", "token");
        RecordingService b = new RecordingService("room_b", "token");
        assertTrue(sdk.join(a));
        assertTrue(sdk.join(b));

        String toA = "{\"channel\":\"room_a\",\"n\":1}";
        String toCompB = "{\"channel\":\"comp_room_b\",\"n\":2}";
        String toAll = "{\"n\":3}";
        sdk.sendMsg(toA);
        sdk.sendMsg(toCompB);
        sdk.sendMsg(toAll);
        // Reaches neither service, as the expected lists show.
        sdk.sendMsg("not json");

        assertEquals("[" + toA + ", " + toAll + "]", a.messages.toString());
        assertEquals("[" + toCompB + ", " + toAll + "]", b.messages.toString());

        assertTrue(sdk.leave(a));
        sdk.sendMsg(toAll);
        assertEquals(2, a.messages.size());
        // a stays at two messages after leave, while b gets the broadcast and reaches three.
        assertEquals(3, b.messages.size());
    }
}
