/*
 * Keeps one lazily created kit and a JSON config set by the caller; init answers the listener from
 * that config's enable flag alone, so the config must be set before init to get success.
 */
package com.pelvador.beautify;

import android.app.Application;

import org.json.JSONObject;

/**
 * 美颜入口：初始化结果取决于后台下发的美颜配置
 */
public class VHBeautifyKit {
    public static final int ERROR_CONFIG_OFF = -1;
    private static VHBeautifyKit mInstance = null;
    private JSONObject mEnableConfig;

    /**
     * Synchronized, so two threads making the first call still share one instance.
     */
    public static synchronized VHBeautifyKit getInstance() {
        if (mInstance == null) {
            mInstance = new VHBeautifyKit();
        }
        return mInstance;
    }

    public void setEnableConfig(JSONObject config) {
        mEnableConfig = config;
    }

    /**
     * 配置中 enable 为 true 时成功，否则返回错误
     */
    public void init(Application application, IVHBeautifyInitListener listener) {
        if (listener == null) return;
        // optBoolean gives false for a missing key, so a config without enable, or no config at
        // all, ends in onError with -1.
        if (mEnableConfig != null && mEnableConfig.optBoolean("enable")) {
            listener.onSuccess();
        } else {
            listener.onError(ERROR_CONFIG_OFF, "beauty config is off");
        }
    }
}
