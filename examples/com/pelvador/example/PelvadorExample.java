/*
 * Runs the SDK end to end inside Robolectric. It reads an address, a number of seconds and channel
 * ids from the example system property, and points the SDK's API and log hosts at that address. It
 * then wires the connection service into the bind call and initializes the SDK. One printing
 * channel is joined per id, and the main looper keeps turning for the given seconds before every
 * channel is left and the SDK is destroyed. Each callback it receives is printed to standard
 * output.
 */
package com.pelvador.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.pelvador.framework.PelvadorBaseSDK;
import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.connect.IVHService;
import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.message.ConnectServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Joins channels through the backend stand-in and prints what arrives. Robolectric is the Android
 * host; run it as the README says, with -Dexample="<stand-in address> <seconds> <channel>...".
 */
@RunWith(RobolectricTestRunner.class)
public class PelvadorExample {

    @Test
    public void run() throws Exception {
        // After trimming, the property is split on whitespace, so "ADDR 5 ch_1 ch_2" gives four
        // parts: the address, 5 seconds, and two channels. An unset property gives one empty part
        // and fails the check.
        String[] args = System.getProperty("example", "").trim().split("\\s+");
        if (args.length < 3) {
            throw new IllegalArgumentException("-Dexample=\"<stand-in address> <seconds> <channel>...\"");
        }
        // The app's part: point the SDK at the stand-in and init.
        PelvadorSDK sdk = PelvadorSDK.getInstance();
        // Both hosts share one base; the API host ends with a slash because VHAPI appends each
        // path directly.
        sdk.mAPIHost = args[0] + "/sdk/";
        sdk.mLogHost = args[0] + "/log";
        Application app = RuntimeEnvironment.getApplication();

        // The Android host's part: Robolectric records the bind but creates no service.
        PelvadorConnectService service = Robolectric.buildService(PelvadorConnectService.class).create().get();
        // Robolectric only records binds, so the service's binder is registered under its
        // component name so that the SDK's bind gets a working binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PelvadorConnectService.class), service.mBinder);
        sdk.init(app, "example_app", "example_user", new PelvadorBaseSDK.InitCallback() {
            @Override
            public void onSuccess() {
                System.out.println("init success");
            }

            @Override
            public void onFailure(String msg) {
                System.out.println("init failure: " + msg);
            }
        });
        // The intent the SDK started is passed to onBind by hand, because Robolectric does not
        // call it on its own.
        service.onBind(shadowOf(app).getNextStartedService());
        // Even with 0 seconds, the loop idles one 50 ms step, because the body runs before the
        // time check.
        turnMainLooper(0);

        List<IVHService> channels = new ArrayList<>();
        // Channel ids start at index 2, and each one gets its own printing service.
        for (int i = 2; i < args.length; i++) {
            IVHService channel = new PrintingService(args[i]);
            channels.add(channel);
            sdk.join(channel);
        }
        // A non-numeric seconds value throws NumberFormatException here, after the channels have
        // already been joined.
        turnMainLooper(Integer.parseInt(args[1]));
        for (IVHService channel : channels) {
            sdk.leave(channel);
        }
        turnMainLooper(1);
        sdk.destory();
    }

    private static void turnMainLooper(int seconds) throws InterruptedException {
        // seconds * 1000L uses long arithmetic. Each step advances Robolectric's clock by 50 ms
        // and also sleeps 50 ms of real time, which gives network threads time to deliver.
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    static class PrintingService implements IVHService {
        private final String channelId;

        PrintingService(String channelId) {
            this.channelId = channelId;
        }

        @Override
        public String getChannelId() {
            return channelId;
        }

        @Override
        public String getAccessToken() {
            return "example_token";
        }

        @Override
        public void onConnectStateChanged(ConnectServer.State state, int code) {
            // The code shows which link changed: SERVER_MSG prints "msg", and any other code
            // prints "chat".
            System.out.println(channelId + " state " + (code == PelvadorConnectService.SERVER_MSG ? "msg " : "chat ") + state);
        }

        @Override
        public void onMessage(String message) {
            System.out.println(channelId + " message " + message);
        }
    }
}
