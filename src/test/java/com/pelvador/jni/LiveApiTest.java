/*
 * Drives publish and play through PelvadorLiveApi instances with a Recorder as observer, checks
 * DispatchSwitch's calls back to its delegate, and checks what nativeLog turns on. A frame pushed
 * to one URL reaches only the player of that URL, cut to the size passed with each push. Destroyed
 * instances reject calls with negative results, and the static getters hand out new instances
 * after a destroy.
 */
package com.pelvador.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvador.framework.PelvadorSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Publish and play through the engine, DispatchSwitch, and nativeLog. */
@RunWith(RobolectricTestRunner.class)
public class LiveApiTest {

    /**
     * Serves as both the live observer and the dispatch delegate. The callbacks the tests check
     * add a line to `got`, and the rest do nothing.
     */
    static class Recorder implements PelvadorLiveObs.LiveCallback, DispatchSwitch.DispatchSwitchDelegate {
        /**
         * A plain list read right after the calls, with no waiting, so the tests expect delivery
         * to have finished by then.
         */
        final List<String> got = new ArrayList<>();

        @Override
        public void notifyEvent(int type, String url) {
            got.add("event " + type + " " + url);
        }

        @Override
        public void notifyVideoData(byte[] data) {
            got.add("video " + Arrays.toString(data));
        }

        @Override
        public int notifyAudioData(byte[] data, int size) {
            got.add("audio " + Arrays.toString(data) + " " + size);
            return 0;
        }

        @Override
        public void onHardDecodeVideoData(byte[] data, int size, int w, int h, long pts) {
        }

        @Override
        public VideoInfo insertHardDecodedData() {
            return null;
        }

        @Override
        public String GetDispatchUrl() {
            return "";
        }

        @Override
        public String GetDefaultPlayUrls() {
            // The dispatch test expects Start to use the first of these URLs.
            return "[\"rtmp://a/live/1\",\"rtmp://b/live/1\"]";
        }

        @Override
        public int GetBufferTimeSec() {
            return 2;
        }

        @Override
        public void OnStartWithUrl(String url, String param) {
            got.add("start " + url + " " + param);
        }

        @Override
        public void OnStopPlay() {
            got.add("stop");
        }

        @Override
        public void OnSupportResolutions(String rets) {
        }

        @Override
        public void OnPlayEvent(int code, String url) {
            got.add("play event " + code + " " + url);
        }

        @Override
        public void OnDispatchWithUrl(String url) {
        }
    }

    @Test
    public void pushedFramesAndAudioReachThePlayerOfTheSameUrl() {
        String url = "rtmp://127.0.0.1/live/room1";
        Recorder publisher = new Recorder();
        Recorder player = new Recorder();
        Recorder elsewhere = new Recorder();
        PelvadorLiveApi push = PelvadorLiveApi.getPushInstance();
        PelvadorLiveApi play = PelvadorLiveApi.getPlayInstance();
        // Built directly with the player type value rather than taken from a getter, so it is a
        // separate third instance.
        PelvadorLiveApi other = new PelvadorLiveApi(PelvadorLiveApi.LiveCreateType.kLivePlayer.getValue());
        assertEquals(0, push.AddPushObs(new PelvadorLiveObs(publisher)));
        assertEquals(0, play.AddPlayerObs(new PelvadorLiveObs(player)));
        other.AddPlayerObs(new PelvadorLiveObs(elsewhere));
        // The player starts receiving before the publish begins.
        assertEquals(0, play.StartRecv(url));
        // No one publishes to room2, so `elsewhere` gets only its connect event.
        other.StartRecv("rtmp://127.0.0.1/live/room2");
        assertEquals(0, push.StartPublish(url));

        byte[] frame = {1, 2, 3, 4};
        // Each push passes a size, and the player receives the first that many bytes of `frame`.
        // Frame types and timestamps never show up in the callbacks.
        assertEquals(0, push.PushVideoData(frame, 4));
        push.PushH264Data(frame, 2, PelvadorLiveApi.FRAME_TYPE_I);
        push.PushH264DataTs(frame, 3, PelvadorLiveApi.FRAME_TYPE_P, 40L);
        push.PushAudioData(frame, 1);
        push.PushAACData(frame, 2);
        push.PushAACDataTs(frame, 4, 0, 40L);
        assertEquals(0, push.StopPublish());
        // After StopPublish, pushing returns a negative value.
        assertTrue(push.PushVideoData(frame, 4) < 0);
        assertEquals(0, play.StopRecv());

        // The publisher hears only its publish-connect event, never its own data.
        assertEquals("[event " + PelvadorLiveObs.OK_PublishConnect + " " + url + "]", publisher.got.toString());
        assertEquals(Arrays.asList("event " + PelvadorLiveObs.OK_WatchConnect + " " + url,
                "video [1, 2, 3, 4]", "video [1, 2]", "video [1, 2, 3]",
                "audio [1] 1", "audio [1, 2] 2", "audio [1, 2, 3, 4] 4"), player.got);
        // That one entry is the connect event for room2.
        assertEquals(1, elsewhere.got.size());

        assertEquals(0, push.SetParam("{}", 0));
        assertEquals(0, push.SetMonitorLogParam("{}"));
        assertEquals(0, play.GetRealityBufferTime());
        assertEquals(0, play.SetVolumeAmplificateSize(1.5f));
        assertEquals(0, push.OpenNoiseCancelling(true));
        other.DestoryVinnyLive();
        // The destroyed instance rejects StartRecv and GetRealityBufferTime with negative values.
        assertTrue(other.StartRecv(url) < 0);
        assertTrue(other.GetRealityBufferTime() < 0);
        // "token" comes back unchanged.
        assertEquals("token", PelvadorLiveApi.TokenTransition("token"));

        // A destroyed instance is not handed out again: the getters create new ones.
        push.DestoryVinnyLive();
        play.DestoryVinnyLive();
        // This is a new instance, so it works after the old one was destroyed.
        assertEquals(0, PelvadorLiveApi.getPlayInstance().StartRecv(url));
        assertEquals(0, PelvadorLiveApi.getPushInstance().StartPublish(url));
    }

    @Test
    public void dispatchSwitchReportsToItsDelegate() {
        Recorder delegate = new Recorder();
        DispatchSwitch dispatch = DispatchSwitch.getInstance();
        dispatch.SetDelegate(delegate);
        dispatch.Init(DispatchSwitch.PelvaDorDispatchSwitchModel.kPelvaDorAutoSwitchOriginalResolutionModel.getValue());
        assertEquals(0, dispatch.SetDispatchData("{}"));
        // Reports OnStartWithUrl with the first default play URL and the resolution as its
        // parameter.
        assertEquals(0, dispatch.Start("720p", "rtmp"));
        // Passed back to the delegate through OnPlayEvent with the same URL.
        dispatch.SetPlayEvent(PelvadorLiveObs.StartBuffering, "rtmp://a/live/1");
        dispatch.PushMsgInfo();
        dispatch.Stop();
        dispatch.Reset();

        // PushMsgInfo and Reset add nothing; Stop adds "stop".
        assertEquals("[start rtmp://a/live/1 720p, play event 4 rtmp://a/live/1, stop]", delegate.got.toString());

        // After a delete, getInstance gives a new working object.
        dispatch.DeleteDispatchSwitch();
        DispatchSwitch again = DispatchSwitch.getInstance();
        again.SetDelegate(delegate);
        // The new object needs its delegate set again before Start.
        assertEquals(0, again.Start("480p", "rtmp"));
    }

    @Test
    public void nativeLogTurnsTheEnginesLogOnAndOff() {
        // While on, engine calls log under the tag "PelvadorLiveApi".
        PelvadorSDK.getInstance().nativeLog(true);
        String version = PelvadorLiveApi.GetMCSDKVersion();
        PelvadorSDK.getInstance().nativeLog(false);
        // After nativeLog(false), this call and the switch itself log nothing, so exactly two
        // lines are expected.
        PelvadorLiveApi.GetMCSDKVersion();

        assertTrue(!version.isEmpty());
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PelvadorLiveApi")) {
            logs.add(item.msg);
        }
        assertEquals("[EnableDebug on, GetMCSDKVersion]", logs.toString());
    }
}
