/*
 * Relays events and media buffers to an optional LiveCallback given at construction. Each on
 * method calls the matching callback method, or falls back to a fixed result when no callback was
 * given. The int constants name event codes, and onEvent forwards its code unchanged.
 */
package com.pelvador.jni;

public class PelvadorLiveObs 
{
    private static final String TAG = "LiveObs";

    //推流及观看事件
    public static final int OK_PublishConnect = 0;
    public static final int ERROR_PublishConnect = 1;
    public static final int OK_WatchConnect = 2;
    public static final int ERROR_WatchConnect = 3;
    public static final int StartBuffering = 4;
    public static final int StopBuffering = 5;
    
    public static final int ERROR_Param = 6;
    public static final int ERROR_Recv = 7;
    public static final int ERROR_Send = 8;
    
    public static final int INFO_Speed_Upload = 9;
    public static final int INFO_Speed_Download = 10;
    public static final int INFO_NetWork_Status = 11;
    public static final int INFO_Decoded_Video = 12;
    public static final int INFO_Decoded_Audio = 13;
    
    public static final int Upload_Network_Exception = 14;
    public static final int Upload_Network_OK = 15;
    
    public static final int CDN_Start_Switch = 16;
    
    public static final int Recv_Stream_Type = 17;
    
    public static final int VIDEO_QUEUE_FULL = 18;
    public static final int AUDIO_QUEUE_FULL = 19;
    
    public static final int VIDEO_ENCODE_BUSY = 20;
    public static final int VIDEO_ENCODE_OK = 21;
    public static final int RECONNECTING = 22;
    public static final int ONCUEPOINT_AMF_MSG = 23;
    
    public static final int AUDIO_RECORD_INIT_ERROR = 101;
    
    
    
    public static final int HWDecoder_Video_Init=101;
    public static final int HWDecoder_Video_Destory=102;

    /**
     * When this is null, each relay does nothing, and the ones with results return the fallback
     * values below.
     */
    private LiveCallback mObserver = null;
    
    public interface LiveCallback
    {
        public void notifyEvent(int type, String url);
        
        public void notifyVideoData(byte[] data);
        
        public int notifyAudioData(byte[] data, int size);

        public void onHardDecodeVideoData(byte[] data, int size, int w, int h, long pts);
        public VideoInfo insertHardDecodedData();
    }
    
    public PelvadorLiveObs(LiveCallback obs)
    {
        mObserver = obs;
    }
    
    public void onEvent(int i, String url)
    {
        if (mObserver != null)
        {
            mObserver.notifyEvent(i, url);
        }
    }
    
    /**
     * Only the array reaches notifyVideoData; size, w and h are dropped, so the callback has to
     * work from the array alone.
     */
    public void onRawVideo(byte[] data, int size, int w, int h)
    {
        if (mObserver != null)
        {
            mObserver.notifyVideoData(data);
        }
    }
    
    /**
     * The callback's int is returned as is, and -1 is returned when no callback is set.
     */
    public int onRawAudio(byte[] data, int size)
    {
        if (mObserver != null)
        {
            return mObserver.notifyAudioData(data, size);
        }
        return -1;
    }

    /**
     * Returns 1 whether or not a callback is set, so the result does not show whether the frame
     * was delivered.
     */
    public int onHWDecodeVideo(byte[] data, int size, int w, int h, long pts)
    {
        if (mObserver != null)
        {
            mObserver.onHardDecodeVideoData(data, size, w, h, pts);
        }
        return 1;
    }

    /**
     * Returns the VideoInfo from insertHardDecodedData typed as Object, or null when no callback
     * is set.
     */
    public Object getHWDecodeVideo()
    {
        if (mObserver != null)
        {
           return  mObserver.insertHardDecodedData();
        }
        return null;
    }
}
