/*
 * Checks the three init forms on a fresh SDK singleton from `SdkHost.newSdk`, and stops the
 * service after each test. A bound init must report success, enable the SDK and fill the atom,
 * device id, package check and user info. With `setStartService(false)`, init succeeds without
 * binding and the SDK stays disabled. The other forms keep the device id and take an API host.
 */
package com.pelvador.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Base64;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Init, its three forms, and the setStartService(false) path. */
@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {
    private PelvadorSDK sdk;
    private final RecordingCallback results = new RecordingCallback();

    @Before
    public void setUp() throws Exception {
        sdk = SdkHost.newSdk();
    }

    @After
    public void tearDown() {
        sdk.stopService();
    }

    @Test
    public void initBindsTheMessageServiceAndReportsSuccess() {
        SdkHost.initBound(sdk, "app1", "user1", results);

        assertEquals("[success]", results.toString());
        assertTrue(sdk.isEnable());
        assertEquals("app1", sdk.getAPP_ID());
        // mAtom is Base64 without line breaks, and it decodes to a query string.
        String atom = new String(Base64.decode(sdk.mAtom, Base64.NO_WRAP));
        // The string starts with the cv field, carries uid=user1 and ends with the same device id
        // as mIMEI.
        assertTrue(atom, atom.startsWith("cv=v2.7.10&") && atom.contains("&uid=user1&") && atom.endsWith("&imei=" + sdk.mIMEI));
        assertFalse(sdk.mIMEI.isEmpty());
        // The package check is expected to be exactly 16 characters.
        assertEquals(16, sdk.packageCheck.length());
        assertEquals("{\"third_party_user_id\":\"user1\"}", sdk.getmUserInfo());
    }

    @Test
    public void initWithoutStartingTheServiceSucceedsUnbound() {
        Application app = RuntimeEnvironment.getApplication();
        sdk.setStartService(false);
        sdk.init(app, "app1", "", results);

        assertEquals("[success]", results.toString());
        // No service connection is made when starting the service is turned off.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(sdk.isEnable());
        // sendMsg returns false while the SDK is not enabled.
        assertFalse(sdk.sendMsg("{}"));
        // an empty user id becomes a timestamp
        assertTrue(sdk.getmUserId().matches("\\d{13}"));
    }

    @Test
    public void otherInitFormsKeepTheDeviceIdAndTakeTheHost() {
        Application app = RuntimeEnvironment.getApplication();
        sdk.setStartService(false);
        sdk.init(app, "app1", "user1");
        String deviceId = sdk.mIMEI;
        sdk.init(app, "app1", "user1", "api.host.test");

        assertEquals("https://api.host.test/sdk/", sdk.mAPIHost);
        // A second init keeps the device id from the first.
        assertEquals(deviceId, sdk.mIMEI);
    }
}
