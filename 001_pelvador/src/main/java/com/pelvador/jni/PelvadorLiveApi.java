/*
 * Java front for the native live-streaming library. Each object owns one native session,
 * identified by the index that CreateVinnyLive returns, and every public instance method forwards
 * its arguments plus that index to a matching private native method. getPushInstance and
 * getPlayInstance lazily keep one publish session and one playback session. DestoryVinnyLive
 * releases a session and clears its slot, and finalize calls it as well. The static native helpers
 * convert, rotate or swap pixel buffers and need no session, and the static block loads both
 * libraries before any native method runs.
 */
package com.pelvador.jni;

import android.util.Log;

public class PelvadorLiveApi {
    
    public static final int FRAME_TYPE_HEAD            = 0; //! H264 frame type
    public static final int FRAME_TYPE_I               = 3; //! H264 frame type
    public static final int FRAME_TYPE_P               = 4; //! H264 frame type
    public static final int FRAME_TYPE_B               = 5; //! H264 frame type
    
    public static final int GOP                        = 4;
    
    public static native String TokenTransition(String token);
    
    public static native String GetMCSDKVersion();
    
    public static native void   EnableDebug(boolean enable);
    
    /**
     * These static helpers take a source array, a destination array and frame dimensions and
     * return nothing, so any result can only come back through an array argument.
     */
    public static native void SwapYV122YuvPlanar(byte[] yv12,
    										byte[] yuv_planar,
    										int width, int height);
    public static native void SwapYV122SemiPlanar(byte[] yv12,
    										byte[] yuv_semi_planar,
    										int width, int height);
    public static native void SwapNV212YuvPlanar(byte[] nv21,
    										byte[] yuv_planar,
    										int width, int height);
    public static native void SwapNV212SemiPlanar(byte[] nv21,
    										byte[] yuv_semi_planar,
    										int width, int height);
    public static native void ConvertARGB8888ToYUV420SP(byte[] argb,
    										byte[] i420,
    										int width, int height);
    public static native void ConvertRGBA8888ToYUV420SP(byte[] rgba,
    										byte[] i420,
    										int width, int height);
    public static native void ConvertABGR8888ToYUV420SP(byte[] argb,
    										byte[] i420,
    										int width, int height);
    public static native void RGBARotate(byte[] src_data, byte[] dst_data, 
    										int degree, int width, int height);
    public static native void ConvertABGRPlaneToData(byte[] abgr_data, byte[] cache_data,
    										int width, int height,
    										int linesize, int size);
    public static native void YUV420spRotate90(byte[] i420_data,
    										byte[] out_data,
    										int degree, int width, int height);
    public static native void YUV420spToRBGA(byte[] i420_data,
    										byte[] rbga_data,
    										int width, int height);
    
    /**
     * Maps each session role to the int that CreateVinnyLive receives: kLivePublish passes 0 and
     * kLivePlayer passes 1.
     */
    static public enum LiveCreateType {
        kLivePublish(0),
        kLivePlayer(1);

        private int _value;
        
        private LiveCreateType(int implValue) {
            this._value = implValue;
        }
        
        public int getValue() {
            return _value;
        }
        
    };
    
    /**
     * Package-private slots, one per role. Each is null until first requested and becomes null
     * again after that session's DestoryVinnyLive.
     */
    static PelvadorLiveApi pushInstance = null;
    
    /**
     * Creates a publish session (type 0) on the first call and returns the same object afterwards.
     * This holds even if creation failed and the object's index stayed -1.
     */
    static public PelvadorLiveApi getPushInstance() {
        if (pushInstance == null)
            pushInstance = new PelvadorLiveApi(
            LiveCreateType.kLivePublish.getValue());
            
        return pushInstance;
    }
    
    static PelvadorLiveApi playInstance = null;
    
    /**
     * Follows the same lazy pattern with kLivePlayer (1), kept apart from the publish slot, so
     * both sessions can exist at once.
     */
    static public PelvadorLiveApi getPlayInstance() {
        if (playInstance == null)
            playInstance = new PelvadorLiveApi(LiveCreateType.kLivePlayer.getValue());
            
        return playInstance;
    }
    
    /**
     * -1 marks an object with no native session. It is set when creation fails, by the private
     * constructor, and after DestoryVinnyLive.
     */
    private int index = -1;
    
    /**
     * A negative return from CreateVinnyLive is logged as an error code and leaves index at -1.
     * Objects built directly through this constructor are not stored in either singleton slot.
     */
    public PelvadorLiveApi(int create_type) {
        int ret = CreateVinnyLive(create_type);
        if (ret >=0){
            index = ret;
            Log.d("PelvadorLiveApi","CreateVinnyLive(livetype) index:"+index);
        }else {
            Log.e("PelvadorLiveApi","CreateVinnyLive(livetype) Error Code:"+ret);
        }
    }
    
    private PelvadorLiveApi() {
    }
    
    /**
     * Releases the native session when the object is collected. For an object already destroyed,
     * this forwards index -1 to the native call.
     */
    protected void finalize() throws Throwable {
        this.DestoryVinnyLive();
        super.finalize();
    }
    
    private native int CreateVinnyLive(int create_type);

    /**
     * Each public wrapper below returns the native result unchanged and adds only this object's
     * index.
     */
    public int AddPushObs(Object obj){
    	return AddPushObs(obj,index);
    }
    private native int AddPushObs(Object obj,int index);

    public int AddPlayerObs(Object obj){
    	return AddPlayerObs(obj,index);
    }
    
    private native int AddPlayerObs(Object obj,int index);

    /**
     * livetype is passed separately from the create type used at construction.
     */
    public int SetParam(String param, int livetype){
    	return SetParam(param, livetype,index);
    }
    private native int SetParam(String param, int livetype,int index);

    public int SetMonitorLogParam(String param){
    	return SetMonitorLogParam(param,index);
    }
    private native int SetMonitorLogParam(String param,int index);

    public int StartPublish(String urls){
    	return StartPublish(urls,index);
    }
    private native int StartPublish(String urls,int index);

    public int StopPublish(){
    	return StopPublish(index);
    }
    
    private native int StopPublish(int index);

    public int StartRecv(String urls){
    	return StartRecv(urls,index);
    }
    
    private native int StartRecv(String urls,int index);

    public int StopRecv(){
    	return StopRecv(index);
    }
    
    private native int StopRecv(int index);

    public int PushVideoData(byte[] data, int len){
    	return PushVideoData(data,len,index);
    }
    private native int PushVideoData(byte[] data, int len,int index);

    public int PushAudioData(byte[] data, int len){
    	return PushAudioData(data,len,index);
    }
    
    private native int PushAudioData(byte[] data, int len,int index);

    public int PushH264Data(byte[] data, int len, int frame_pos){
    	return PushH264Data(data,len,frame_pos,index);
    }
    
    private native int PushH264Data(byte[] data, int len, int frame_pos,int index);

    public int PushAACData(byte[] data, int len){
    	return PushAACData(data,len,index);
    }
    
    private native int PushAACData(byte[] data, int len,int index);

    /**
     * Unlike PushH264Data, this forwards a long pts with the frame.
     */
    public int PushH264DataTs(byte[] data, int len, int frame_pos, long pts){
    	return PushH264DataTs(data,len,frame_pos,pts,index);
    }
    private native int PushH264DataTs(byte[] data, int len, int frame_pos, long pts,int index);

    public int PushAACDataTs(byte[] data, int len, int frame_pos, long pts){
    	return PushAACDataTs(data,len,frame_pos,pts,index);
    }
    private native int PushAACDataTs(byte[] data, int len, int frame_pos, long pts,int index);

    /**
     * After this, this object's index is -1, and getPushInstance or getPlayInstance creates a new
     * instance in its place.
     */
    public void DestoryVinnyLive(){
    	 // The native release runs first; afterwards the object is marked empty, so later calls
    	 // forward -1.
    	 DestoryVinnyLive(index);
    	 index = -1;
    	 // The identity checks clear only the slot that holds this object, so a session in the
    	 // other role is kept.
    	 if (pushInstance == this) pushInstance = null;
    	 if (playInstance == this) playInstance = null;
    }
    
    private native void DestoryVinnyLive(int index);

    public int GetRealityBufferTime() {
    	return GetRealityBufferTime(index);
    }
    
    private native int GetRealityBufferTime(int index);

    public int SetVolumeAmplificateSize(float size){
    	return SetVolumeAmplificateSize(size,index);
    }
    
    private native int SetVolumeAmplificateSize(float size,int index);

    public int OpenNoiseCancelling(boolean enable){
    	return OpenNoiseCancelling(enable,index);
    }
    
    private native int OpenNoiseCancelling(boolean enable,int index);
    static {
        // ffmpeg is loaded first, then PelvadorLiveApi. Both run once, when the class initialises.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("PelvadorLiveApi");
    }
}
