/*
 * Keeps one process-wide SDK object that holds the app id, user id and user info JSON, builds a
 * Base64 client descriptor (mAtom) and a package check string, and binds to PelvadorConnectService.
 * initImpl must run first, and only on the main process. It fills in the context and ids and sets
 * up LogReporter, then either binds the service or reports success at once. When the binder
 * arrives, BaseConnection stores the service, hands it the shared InitCallback and re-joins any
 * IVHService held by the previous service object. The methods that forward to the service check
 * isEnable first and log, or return false, while nothing is bound.
 */
package com.pelvador.framework;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvador.beautify.IVHBeautifyInitListener;
import com.pelvador.framework.beautify.BeautifyRegServiceImpl;
import com.pelvador.framework.connect.IVHService;
import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.framework.lssv2.VHV2PusherServiceImpl;
import com.pelvador.framework.utils.InternalUtils;
import com.pelvador.framework.utils.SignatureUtil;
import com.pelvador.framework.logger.L;
import com.pelvador.framework.logger.LogInfo;
import com.pelvador.framework.logger.LogLevel;
import com.pelvador.logmanager.LogReporter;
import com.pelvador.logmanager.VLog;
import com.pelvador.logmanager.PelvadorDeviceId;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class PelvadorBaseSDK {
    private static final String TAG = "PelvadorBaseSDK";
    /**
     * Set once, by whichever of getInstance or newInstance runs first; after that, newInstance
     * ignores its argument and returns the existing object.
     */
    private static PelvadorBaseSDK mInstance = null;
    private Context mContext;
    private String mVersion;
    protected String APP_ID = "";
    protected String packageCheck = "";
    public String mUserId = "";
    private String mUserInfo = "";
    /**
     * Base64 text of atomFormat filled in by getAtom; refreshAtom rebuilds it whenever the user id
     * changes, so it always carries the current id.
     */
    protected String mAtom = "";
    public String mIMEI = "";

    public String mAPIHost = "https://api.sdk-service.example/sdk/";
    public String mDocHost="";
    public String mLogHost = "https://dc.log-service.example/login";
    /**
     * getAtom fills the six %s slots in order: version, brand plus manufacturer, the platform
     * LogInfo.PLANTFORM (5), user id, an empty string and the device id.
     */
    private static final String atomFormat = "cv=%s&dt=%s&pf=%s&uid=%s&cn=%s&imei=%s";

    /**
     * Stays null until onServiceConnected runs; isEnable tests only this field, so every
     * forwarding method depends on it.
     */
    private PelvadorConnectService mService = null;
    private BaseConnection mConnection = null;
    /**
     * When false, initImpl skips binding and calls onSuccess straight away, so it must be set
     * before init.
     */
    private boolean startService = true;//default start vhallconnectservice
    private String packageName;
    private String signature;
    /**
     * Sent as the "hint" extra on every bind and forwarded by setHide while bound.
     */
    private boolean hide = false;
    /**
     * Shared callback, replaced by init, setInitCallback, setUserId and updateUserInfo, and pushed
     * into the service on every connect.
     */
    private InitCallback initCallback;

    public String mLicenseUrl="";
    public String mLicenseKey="";

    public String documentExt = "[\"txt\",\"doc\",\"docx\",\"xls\",\"xlsx\",\"ppt\",\"pptx\",\"pdf\",\"gif\",\"jpeg\",\"jpg\",\"png\",\"bmp\"]";
    //最大50MB
    public int documentMaxSize = 52428800;

    /**
     * Protected so that a subclass can be installed through newInstance; the version becomes "v"
     * plus VERSION_NAME, e.g. "v2.7.10".
     */
    protected PelvadorBaseSDK() {
        mVersion = getVersionImpl();
    }

    public static PelvadorBaseSDK getInstance() {
        if (mInstance == null) {
            mInstance = new PelvadorBaseSDK();
        }
        return mInstance;
    }

    /**
     * 新建VhallBaseSDK实例
     *
     * @param instance
     * @return
     */
    protected static PelvadorBaseSDK newInstance(PelvadorBaseSDK instance) {
        if (mInstance == null) {
            mInstance = instance;
        }
        return mInstance;
    }

    private String getVersionImpl() {
        return String.format("v%s", BuildConfig.VERSION_NAME);
    }

    public void setStartService(boolean isStartService) {
        startService = isStartService;
    }

    /**
     * Stored for future binds and also forwarded now if a service is already bound, so the current
     * service reports to the new callback.
     */
    public void setInitCallback(InitCallback callback) {
        this.initCallback = callback;
        if (mService != null) {
            mService.setInitCallback(callback);
        }
    }

    public void init(Context context, String app_id, String userId, InitCallback callback) {
        initImpl(context, app_id, userId, null, callback);
    }

    public void init(Context context, String app_id, String userId, String host) {
        initImpl(context, app_id, userId, host, null);
    }

    public void init(Context context, String app_id, String userId) {
        initImpl(context, app_id, userId, null, null);
    }

    /**
     * 初始化美颜
     *
     * @param accessToken          美颜的accessToken
     * @param beautifyInitListener 初始化结果返回
     */
    public void initBeautify(String accessToken, IVHBeautifyInitListener beautifyInitListener) {
        // Binding is asynchronous, so even after init this throws until onServiceConnected has set
        // mService.
        if (null == mContext) {
            throw new IllegalStateException("mContext is null please call PelvadorBaseSDK#init(...) " +
                    "before this method!");
        }
        if (null == mService) {
            throw new IllegalStateException("mService is null please call PelvadorBaseSDK#init(...) " +
                    "before this method!");
        }
        if (null == accessToken) {
            throw new IllegalArgumentException("accessToken must not be null!");
        }

        //将IVHBeautifyInitListener callback实例传给VhallConnectService
        mService.setBeautifyInitCallback(beautifyInitListener);
        BeautifyRegServiceImpl beautifyService = new BeautifyRegServiceImpl(accessToken);
        join(beautifyService);
    }

    /**
     * 初始化低延时直播环境
     *
     * @param accessToken  低延时直播的accessToken
     * @param initListener 初始化低延时直播结果回调
     */
    public void initLssV2(String accessToken, InitCallback initListener) {
        if (null == mContext) {
            throw new IllegalStateException("mContext is null,please call" +
                    " PelvadorBaseSDK#init(...) before this method!");
        }
        if (null == mService) {
            throw new IllegalStateException("mService is null, please call" +
                    " PelvadorBaseSDK#init(...) before this method!");
        }
        if (null == accessToken) {
            throw new IllegalArgumentException("accessToken must not be null!");
        }
        //将InitCallback callback实例传给VhallConnectService
        mService.setInitCallback(initListener);
        VHV2PusherServiceImpl lssV2PusherService = new VHV2PusherServiceImpl(accessToken);
        join(lssV2PusherService);
    }


    private void initImpl(Context context, String app_id, String userId, String host, InitCallback callback) {
        /*只在主进程初始化*/
        if (!InternalUtils.isMainProcess(context)) {
            return;
        }
        if (!TextUtils.isEmpty(host)) {
            mAPIHost = "https://" + host + "/sdk/";
        }
        // The two init overloads without a callback pass null here, which clears any callback set
        // earlier.
        initCallback = callback;
        this.APP_ID = app_id;
        this.mContext = context;
        // A null or empty id is replaced by a millisecond timestamp string, so the user id is
        // never empty after init.
        this.mUserId = TextUtils.isEmpty(userId) ? String.valueOf(System.currentTimeMillis()) : userId;
        // Runs after mContext is assigned because getIMEI reads the context.
        refreshAtom();
        // A user info set earlier through setUserInfo survives; otherwise the default is
        // {"third_party_user_id": <mUserId>}.
        if (TextUtils.isEmpty(mUserInfo)) {
            try {
                JSONObject object = new JSONObject();
                object.put("third_party_user_id", mUserId);
                mUserInfo = object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.packageCheck = getPackageCheck();
        this.mAtom = getAtom();
        LogReporter.getInstance().init(mContext,
                mLogHost,//日志域名
                mVersion,//SDK版本
                1,// role
                APP_ID,//业务ID app_id
                mUserId//用户ID

        );
        LogInfo.getInstance().setBiz("01", "11", "des01", "des02");
        if (startService) {
            startService();
        } else {
            if (null != initCallback) {
                initCallback.onSuccess();
            }
        }
    }

    //   设置业务信息
    public void setBiz(String biz_role, String biz_id, String biz_des01, String biz_des02) {
        LogInfo.getInstance().setBiz(biz_role, biz_id, biz_des01, biz_des02);
    }

    /**
     * 启动消息服务
     */
    public void startService() {
        // Each call unbinds the earlier BaseConnection, if any, and binds a new one; BIND_AUTO_CREATE
        // creates the service if needed, and the binder arrives later in BaseConnection.
        Intent intent = new Intent(mContext, PelvadorConnectService.class);
        intent.putExtra("third_party_user_id", mUserId);
        intent.putExtra("userInfo", mUserInfo);
        intent.putExtra("hint", hide);
        if (mConnection != null)
            mContext.unbindService(mConnection);
        mConnection = new BaseConnection();
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void stopService() {
        // Both fields are cleared, so isEnable turns false; if unbindService throws, the exception
        // is swallowed and both fields keep their values.
        if (mConnection != null) {
            try {
                mContext.unbindService(mConnection);
                mConnection = null;
                if (mService != null) {
                    mService.onDestroy();
                    mService = null;
                }
            } catch (Exception e) {
            }
        }
    }

    public interface InitCallback {
        void onSuccess();
        void onFailure(String msg);
    }

    private class BaseConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder service) {
            PelvadorConnectService.ConnectBinder binder = null;
            try {
                // If the binder is of another type, onFailure is called and mService keeps its
                // previous value.
                binder = (PelvadorConnectService.ConnectBinder) service;
            } catch (Exception e) {
                if (null != initCallback) {
                    initCallback.onFailure(e.getMessage());
                }
                e.printStackTrace();
                return;
            }
            // Snapshot of the IVHServices in the old service object, so that services joined
            // before a reconnect are joined into the new one once mService is replaced.
            CopyOnWriteArraySet<IVHService> set = null;
            if (mService != null) {
                set = mService.getServices();
            }
            mService = binder.getService();
            mService.setInitCallback(initCallback);
            if (null != initCallback) {
                initCallback.onSuccess();
            }
            if (set != null && !set.isEmpty()) {
                Iterator<IVHService> iterator = set.iterator();
                while (iterator.hasNext()) {
                    join(iterator.next());
                }
            }
        }

        /**
         * The old service is destroyed but the reference is kept, so isEnable stays true and its
         * service set can be re-joined when the rebind completes. A connection that was already
         * unbound and replaced, or dropped by stopService or destory, starts nothing.
         */
        public void onServiceDisconnected(ComponentName name) {
            if (this != mConnection)
                return;
            VLog.e("PelvadorBaseSDK", "消息服务 意外关闭");
            if (mService != null)
                mService.onDestroy();
            startService();
        }
    }

    /**
     * 将IVHService加入SDK的消息服务
     */
    public boolean join(IVHService life) {
        // Returns false without queuing; a service joined before binding is not remembered.
        if (!isEnable()) {
            VLog.e("PelvadorBaseSDK", "SDK初始化失败，消息服务将不可用！");
            return false;
        }
        mService.join(life);
        return true;
    }

    /**
     * 将IVHService移出SDK的消息服务
     */
    public boolean leave(IVHService life) {
        if (!isEnable()) {
            VLog.e("PelvadorBaseSDK", "SDK初始化失败，消息服务将不可用！");
            return false;
        }
        mService.leave(life);
        return true;
    }

    public boolean setUserId(String userId) {
        return setUserId(userId, null);
    }

    /**
     * 切换账号 (string)
     *
     * @param userId
     */
    public boolean setUserId(String userId, InitCallback callback) {
        // The callback is applied before validation, even when the id is empty or no service is
        // bound.
        setInitCallback(callback);
        if (TextUtils.isEmpty(userId))
            return false;
        if (!isEnable()) {
            VLog.e("PelvadorBaseSDK", "SDK初始化失败，消息服务将不可用！");
            return false;
        }
        // Stored, with the log user id and the "2008" event, only after both checks pass;
        // refreshAtom then keeps mAtom and mIMEI consistent with the new id.
        LogReporter.getInstance().setUserid(userId);
        LogReporter.getInstance().onCollection("2008", null);
        this.mUserId = userId;
        refreshAtom();
        mService.setUserId(mUserId);
        return true;
    }

    /**
     * 是否隐藏通知消息
     * true:隐藏；false：显示
     *
     * @param isHide
     */
    public void setHide(boolean isHide) {
        // Stored even when unbound, so it still reaches the service through the "hint" extra on
        // the next bind.
        this.hide = isHide;
        if (!isEnable()) {
            VLog.e("PelvadorBaseSDK", "SDK初始化失败，消息服务将不可用！");
            return;
        }
        mService.setHide(isHide);
    }

    public boolean setUserInfo(String userInfo) {
        return setUserInfo(userInfo, null);
    }

    /**
     * 切换账号(json:id)
     *
     * @param userInfo
     */
    public boolean setUserInfo(String userInfo, InitCallback callback) {
        // Stored before parsing, so invalid JSON stays in mUserInfo while the method returns
        // false.
        this.mUserInfo = userInfo;
        if (callback != null) {
            setInitCallback(callback);
        }
        try {
            JSONObject object = new JSONObject(this.mUserInfo);
            // optString returns "" for a missing key, and info without an id is refused.
            String userId = object.optString("third_party_user_id");
            if (TextUtils.isEmpty(userId))
                return false;
            if (!isEnable()) {
                VLog.e("PelvadorSDK", "SDK初始化失败，消息服务将不可用！");
                return false;
            }
            // The same id only updates the info; a different id switches the account by setting
            // the id, the atom, the log user and the "2008" event, then calling setUserInfo on the
            // service.
            if (this.mUserId.equals(userId)) {
                mService.updateUserInfo(userInfo);
            } else {
                this.mUserId = userId;
                refreshAtom();
                LogReporter.getInstance().setUserid(userId);
                LogReporter.getInstance().onCollection("2008", null);
                mService.setUserInfo(userInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public String getmUserInfo() {
        return mUserInfo;
    }

    /**
     * 更新用户的user_info (json:id)，只更新user_info，不触发切换账号流程
     *
     * @param userInfo
     * @param callback
     */
    public boolean updateUserInfo(String userInfo, InitCallback callback) {
        // The callback is replaced unconditionally, so passing null clears the earlier one.
        setInitCallback(callback);
        if (!isEnable()) {
            VLog.e("PelvadorBaseSDK", "SDK初始化失败，消息服务将不可用！");
            return false;
        }
        try {
            JSONObject object = new JSONObject(userInfo);
            String userId = object.optString("third_party_user_id");
            // Only info for the current user is accepted; on a mismatch mUserInfo is left
            // unchanged.
            if (!this.mUserId.equals(userId))
                return false;
            this.mUserInfo = userInfo;
            mService.updateUserInfo(userInfo);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean updateUserInfo(String userInfo) {
        return updateUserInfo(userInfo, null);
    }

    public String getmUserId() {
        return mUserId;
    }

    /**
     * 发送消息
     *
     * @param msg 消息内容
     */
    public boolean sendMsg(String msg) {
        if (!isEnable()) {
            VLog.e("PelvadorBaseSDK", "SDK初始化失败，消息服务将不可用！");
            return false;
        }
        mService.disPatchMsg(msg);
        return true;
    }

    /**
     * Hashes "APP_ID|signature|packageName" with sha256Signature and keeps the first 16
     * characters; if hashing throws, the unhashed joined string is returned.
     */
    private String getPackageCheck() {
        // Looked up only when still null, so values passed to setPackageCheck before init take
        // precedence.
        if (packageName == null)
            packageName = SignatureUtil.getPackageName(mContext);
        if (signature == null)
            signature = SignatureUtil.getSignatureSHA1(mContext, packageName);
        StringBuilder builder = new StringBuilder();
        builder.append(APP_ID).append("|").append(signature).append("|").append(packageName);
        String unSignStr = builder.toString();
        try {
            unSignStr = SignatureUtil.sha256Signature(unSignStr).subSequence(0, 16).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unSignStr;
    }

    /**
     * Takes effect only if called before init, because getPackageCheck runs only inside initImpl.
     */
    public void setPackageCheck(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }

    @SuppressLint("MissingPermission")
    private String getIMEI(Context context) {
        return PelvadorDeviceId.getPelvadorDeviceId(context);
    }

    private void refreshAtom() {
        this.mAtom = getAtom();
        mIMEI = getIMEI(mContext);
    }

    protected String getAtom() {
        // Brand and manufacturer are joined with two spaces and fill the dt slot.
        String phone = android.os.Build.BRAND + "  "
                + android.os.Build.MANUFACTURER;
        String netType = "";
        mIMEI = getIMEI(mContext);
        String atom = String.format(atomFormat, mVersion, phone, LogInfo.PLANTFORM, mUserId, netType, mIMEI);
        VLog.d(TAG, "atom:" + atom);
        // NO_WRAP keeps the encoded descriptor on one line without line breaks; the bytes use the
        // platform default charset.
        return Base64.encodeToString(atom.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Unbinds, if bound, and clears mService and mConnection, so isEnable turns false and a second
     * call unbinds nothing.
     */
    public void destory() {
        if (mConnection != null) {
            mContext.unbindService(mConnection);
            mConnection = null;
        }
        mService = null;
        VLog.d(TAG, "SDK destory！");
    }

    public String getVersion() {
        return mVersion;
    }

    /**
     * 日志开关
     *
     * @param level
     */
    @Deprecated
    public void setLogLevel(LogLevel level) {
        L.setLogLevel(level);
    }

    /**
     * 日志开关
     *
     * @param level
     */
    public void setLogLevel(VLog.LogLevel level) {
        VLog.setLogLevel(level);
    }

    public String getAPP_ID() {
        return APP_ID;
    }

    public String getLicenseUrl() {
        return this.mLicenseUrl;
    }

    public String getLicenseKey() {
        return this.mLicenseKey;
    }

    //可使用
    public boolean isEnable() {
        // True from the first onServiceConnected until stopService clears mService.
        return mService != null;
    }
}
