package com.pelvador.framework;

import com.pelvador.jni.PelvadorLiveApi;

/**
 * SDK统一初始化入口
 */

@Deprecated
public final class PelvadorSDK extends PelvadorBaseSDK{
    private static final String TAG = "PelvadorSDK";
    private static PelvadorSDK mInstance = null;

    /**
     * 获取SDK单例
     * @return PelvadorSDK
     */
    public static PelvadorSDK getInstance(){
        // Becomes the shared base instance only if PelvadorBaseSDK.getInstance has not created one
        // already.
        if(mInstance==null) {
            mInstance = new PelvadorSDK();
            newInstance(mInstance);
        }
        return mInstance;
    }

    /**
     * 调试模式，用于输出 NDK层log
     * @param open
     */
    public void nativeLog(boolean open){
        PelvadorLiveApi.EnableDebug(open);
    }

    public class PushConfig {
        public String stand;
        public int width;
        public int height;
        public int fps;
        public int bitrate;
    }
}
