/*
 * Returns a per-install device id: a random UUID with its dashes removed (32 hex characters),
 * created on the first call and saved in private SharedPreferences, then read back on every later
 * call.
 */
package com.pelvador.logmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备标识：首次生成后保存在应用私有存储中，之后每次返回同一个值
 */
public class PelvadorDeviceId {
    private static final String PREFS_NAME = "pelvador_device";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Synchronized, so two first calls in one process cannot create and store different ids.
     */
    public static synchronized String getPelvadorDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
