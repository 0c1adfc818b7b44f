package com.pelvador.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.pelvador.framework.connect.PelvadorConnectService;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part and the Android host's part of starting the SDK under Robolectric, which records
 * the bind but creates no service: the service is created here and its binder handed to the bind.
 */
public final class SdkHost {

    /** A fresh SDK singleton, as in a new process. */
    public static PelvadorSDK newSdk() throws Exception {
        for (Class<?> c : new Class<?>[]{PelvadorBaseSDK.class, PelvadorSDK.class}) {
            Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        return PelvadorSDK.getInstance();
    }

    /** init(context, appId, userId, callback) with the bound service created for the bind. */
    public static PelvadorConnectService initBound(PelvadorSDK sdk, String appId, String userId,
                                                   PelvadorBaseSDK.InitCallback callback) {
        Application app = RuntimeEnvironment.getApplication();
        PelvadorConnectService service = Robolectric.buildService(PelvadorConnectService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PelvadorConnectService.class), service.mBinder);
        sdk.init(app, appId, userId, callback);
        service.onBind(shadowOf(app).getNextStartedService());
        idle();
        return service;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the main looper until the condition holds; false after the given seconds. */
    public static boolean await(BooleanSupplier condition, double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        return true;
    }
}
