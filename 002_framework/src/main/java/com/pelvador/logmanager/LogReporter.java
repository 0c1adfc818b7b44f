/*
 * Builds and sends analytics events. Each event starts as a copy of the shared LogInfo record's
 * JSON and gains the event key, the app id, version, role and user id stored by init, the biz
 * fields, a success flag and a payload under p or bd. Failed events also carry the stored error
 * text. The record is then POSTed as JSON, without waiting for a reply, to LogInfo.host when that
 * is set, otherwise to the host given to init; nothing is sent when both are empty.
 */
package com.pelvador.logmanager;

import android.content.Context;
import android.text.TextUtils;

import com.pelvador.framework.logger.LogInfo;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件上报：每个事件以 LogInfo 记录加事件字段的 JSON 发往日志服务。
 * 日志服务取初始化结果给出的地址（LogInfo.host），之前取 init 时传入的地址。
 */
public class LogReporter {
    private static final String TAG = "LogReporter";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static LogReporter mInstance = null;

    private final OkHttpClient mClient = new OkHttpClient();
    private String mHost = "";
    private String mVersion = "";
    private int mRole;
    private String mAppId = "";
    private String mUserId = "";
    private String mErr = "";

    public static synchronized LogReporter getInstance() {
        if (mInstance == null) {
            mInstance = new LogReporter();
        }
        return mInstance;
    }

    /**
     * These values are stamped into every later event; setUserid replaces only the user id.
     */
    public void init(Context context, String host, String version, int role, String appId, String userId) {
        mHost = host;
        mVersion = version;
        mRole = role;
        mAppId = appId;
        mUserId = userId;
    }

    public void setUserid(String userId) {
        mUserId = userId;
    }

    /**
     * 下一次失败事件带上的错误信息
     */
    public void setErr(String err) {
        // The text is not cleared after use, so every later failed event carries it until it is
        // replaced.
        mErr = err;
    }

    public void onCollection(String key, JSONObject params) {
        onCollection(key, true, params);
    }

    public void onCollection(String key, boolean success, JSONObject params) {
        report(key, success, "p", params);
    }

    public void onCollectionWithBData(String key, JSONObject data) {
        report(key, true, "bd", data);
    }

    private void report(String key, boolean success, String dataKey, JSONObject data) {
        LogInfo info = LogInfo.getInstance();
        try {
            // Parsing LogInfo's toString builds a new object each time, so the shared LogInfo is
            // left unchanged; if that text is not a JSON object, the catch below logs and drops
            // the event.
            JSONObject record = new JSONObject(info.toString());
            // These puts overwrite any keys with the same name taken from the LogInfo text.
            record.put("k", key)
                    .put("app_id", mAppId)
                    .put("cv", mVersion)
                    .put("role", mRole)
                    .put("user_id", mUserId)
                    .put("biz_role", info.biz_role)
                    .put("biz_id", info.biz_id)
                    .put("biz_des01", info.biz_des01)
                    .put("biz_des02", info.biz_des02)
                    .put("success", success)
                    .put(dataKey, data);
            if (!success) {
                record.put("err", mErr);
            }
            post(record);
        } catch (JSONException e) {
            VLog.e(TAG, "report " + key + " failed: " + e.getMessage());
        }
    }

    /**
     * 把一条记录发往日志服务
     */
    public void post(JSONObject record) {
        // The host from the init result wins over the one given to init; with both empty, for
        // example before init, the record is silently discarded.
        String host = TextUtils.isEmpty(LogInfo.getInstance().host) ? mHost : LogInfo.getInstance().host;
        if (TextUtils.isEmpty(host)) {
            return;
        }
        Request request = new Request.Builder()
                .url(host)
                .post(RequestBody.create(JSON, record.toString()))
                .build();
        // Failures are only logged; the response is closed so its connection goes back to the
        // client's pool.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                VLog.e(TAG, "log upload failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
