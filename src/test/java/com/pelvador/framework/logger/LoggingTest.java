/*
 * Sets levels through the SDK for both L and VLog, logs once per level, and reads Robolectric's
 * ShadowLog by tag. A second test builds a LogInfo and checks the JSON record it prints. tearDown
 * resets the static log levels and inner mode, because they would otherwise carry into later
 * tests.
 */
package com.pelvador.framework.logger;

import static org.junit.Assert.assertEquals;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.SdkHost;
import com.pelvador.framework.VHAPI;
import com.pelvador.logmanager.VLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The log gates and the LogInfo record. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @After
    public void tearDown() {
        L.setLogLevel(LogLevel.NORMAL);
        VLog.setLogLevel(VLog.LogLevel.NORMAL);
        VHAPI.setMode(false);
    }

    /**
     * Each entry is "priority message", using Android's Log priorities: 3 for debug, 5 for warn
     * and 6 for error.
     */
    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.type + " " + item.msg);
        }
        return out;
    }

    @Test
    public void levelsGateWhatPrints() throws Exception {
        PelvadorSDK sdk = SdkHost.newSdk();
        // Only NORMAL, which prints warn and error, and FULL, which also prints debug, produce
        // output. Every other level prints nothing.
        for (LogLevel level : LogLevel.values()) {
            sdk.setLogLevel(level);
            L.d("L", "d " + level);
            L.w("L", "w " + level);
            L.e("L", "e " + level);
        }
        // For VLog, NORMAL prints only errors, and FULL adds debug.
        for (VLog.LogLevel level : VLog.LogLevel.values()) {
            sdk.setLogLevel(level);
            VLog.d("VLog", "d " + level);
            VLog.e("VLog", "e " + level);
        }
        // innerLog ignores the level and prints only in inner mode
        L.setLogLevel(LogLevel.NONE);
        L.innerLog("inner", "off");
        VHAPI.setMode(true);
        L.innerLog("inner", "on");

        assertEquals("[5 w NORMAL, 6 e NORMAL, 3 d FULL, 5 w FULL, 6 e FULL]", logs("L").toString());
        assertEquals("[6 e NORMAL, 3 d FULL, 6 e FULL]", logs("VLog").toString());
        // Only the line logged after inner mode was switched on appears, at error priority.
        assertEquals("[6 on]", logs("inner").toString());
    }

    @Test
    public void recordCarriesTheLogInfoAndTheSdk() throws Exception {
        PelvadorSDK sdk = SdkHost.newSdk();
        sdk.setStartService(false);
        // Set before init, so the record's "host" field reports it.
        sdk.mLogHost = "http://127.0.0.1:1/log";
        sdk.init(RuntimeEnvironment.getApplication(), "app1", "user1");
        LogInfo info = new LogInfo();
        // The record maps session_id to "s", keeps uid, maps third_party_user_id to "guid", and
        // copies account_id into "vid", "vfid" and "account_id".
        info.initBaseData(new JSONObject("{\"session_id\":\"s1\",\"uid\":\"9\",\"ip\":\"10.0.0.1\","
                + "\"third_party_user_id\":\"user1\",\"account_id\":\"a7\",\"app_name\":\"demo\"}"));
        // roomId appears in the record as "aid".
        info.roomId = "room";

        JSONObject record = new JSONObject(info.toString());
        assertEquals("s1", record.getString("s"));
        assertEquals("9", record.getString("uid"));
        assertEquals("room", record.getString("aid"));
        assertEquals("user1", record.getString("guid"));
        for (String key : new String[]{"vid", "vfid", "account_id"}) {
            assertEquals("a7", record.getString(key));
        }
        assertEquals(5, record.getInt("pf"));
        assertEquals(1, record.getInt("bu"));
        // app_id and ndi come from the SDK's own init rather than from the JSON.
        assertEquals("app1", record.getString("app_id"));
        assertEquals(sdk.mIMEI, record.getString("ndi"));
        assertEquals("http://127.0.0.1:1/log", record.getString("host"));
    }
}
