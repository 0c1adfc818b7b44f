/*
 * Binds the framework-package PelvadorConnectService with a message server that cannot be parsed,
 * then with none at all. It then checks that local dispatch still works: a joined IVHService gets
 * a message naming its channel, and after leave the same message is dropped.
 */
package com.pelvador.framework;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 001's framework.PelvadorConnectService: a bind without a usable message server. */
@RunWith(RobolectricTestRunner.class)
public class OlderConnectServiceTest {

    @Test
    public void missingOrUnparsableMessageServerLeavesTheServiceUsable() {
        Intent none = new Intent();
        // The space in "bad host" makes the server address unparsable.
        Intent unparsable = new Intent().putExtra("msgserver", "http://bad host").putExtra("msgtoken", "t");
        for (Intent intent : new Intent[]{unparsable, none}) {
            // Each loop builds and creates its own service from that loop's intent.
            PelvadorConnectService service = Robolectric.buildService(PelvadorConnectService.class, intent).create().get();
            try {
                // onBind receives the same intent, so it reads the same extras.
                service.onBind(intent);
                final List<String> got = new ArrayList<>();
                IVHService room = new IVHService() {
                    @Override
                    public String getChannelId() {
                        return "room_a";
                    }

                    @Override
                    public void onMessage(String msg) {
                        got.add(msg);
                    }
                };
                service.join(room);
                service.setUserId("user2");
                // Reaches `room` because the channel matches.
                service.disPatchMsg("{\"channel\":\"room_a\"}");
                service.leave(room);
                service.disPatchMsg("{\"channel\":\"room_a\"}");
                // The size stays at 1 because the second dispatch, after leave, delivers nothing.
                assertEquals(1, got.size());
            } finally {
                // In finally, so each service is destroyed even when an assertion fails.
                service.onDestroy();
            }
        }
    }
}
