package com.pelvador.jni;

import android.util.Log;

/**
* @class DispatchSwitch
* 清晰度切换类，用于创建cpp的调度模块的对象.
*/
public class DispatchSwitch {
    
    /**
    * DispatchSwitch 调度Delegate
    * 由底层调度模块回调.
    */
    public interface DispatchSwitchDelegate {
        /**
         * Called back from native code, which locates these methods by name and signature.
         * Renaming one or changing its parameters breaks the callback.
         */
        String GetDispatchUrl();
        
        String GetDefaultPlayUrls();
        
        int GetBufferTimeSec();
        
        void OnStartWithUrl(String url, String param);
        
        void OnStopPlay();
        
        void OnSupportResolutions(String rets);
        
        void OnPlayEvent(int code, String url);
        
        void OnDispatchWithUrl(String url);
    }
    /**
     * Created on the first getInstance call. Every later call returns the same object, until
     * DeleteDispatchSwitch, after which the next call creates a new one.
     */
    private static DispatchSwitch mDispatchSwitch = null;
    
    /**
    * 创建的调度的唯一实例.
    * 
    * @return 调度模块.
    */
    public static DispatchSwitch getInstance() {
        if (mDispatchSwitch == null)
            mDispatchSwitch = new DispatchSwitch();
            
        return mDispatchSwitch;
    }
    
    /**
     * Native handle. It stays -1 if creation failed and is reset to -1 after DeleteDispatchSwitch.
     * The wrappers pass it on without checking it.
     */
    private int index = -1;
    
    private DispatchSwitch() {
        int ret = NewDispatchSwitch();
        // A negative code is only logged, with no exception, so the object exists with index -1.
        if (ret >= 0) {
            index = ret;

            Log.d("DispatchSwitch", "NewDispatchSwitch() index:" + index);
        } else {
            Log.e("DispatchSwitch", "NewDispatchSwitch() Error Code:" + ret);
        }
    }
    
    /**
     * Releases the native object when the instance is collected.
     */
    protected void finalize() throws Throwable {
        DeleteDispatchSwitch();
        super.finalize();
    }
    
    /**
    * 初始化调度
    * 
    * @param model 清晰度调度模式.
    */
    public void Init(int model) {
        Init(model, index);
    }
    
    /**
    * 设置调度delegate
    * 
    * @param obj 调度delegate对象.
    */
    public void SetDelegate(Object obj) {
        SetDelegate(obj, index);
    }
    
    /**
    * 销毁调度对象.
    */
    public void DeleteDispatchSwitch() {
        DeleteDispatchSwitch(index);
        // Reset after the native delete so later calls do not pass the released handle again.
        index = -1;
        if (mDispatchSwitch == this)
            mDispatchSwitch = null;
    }
    
    /**
    * 开始调度
    *     
    * @param dispatch_resolution  分辨率
    * @param protocol             播放协议
    */
    public int Start(String dispatch_resolution, String protocol) {
        return Start(dispatch_resolution, protocol, index);
    }
    
    /**
    * 停止调度
    */
    public void Stop() {
        Stop(index);
    }
    
    public void PushMsgInfo() {
        PushMsgInfo(index);
    }
    
    /**
    * 设置播放事件
    * 
    * @param code 状态码.
    * @param url  内容.
    */
    public void SetPlayEvent(int code, String url) {
        SetPlayEvent(code, url, index);
    }
    
    public int SetDispatchData(String data) {
        return SetDispatchData(data, index);
    }
    
    public void Reset() {
        Reset(index);
    }
    
    /**
     * Each native method takes the handle last. The public overloads supply it from index.
     */
    private native int    NewDispatchSwitch();
    private native void   DeleteDispatchSwitch(int nIndex);
    private native void   SetDelegate(Object obj, int nIndex);
    private native void   Init(int model, int nIndex);
    private native int    Start(String dispatch_resolution, String protocol, int nIndex);
    private native void   Stop(int nIndex);
    private native void   PushMsgInfo(int nIndex);
    private native void   SetPlayEvent(int code, String url, int nIndex);
    private native int    SetDispatchData(String data, int nIndex);
    private native void   Reset(int nIndex);

    static {
        // Loaded when the class is first used, before any native call, in the same order as in
        // PelvadorLiveApi.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("PelvadorLiveApi");
    }
    
    /**
    * @enum PelvaDorDispatchSwitchModel 最终分辨率的调度模式
    */
    static public enum PelvaDorDispatchSwitchModel {
        /**
         * getValue gives 0 or 1, the int expected by Init(int model).
         */
        kPelvaDorAutoSwitchOriginalResolutionModel(0),

        kPelvaDorNoSwitchOriginalResolutionModel(1);
        
        private int _value;
        
        private PelvaDorDispatchSwitchModel(int implValue) {
            this._value = implValue;
        }
        
        /**
        * 获取枚举类型对应的整型值.
        *  
        * @return 枚举类型对应的整型值.
        */
        public int getValue() {
            return _value;
        }
    }
}
