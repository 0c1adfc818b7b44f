package com.pelvador.framework;

import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.stub.backend.BackendServer;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The backend stand-in on a free loopback port, and an SDK pointed at it and started. */
public class BackendHost {
    public final BackendServer server;
    public final String base;
    public final PelvadorSDK sdk;
    public PelvadorConnectService service;

    public BackendHost(boolean beautyOn, String imGroup) throws Exception {
        server = new BackendServer(beautyOn, imGroup);
        base = server.start(0);
        sdk = SdkHost.newSdk();
        sdk.mAPIHost = base + "/sdk/";
        sdk.mLogHost = base + "/log";
    }

    public BackendHost init(String appId, String userId, PelvadorBaseSDK.InitCallback callback) {
        service = SdkHost.initBound(sdk, appId, userId, callback);
        return this;
    }

    public void stop() {
        sdk.stopService();
        server.stop();
    }

    /** The stand-in's send call, as a run uses it. */
    public void send(String channel, String via, String body) throws IOException {
        Request request = new Request.Builder().url(base + "/send?channel=" + channel + "&via=" + via)
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
        try (Response ignored = new OkHttpClient().newCall(request).execute()) {
            // sent
        }
    }

    /**
     * Waits, turning the main looper, until the stand-in received a line that starts with the
     * first part and holds the others; returns it, or null.
     */
    public String awaitReceived(String... parts) throws InterruptedException {
        SdkHost.await(() -> find(parts) != null, 15);
        return find(parts);
    }

    public String find(String... parts) {
        for (String line : server.received) {
            boolean all = line.startsWith(parts[0]);
            for (String part : parts) {
                all &= line.contains(part);
            }
            if (all) return line;
        }
        return null;
    }
}
