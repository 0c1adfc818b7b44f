/*
 * Sends the SDK's backend calls as asynchronous form POSTs over one shared OkHttp client. Each
 * call builds the common form from PelvadorBaseSDK's current fields plus the token, adds any extra
 * field, and enqueues a request to mAPIHost plus the path, so the result only arrives through the
 * caller's Callback. The class also holds a static debug flag and hands single log records to
 * LogReporter.
 */
package com.pelvador.framework;

import com.pelvador.logmanager.LogReporter;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK后台接口：初始化、加入 channel、切换用户，均为异步请求，结果由 Callback 返回。
 * 请求地址为 PelvadorBaseSDK.getInstance().mAPIHost 加各自的路径。
 */
public class VHAPI {
    private static final String PATH_INIT = "init";
    private static final String PATH_JOIN_CHANNEL = "join_channel";
    private static final String PATH_UPDATE_USER_ID = "update_user_id";

    /**
     * One client serves every call, so connections and threads are shared across requests.
     */
    private static final OkHttpClient mClient = new OkHttpClient();

    /**
     * 内部调试模式，打开后 L.innerLog 才会输出
     */
    private static boolean mMode = false;

    public static boolean getMode() {
        return mMode;
    }

    public static void setMode(boolean mode) {
        mMode = mode;
    }

    public static void initSDK(String token, Callback callback) {
        post(PATH_INIT, params(token), callback);
    }

    public static void joinChannelId(String channel, String token, Callback callback) {
        // join_channel and update_user_id send the same form: the common fields plus channel_id.
        post(PATH_JOIN_CHANNEL, params(token).add("channel_id", channel), callback);
    }

    public static void updateUserId(String channel, String token, Callback callback) {
        post(PATH_UPDATE_USER_ID, params(token).add("channel_id", channel), callback);
    }

    /**
     * 上传一条日志到日志服务
     */
    public static void uploadLog(String key, String time, String sessionId, int bu, String actCode) {
        try {
            JSONObject record = new JSONObject();
            // A JSONException while building the record is printed and the record is dropped, so
            // the caller never sees an exception.
            record.put("k", key).put("t", time).put("s", sessionId).put("bu", bu).put("act_code", actCode);
            LogReporter.getInstance().post(record);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * SDK 持有的公共参数
     */
    private static FormBody.Builder params(String token) {
        // Fields are read at call time, so a changed user id or user context applies to the next
        // request without further steps.
        PelvadorBaseSDK sdk = PelvadorBaseSDK.getInstance();
        return new FormBody.Builder()
                .add("app_id", sdk.APP_ID)
                .add("package_check", sdk.packageCheck)
                .add("atom", sdk.mAtom)
                .add("third_party_user_id", sdk.mUserId)
                .add("context", sdk.getmUserInfo())
                .add("token", token);
    }

    private static void post(String path, FormBody.Builder params, Callback callback) {
        // The path is appended directly to mAPIHost, so the host must end with a slash, as in base
        // + "/sdk/".
        Request request = new Request.Builder()
                .url(PelvadorBaseSDK.getInstance().mAPIHost + path)
                .post(params.build())
                .build();
        // enqueue returns at once, and OkHttp runs the callback on its own thread, not the main
        // thread.
        mClient.newCall(request).enqueue(callback);
    }
}
