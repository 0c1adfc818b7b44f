/*
 * Holds one shared set of logging fields and turns them into the JSON string sent with logs.
 * getInstance creates the single object lazily. initBaseData fills the session and user fields
 * from a JSON object, and initStaticData and setBiz fill the rest. toString serialises a subset of
 * the fields. uploadDocLog passes session_id with the DOC_K code and a millisecond timestamp to
 * VHAPI.uploadLog.
 */
package com.pelvador.framework.logger;

import com.pelvador.framework.VHAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class LogInfo
{
    public static final String DOC_K = "262001";
    public static final int UNIT_PAAS = 1;
    public static final int PLANTFORM = 5;

    private static LogInfo mInstance = null;

    /*公共部分*/
    public String session_id;
    public String ip;
    public String uid;
    public String roomId;
    public String third_party_user_id;
    public String account_id;
    public String app_name;
    public int type;

    /*业务信息*/
    public String biz_role;
    public String biz_id;
    public String biz_des01;
    public String biz_des02;

    /*静态信息，由初始化结果填入*/
    public String app_id;
    public String ndi;
    public String host;
    /**
     * pf and bu start from the class constants, and initStaticData overwrites them.
     */
    public int pf = PLANTFORM;
    public int bu = UNIT_PAAS;

    /**
     * Synchronized on the class, so concurrent first calls still build only one instance.
     */
    public static synchronized LogInfo getInstance()
    {
        if (mInstance == null)
            mInstance = new LogInfo();
        return mInstance;
    }

    public void setBiz(String role, String id, String des01, String des02)
    {
        biz_role = role;
        biz_id = id;
        biz_des01 = des01;
        biz_des02 = des02;
    }

    public void initStaticData(String appId, String imei, String logHost, int pf, int bu)
    {
        this.app_id = appId;
        this.ndi = imei;
        this.host = logHost;
        this.pf = pf;
        this.bu = bu;
    }

    /**
     * 用初始化结果中的 log_info 填充公共部分
     */
    public void initBaseData(JSONObject log)
    {
        // optString returns an empty string, not null, for a missing key. Absent fields therefore
        // become empty strings and overwrite earlier values.
        session_id = log.optString("session_id");
        uid = log.optString("uid");
        ip = log.optString("ip");
        third_party_user_id = log.optString("third_party_user_id");
        account_id = log.optString("account_id");
        app_name = log.optString("app_name");
    }

    /**
     * JSON for the log server. account_id is written under three keys: vid, vfid and account_id.
     * app_id, ndi and host are read from the PelvadorSDK singleton on each call.
     */
    @Override
    public String toString()
    {
        String result = "";
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("s", session_id);
            // bu and pf are written from UNIT_PAAS and PLANTFORM, not from the instance fields
            // that initStaticData sets.
            obj.put("bu", UNIT_PAAS);
            obj.put("app_id",com.pelvador.framework.PelvadorSDK.getInstance().getAPP_ID());
            obj.put("uid", uid);
            obj.put("aid", roomId);
            obj.put("ndi", com.pelvador.framework.PelvadorSDK.getInstance().mIMEI);
            obj.put("ip", ip);
            obj.put("guid", third_party_user_id);
            obj.put("vid", account_id);
            obj.put("vfid", account_id);
            obj.put("account_id", account_id);
            obj.put("app_name",app_name);
            obj.put("pf", PLANTFORM);
            obj.put("host", com.pelvador.framework.PelvadorSDK.getInstance().mLogHost);
            // If put throws JSONException, result stays empty, so callers get an empty string
            // rather than an exception.
            result = obj.toString();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 上传文档日志
     */
    public void uploadDocLog(String act_code)
    {
        // The timestamp is epoch milliseconds as a decimal string, taken at call time.
        String action_time_stamp = String.valueOf(System.currentTimeMillis());
        VHAPI.uploadLog(LogInfo.DOC_K, action_time_stamp, session_id, LogInfo.UNIT_PAAS, act_code);
    }
}
