/*
 * Process-wide singleton that prepares app and device details, asks the backend for server
 * settings and starts the message service with them. init comes first: it computes the package
 * check and the Base64 device string, then calls VHAPI.initSDK. On a code 200 reply with data, the
 * callback stores hosts and log info, sets the enabled flag and binds the service. Until the bind
 * callback hands over the service instance, join, leave, setUserId and sendMsg skip the call.
 */
package com.pelvador.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.pelvador.framework.logger.L;
import com.pelvador.framework.logger.LogInfo;
import com.pelvador.framework.logger.LogLevel;
import com.pelvador.framework.utils.Md5Encode;
import com.pelvador.framework.utils.SignatureUtil;
import com.pelvador.jni.PelvadorLiveApi;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Process-wide entry point. Holds app and device info, initialises the backend, binds
 * PelvadorConnectService and forwards join, leave, user changes and messages to it.
 */
public final class PelvadorSDK {

    private static final String TAG = "PelvadorSDK";
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static PelvadorSDK mInstance = null;
    /**
     * These defaults are replaced in init, before the package check is computed.
     */
    protected String APP_ID = "";
    //MD5
    protected String packageCheck = "";
    protected String packageName = "com.pelvador.live";
    protected String signature = "com.pelvador.live";
    private Context mContext = null;
    private PelvadorConnectService mService = null;
    private BaseConnection mConnection = null;
    /**
     * Becomes true only after a successful backend reply and bindService; init and destory check
     * it.
     */
    private boolean mEnable = false;
    //直播API 文档服务域名
    public String mHost = "";
    public String mLogHost = "";
    //SDK 版本信息
    private String mVersion = "v1.0";
    //手机品牌与厂商
    public String mPhone = "";
    //SDK类型
    public static final int SDK_TYPE = 5;
    //用户ID
    public String mUserId = "";
    //网络类型
    public String mNetType = "";
    public String mIMEI = "";
    //Atom 信息串
    protected String mAtom = "";
    /**
     * The six values are filled in getAtom in this order: version, phone, SDK type, user id,
     * network type and IMEI.
     */
    private static final String atomFormat = "cv=%s&dt=%s&pf=%s&uid=%s&cn=%s&imei=%s";
    public LogInfo mLogInfo;

    private PelvadorSDK(){}

    public static PelvadorSDK getInstance(){
        if(mInstance == null)
            mInstance = new PelvadorSDK();
        return mInstance;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setLogLevel(LogLevel level){
        L.setLogLevel(level);
    }

    public String getAPP_ID() {
        return APP_ID;
    }

    public boolean isEnable(){
        return mEnable;
    }
    /**
     * 初始化连接信息
     *
     * @param appid    应用ID
     * @param userid   用户ID
     * @param callback 初始化结果回调
     */
    public void init(Context context, String appid, String userid, final InitCallback callback) {
        // Same app id and already enabled: only the user id changes and success is reported,
        // without a new backend request.
        if(isEnable() && APP_ID.equals(appid)){
            setUserId(userid);
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        // An earlier successful init under another app id is unbound first.
        destory();
        APP_ID = appid;
        mContext = context;
        // Package name and signature must be set before getPackageCheck, which reads them along
        // with APP_ID.
        packageName = SignatureUtil.getPackageName(mContext);
        signature = SignatureUtil.getSignatureSHA1(mContext);
        packageCheck = getPackageCheck();
        // Set before initData, because getAtom puts the user id into the atom string.
        mUserId = userid;
        initData();
        initConnect(callback);
    }

    private void initData() {
        // mPhone and mIMEI must be filled before getAtom reads them; mNetType stays empty, so cn=
        // has no value.
        mPhone = Build.BRAND + "  " + Build.MANUFACTURER;
        mIMEI = getIMEI(mContext);
        mNetType = "";
        mAtom = getAtom();
    }

    /**
     * Success needs code 200 and a data object. Every other result, including a body that is not
     * JSON, reports failure with the msg field or the exception message.
     */
    private void initConnect(final InitCallback callback) {
        VHAPI.initSDK(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mEnable = false;
                if (callback != null) {
                    callback.onFailure(e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String content = response.body().string();
                try {
                    JSONObject result = new JSONObject(content);
                    String msg = result.optString("msg");
                    int code = result.optInt("code");
                    if (code == 200) {
                        JSONObject data = result.optJSONObject("data");
                        if(data == null){
                            if (callback != null) {
                                callback.onFailure(msg);
                            }
                            return;
                        }
                        mHost = data.optString("document_server");
                        mLogHost = data.optString("log_server");
                        // The extra keys match the ones initConn reads in the service.
                        Intent connectService = new Intent(mContext, PelvadorConnectService.class);
                        connectService.putExtra("msgserver", data.optString("socket_server"));
                        connectService.putExtra("chatserver", data.optString("nginx_server"));
                        connectService.putExtra("msgtoken", data.optString("connection_token"));
                        connectService.putExtra("userid", mUserId);
                        mConnection = new BaseConnection();
                        // BIND_AUTO_CREATE creates the service if needed. mService is set later in
                        // onServiceConnected, so a join made right after onSuccess can still find
                        // it null.
                        mContext.bindService(connectService, mConnection, Context.BIND_AUTO_CREATE);
                        mEnable = true;
                        L.i(TAG, "SDK初始化完成！");
                        JSONObject log = data.optJSONObject("log_info");
                        if (log != null) {
                            mLogInfo = new LogInfo();
                            mLogInfo.session_id = log.optString("session_id");
                            mLogInfo.uid = log.optString("uid");
                            mLogInfo.ip = log.optString("ip");
                            mLogInfo.third_party_user_id = log.optString("third_party_user_id");
                            mLogInfo.account_id = log.optString("account_id");
                            mLogInfo.app_name = log.optString("app_name");
                        }
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        return;
                    }
                    if (callback != null) {
                        callback.onFailure(msg);
                    }
                }catch (Exception e){
                    if (callback != null) {
                        callback.onFailure(e.getMessage());
                    }
                    e.printStackTrace();
                }

            }
        });
    }

    class BaseConnection implements ServiceConnection {

        @Override
        //服务连接时的回调方法，其中binder是指onBind方法返回的对象，由此可以获得相应的service对象，从而调用相应的方法；
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 获取服务的操作对象
            PelvadorConnectService.ConnectBinder mBinder = (PelvadorConnectService.ConnectBinder) service;
            // The cast works because the service runs in this process and returns its
            // ConnectBinder.
            mService = mBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    public interface InitCallback {
        void onSuccess();

        void onFailure(String msg);
    }

    /**
     * 服务注册
     *
     * @param service
     */
    public void join(IVHService service) {
        if (mService != null) {
            mService.join(service);
        } else {
            L.e(TAG, "SDK初始化失败，消息服务将不可用！");
        }
    }

    /**
     * 服务注销
     *
     * @param service
     */
    public void leave(IVHService service) {
        if (mService != null) {
            mService.leave(service);
        } else {
            L.e(TAG, "SDK初始化失败，消息服务将不可用！");
        }
    }

    /**
     * 用户ID切换
     *
     * @param userid
     */
    public void setUserId(String userid) {
        // Stored even when the service is missing, so the next init sends this id in the intent.
        mUserId = userid;
        if (mService != null) {
            mService.setUserId(mUserId);
        } else {
            L.e(TAG, "SDK初始化失败，消息服务将不可用！");
        }
    }

    /**
     * 模拟发送消息，或post其他地方收到的消息，用于通知各注册服务
     *
     * @param msg
     */
    public void sendMsg(String msg) {
        if (mService != null) {
            // Runs on the caller's thread, while messages from the socket links are posted to the
            // main thread.
            mService.disPatchMsg(msg);
        } else {
            L.e(TAG, "SDK初始化失败，消息服务将不可用！");
        }
    }

    //region 独立功能函数，非业务相关

    private String getPackageCheck() {
        // Joins APP_ID, signature and package name with '|' and keeps the first 16 characters of
        // Md5Encode.getMD5's result. If hashing throws, the joined string is returned unhashed.
        StringBuilder builder = new StringBuilder();
        builder.append(APP_ID).append("|").append(signature).append("|").append(packageName);
        String unSignStr = builder.toString();
        //取 MD5 前16位
        try {
            unSignStr = Md5Encode.getMD5(unSignStr).subSequence(0, 16).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unSignStr;
    }

    /**
     * 获取IMEI
     *
     * @param ctx
     * @return
     */
    private String getIMEI(Context ctx) {
        // Any exception, such as a SecurityException without the phone permission, yields an empty
        // string.
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 调试模式，用于输出 NDK层log
     * @param open
     */
    public void nativeLog(boolean open){
        PelvadorLiveApi.EnableDebug(open);
    }

    /**
     * 生成Atom 字符串
     *
     * @return String
     */
    private String getAtom() {
        // Example: version v1.0, phone "B  M", user u1, empty net type and IMEI 123 give
        // cv=v1.0&dt=B  M&pf=5&uid=u1&cn=&imei=123. That string is Base64-encoded from its
        // default-charset bytes, without line breaks.
        String atom = String.format(atomFormat, mVersion, mPhone, SDK_TYPE, mUserId, mNetType, mIMEI);
        L.i(TAG, "atom:" + atom);
        return Base64.encodeToString(atom.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Only unbinds after a successful init, and clearing mEnable makes a second call do nothing.
     * mService is cleared, so later calls are refused instead of reaching the unbound service.
     */
    public void destory(){
        if(mEnable){
            // Unbinds the BaseConnection created on init's success path.
            mContext.unbindService(mConnection);
            mService = null;
            mEnable = false;
            L.i(TAG,"SDK destory！");
        }
    }
    //endregion

}
