/*
 * Runs as an Android bound service that shares one message-server connection and one chat
 * connection among the IVHService clients that join it, keyed by channel id. A client binds, which
 * loads user data from the Intent, then calls join(): the first join with a token sends an init
 * request, and the first "ch_" or "inav_" channel starts a protect timer that sends the
 * join-channel request. dealResult stores the socket URL, token, chat URL, comp channels and chat
 * v2 configuration from that response, then the timer keeps reconnecting whichever server drops.
 * Messages from both servers are posted to the main-thread handler, unpacked (URL-decoded text,
 * Base64 plus gzip content) and passed to the services whose channel id matches. The sets services
 * and channels, the first channel id and token, and the flags isInited and isFirstJoinChannel are
 * shared by the binder calls, the timer thread and the HTTP callbacks.
 */
package com.pelvador.framework.connect;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvador.beautify.IVHBeautifyInitListener;
import com.pelvador.beautify.VHBeautifyKit;
import com.pelvador.chat.ChatServerV2;
import com.pelvador.chat.ConnectServerV2;
import com.pelvador.chat.VHChatServerV2Def;
import com.pelvador.framework.VHAPI;
import com.pelvador.framework.PelvadorBaseSDK;
import com.pelvador.framework.utils.GzipUtil;
import com.pelvador.framework.utils.JsonUtil;
import com.pelvador.framework.logger.LogInfo;
import com.pelvador.logmanager.LogReporter;
import com.pelvador.logmanager.VLog;
import com.pelvador.message.ChatServer;
import com.pelvador.message.ConnectServer;
import com.pelvador.message.MessageServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PelvadorConnectService extends Service{
    private static final String TAG = "PelvadorConnectService";
    /**
     * Period of ProtectTask in milliseconds; the task first runs with no delay and then every 5000
     * ms.
     */
    private static final int PROTECT_MIL_SECONDS = 5000;
    /**
     * Delay in milliseconds before a failed HTTP request or a failed chat v2 connect is tried
     * again through mDelivery.
     */
    private static final int SERVICE_RETRY_INTERVAL = 2000;
    /**
     * Passed as the type argument of sendConnectEvent so that listeners can tell whether the
     * message connection (1) or the chat connection (2) changed.
     */
    public final static int SERVER_MSG = 1;
    public final static int SERVER_CHAT = 2;

    /**
     * Selects which parts of a successful response dealResult applies: init only sets isInited,
     * while the other two also store connection data.
     */
    private static final int EVENT_TYPE_INIT = 0;
    private static final int EVENT_TYPE_JOIN_CHANNEL_ID = 1;
    private static final int EVENT_TYPE_UPDATE_USER_ID = 2;


    /**
     * Created in onCreate and handed out by onBind so that local clients can call this instance
     * directly.
     */
    public ConnectBinder mBinder;
    /**
     * Handler on the main looper: incoming messages and connection events are posted here, and the
     * retry runnables are scheduled and cancelled here.
     */
    private Handler mDelivery;
    //用来存储channel对应的service
    private CopyOnWriteArraySet<IVHService> services = new CopyOnWriteArraySet<>();
    //用来存储已经登录的channel_id
    private CopyOnWriteArraySet<String> channels = new CopyOnWriteArraySet<>();
    /**
     * Sent as third_party_user_id in every join and leave payload; it is also written into
     * userInfoStr when it changes.
     */
    private String mUserId = "";
    /**
     * Filled only by dealResult from join-channel or update-user responses; connect2MsgServer does
     * nothing but disconnect until both this URL and mMsgToken are non-empty.
     */
    private String mMsgServerURL = "";
    private String mChatServerURL = "";
    private String mMsgToken = "";
    private MessageServer mMsgServer;
    /**
     * Chooses which chat server connect2ChatServer, chatDisconnect and ProtectTask drive;
     * dealResult sets it to true for each join-channel response and to false once the response
     * lists at least one group.
     */
    private boolean mIsUsedChatV1 = true;
    private ChatServer mChatServerV1;
    private ChatServerV2 mChatServerV2;
    /**
     * Holds the context, app id, user id, signature and group list taken from the join-channel
     * response; a v2 connect is only attempted while group_list has entries.
     */
    VHChatServerV2Def.ConnectConfigInfo mChatV2Config = new VHChatServerV2Def.ConnectConfigInfo();
    /**
     * Holds server-reported ids of the form "comp_" plus a channel id; for those channels the
     * prefixed id is used in join and leave payloads and in the chat URL.
     */
    private CopyOnWriteArraySet<String> mCompChannels = new CopyOnWriteArraySet<>();
    /**
     * isFirstJoinChannel turns true only after a successful join-channel response; until then each
     * ProtectTask tick sends that request again.
     */
    private boolean isInited = false, isFirstJoinChannel = false;//处理是否初始化完成
    /**
     * JSON text sent as "context" with every join and leave; setUserId and setUserInfo keep its
     * third_party_user_id in step with mUserId.
     */
    private String userInfoStr = "";
    /**
     * Read from the "hint" extra and sent as the "hide" field of join payloads only.
     */
    private boolean hide = false;
    public class ConnectBinder extends Binder {
        public PelvadorConnectService getService() {
            return PelvadorConnectService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler and all three servers are created here, so every later method can use them
        // without a null check on mDelivery.
        mBinder = new ConnectBinder();
        mDelivery = new Handler(getMainLooper());

        mMsgServer = new MessageServer();
        mMsgServer.setEventCallback(msgCallback);
        mChatServerV1 = new ChatServer();
        mChatServerV1.setEventCallback(chatCallback);
        mChatServerV2 = new ChatServerV2();
        mChatServerV2.setEventCallback(chatV2CallBack);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every bind reloads user data from the Intent and drops existing connections before the
     * binder is returned.
     */
    public IBinder onBind(Intent intent) {
        init(intent);
        return mBinder;
    }

    public void onRebind(Intent intent) {
        init(intent);
    }

    /**
     * Resets both flags and disconnects, so after a new bind the next init or join-channel
     * response is what brings the connections back; the protect timer is not stopped here.
     */
    private void init(Intent intent){
        mUserId = intent.getStringExtra("third_party_user_id");
        userInfoStr=intent.getStringExtra("userInfo");
        hide=intent.getBooleanExtra("hint",false);
        isInited = false;
        isFirstJoinChannel = false;
        disConnect();
    }

    public CopyOnWriteArraySet<IVHService> getServices() {
        return services;
    }

    /**
     * Only one timer and task exist at a time; startProtect and stopProtect are synchronized on
     * this object so the pair is replaced as a unit.
     */
    private ProtectTask mProTask;
    private Timer mTimer;

    synchronized private void startProtect() {
        // Cancelling any previous timer first keeps a second periodic task from running beside the
        // new one.
        stopProtect();

        mProTask = new ProtectTask();
        // Daemon timer, so its thread does not keep the process alive; the delay of 0 makes the
        // first tick run at once.
        mTimer = new Timer(true);
        mTimer.schedule(mProTask, 0, PROTECT_MIL_SECONDS);
    }

    synchronized private void stopProtect() {
        if (mProTask != null) {
            mProTask.cancel();
            mProTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * Runs on the Timer thread, not the main thread. Before the join-channel request succeeds it
     * sends that request on every tick; afterwards, while at least one service is joined and a
     * network is available, it reconnects each server in use whose state reads disconnected.
     */
    class ProtectTask extends TimerTask {

        @Override
        public void run() {
            if(!isFirstJoinChannel){
                attemptJoinChannelId(firstJoinChannelID,firstJoinAccessToken);
            }else{
                if (services.size() > 0 && checkConnect()) {
                    if (mMsgServer.getState() == ConnectServer.State.STATE_DISCONNECT) {
                        connect2MsgServer();
                    }
                    if (mIsUsedChatV1 && mChatServerV1.getState() == ConnectServer.State.STATE_DISCONNECT) {
                        connect2ChatServer();
                    }
                    if(!mIsUsedChatV1 && mChatServerV2.getState() == ConnectServerV2.NetState.STATE_DISCONNECT){
                        connect2ChatServer();
                    }
                }
            }

        }
    }

    /**
     * Closes both connections but leaves the protect timer running, so callers that want a full
     * stop also call stopProtect, as onUnbind and onDestroy do.
     */
    private void disConnect() {
        if (mMsgServer != null) mMsgServer.disconnectForce();
        chatDisconnect();
    }

    /**
     * 在收到service断开连接或是该通知之后，重连接消息服务器和房间信息服务器
     */
    private void reConnect() {
        // When the message server is connected it is forced to reconnect, and its STATE_CONNECTED
        // callback then sends the joins through joinAllChannel; when disconnected, joins for all
        // channels are sent directly. The chat server is reconnected in both cases.
        if (mMsgServer.getState() == ConnectServer.State.STATE_DISCONNECT) {
            joinAllChannel();
        } else {
            connect2MsgServer();
        }
        connect2ChatServer();
    }

    @Deprecated
    private void reConnectForUpdateUserInfo() {
        if (mMsgServer.getState() == ConnectServer.State.STATE_DISCONNECT) {
            connect2MsgServer();
        } else {
            leaveAllChannelForInfoChange();
            joinAllChannel();
        }
    }

    /**
     *  首次启动重连等操作
     */
    private void reConnectTestWhenFirstJoin() {
        // Clearing the flag makes the timer's immediate first tick send the join-channel request
        // for firstJoinChannelID.
        isFirstJoinChannel = false;
        startProtect();
    }

    private void connect2MsgServer() {
        // A forced disconnect comes first so that each call starts a fresh connection with the
        // current token; without a token and URL nothing reconnects.
        if (mMsgServer != null) mMsgServer.disconnectForce();
        if (!TextUtils.isEmpty(mMsgToken) && !TextUtils.isEmpty(mMsgServerURL)) {
            mMsgServer.setToken(mMsgToken);
            mMsgServer.connect(mMsgServerURL);
        }
    }

    private void connect2ChatServer() {
        if (mIsUsedChatV1 && mChatServerV1 != null) {
            // getChatURL returns null when the chat URL is unknown or no channel is joined.
            mChatServerV1.connect(getChatURL());
        }
        if (!mIsUsedChatV1 && mChatServerV2 != null) {
            if(null != mChatV2Config && mChatV2Config.group_list.size()>0){
                if(null != mDelivery){
                    // A pending delayed reconnect is cancelled so it does not run on top of this
                    // connect.
                    mDelivery.removeCallbacks(mReconnectTXIM);
                }
                mChatServerV2.connect(mChatV2Config);
            }
        }
    }
    public void setUserId(String userId){
        // Setting the same id again does nothing; note that the comparison is made on the current
        // mUserId.
        if(mUserId.equals(userId)) return;
        if(judgeMsg()){
            // Leaves must be sent before mUserId changes, because each leave payload carries the
            // user id that joined. The update-user response later calls reConnect, which joins
            // again with the new id.
            leaveAllChannelForInfoChange();
            mUserId = userId;
            try {
                // Rewrites only the id inside the user info, e.g. {"name":"a"} with id "u2"
                // becomes {"name":"a","third_party_user_id":"u2"}; if userInfoStr is not a JSON
                // object the exception is printed and the text stays as it was.
                JSONObject userInfo = new JSONObject(userInfoStr);
                userInfo.put("third_party_user_id",mUserId);
                userInfoStr = userInfo.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            attemptUpdateUserId(firstJoinChannelID,firstJoinAccessToken);
        }else{
            mUserId = userId;
            try {
                JSONObject userInfo = new JSONObject(userInfoStr);
                userInfo.put("third_party_user_id",mUserId);
                userInfoStr = userInfo.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // isInited is set before the async init answer arrives; the failure paths of attemptInit
        // and dealResult set it back to false.
        isInited = false;
        if(!TextUtils.isEmpty(firstJoinAccessToken)){
            isInited = true;
            attemptInit(firstJoinAccessToken);
        }
    }
    public void setHide(Boolean hide){
        // When channels are joined, they are left and then joined again through reConnect so that
        // the new hide value is sent.
        if(this.hide == hide) return;
        if(judgeMsg()){
            leaveAllChannelForInfoChange();
            this.hide = hide;
            reConnect();
        }else{
            this.hide = hide;
        }
    }
    /**
     * Returns false only when the text is not a JSON object. When the embedded id matches mUserId,
     * only the info changes and joins are sent again; otherwise it acts like setUserId with that
     * id (empty when the key is missing).
     */
    public boolean setUserInfo(String userInfo){
        try {
            JSONObject obj = new JSONObject(userInfo);
            String third_party_user_id = obj.optString("third_party_user_id");
            if(TextUtils.equals(third_party_user_id,mUserId)){
                userInfoStr = userInfo;
                if(judgeMsg()){
                    joinAllChannel();
                }
            }else{
                if(judgeMsg()){
                    leaveAllChannelForInfoChange();
                    this.mUserId = third_party_user_id;
                    this.userInfoStr = userInfo;
                    attemptUpdateUserId(firstJoinChannelID,firstJoinAccessToken);
                }else{
                    this.mUserId = third_party_user_id;
                    this.userInfoStr = userInfo;
                }
                isInited = false;
                if(!TextUtils.isEmpty(firstJoinAccessToken)){
                    isInited = true;
                    attemptInit(firstJoinAccessToken);
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Stores the text without parsing it and always returns true; joins are sent again only while
     * judgeMsg holds.
     */
    public boolean updateUserInfo(String userInfo){
        userInfoStr = userInfo;
        if(judgeMsg()){
            joinAllChannel();
        }
        return true;
    }
    /**
     * True while the message server is not disconnected and at least one service and one channel
     * are registered, i.e. when a live leave or join is worth sending.
     */
    private boolean judgeMsg(){
        if (mMsgServer != null && mMsgServer.getState() != ConnectServer.State.STATE_DISCONNECT && services.size()> 0&&channels.size()>0){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Sends one join per channel, using the comp-prefixed id when the server reported one, and
     * reports event 113500 for each id sent.
     */
    private void joinAllChannel(){
        if (channels.size() > 0) {
            for (String channel : channels) {
                try {
                    JSONObject obj = new JSONObject();
                    // Reassigning the loop variable changes only the payload; the channels set
                    // keeps the plain ids.
                    channel = getChannelIdWithComp(channel);
                    obj.put("channel", channel)
                            .put("third_party_user_id", mUserId)
                            .put("context",userInfoStr)
                            .put("hide",hide);
                    mMsgServer.join(obj);
                    makeMSGReport("113500",channel);
                    VLog.d(TAG, "emit:" + obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Mirrors joinAllChannel with leave payloads, which carry no hide field, and reports event
     * 113502 for each channel.
     */
    private void leaveAllChannelForInfoChange() {
        if (channels.size() > 0) {
            for (String channel : channels) {
                try {
                    JSONObject obj = new JSONObject();
                    channel = getChannelIdWithComp(channel);
                    obj.put("channel", channel)
                            .put("third_party_user_id", mUserId)
                            .put("context",userInfoStr);
                    mMsgServer.leave(obj);
                    VLog.d(TAG, "service leave:" +  channel);
                    makeMSGReport("113502",channel);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String getChatURL() {

        // A null result makes the v1 chat connect run with no URL.
        if (TextUtils.isEmpty(mChatServerURL) || channels.size() <= 0) {
            return null;
        }
        String id = "";

        if (channels.size() > 0) {
            // Path segments follow the set's insertion order. Example: with chat URL U, channels
            // {"ch_1","ch_2"} and mCompChannels {"comp_ch_2"}, the result is U +
            // "/ws/ch_1/comp_ch_2?_=" + current millis + "&tag=0&time=&eventid=".
            for (String channel : channels) {
                if (mCompChannels.size() > 0) {
                    String comp_channel = "comp_" + channel;
                    if (mCompChannels.contains(comp_channel)) {
                        channel = comp_channel;
                    }
                }
                id += "/" + channel;
            }
        }

        return mChatServerURL + "/ws" + id + "?_=" +
                System.currentTimeMillis() + "&tag=0&time=&eventid=";
    }


    /**
     * comp_alg "n" means content is plain text; any other value, including a missing key (empty
     * string), means Base64 then gzip. The decoded content must be an array of arrays, and the
     * second item of each inner array with at least two entries is dispatched. Any exception is
     * printed and the rest is dropped.
     */
    private void parseMsgEncodeMessage(JSONObject obj) {
        try {
            boolean isEncodingText = true;
            String encoding = obj.optString("comp_alg");
            if (encoding.equals("n")) {
                isEncodingText = false;
            }
            String messageContent;
            String messageOriginalContent;

            if(obj.has("content")) {
                messageContent = obj.optString("content");
                messageOriginalContent = messageContent;
                if (isEncodingText) {

                    messageOriginalContent = new String(GzipUtil.unCompress(Base64.decode(messageContent, Base64.DEFAULT)), "UTF-8");
                }
                JSONArray messages = new JSONArray(messageOriginalContent);

                for (int i = 0; i < messages.length(); i++) {
                    //接收消息，做处理
                    JSONArray msgString = messages.getJSONArray(i);
                    if (msgString.length() >= 2) {
                        String jsonContentString = msgString.getString(1);
                        disPatchMsg(jsonContentString);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 根据channelid进行消息分发到对应的service类型
     *
     * @param message
     */

    public void disPatchMsg(final String message) {
        // Text that is not a JSON object fails to parse and is dropped after the exception is
        // printed.
        if(TextUtils.isEmpty(message)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(message);
            // Example: channel "comp_ch_1" becomes "ch_1" and goes to services on "ch_1"; a
            // message with no channel yields an empty id and goes to every registered service.
            String id = getChannelIdWithOutComp(obj.optString("channel"));
            for (IVHService service : services) {
                // The service's channel id must equal the id from the message.
                if (TextUtils.isEmpty(id) || service.getChannelId().equals(id)) {
                    service.onMessage(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 连接channel,包括join service中的channel
     *
     * @param service
     */
    synchronized public void join(IVHService service) {

        // Services without an access token are ignored entirely; they neither trigger init nor
        // register.
        if(service == null) return;
        if (TextUtils.isEmpty(service.getAccessToken()))return;

        // The first join with a token sends the init request with that service; nothing in this
        // class clears requestInit, so later joins use the cached results in the else branch.
        if (!requestInit) {
            requestInit = true;
            firstJoinAccessToken = service.getAccessToken();
            attemptInit(service,service.getAccessToken());

        }else{
            // A later beautify service is answered at once from the last beauty_config; with no
            // config or enable false it gets onError(0, ...).
            if(isBeautifyService(service) && null != mBeautifyInitListener){
                if(null != mBeautifyConfig && mBeautifyConfig.optBoolean("enable")){
                    mBeautifyInitListener.onSuccess();
                }else{
                    mBeautifyInitListener.onError(0,"beauty config is off");
                }
            }
            // A later LSS v2 service reuses the license already stored on the SDK singleton, and
            // sends init again only when the license URL or key is missing or empty.
            if(isVHLssV2Service(service) && null != initCallback){
                String url = PelvadorBaseSDK.getInstance().getLicenseUrl();
                String key = PelvadorBaseSDK.getInstance().getLicenseKey();
                if(url ==null|| key == null || url.isEmpty() || key.isEmpty()){
                    attemptInit(service,service.getAccessToken());
                }else{
                    initCallback.onSuccess();
                }
            }
        }
        //判断token和ChannelId是否为空，认证失败则不进行消息收发
        if(serviceNotReadyForMsg(service)){
            return;
        }
        //若servier.add()字加入，则将之前添加的channel  id加入channels中，
        if (services.add(service)) {
            if (channels.add(service.getChannelId())) {
                // The first "ch_" or "inav_" channel is not joined here: the protect timer sends
                // the join-channel request, and once its response stores the socket data the
                // connect callback joins every channel, this one included.
                if(TextUtils.isEmpty(firstJoinChannelID) && (service.getChannelId().startsWith("ch_") ||service.getChannelId().startsWith("inav_"))){
                    firstJoinChannelID = service.getChannelId();
                    firstJoinAccessToken = service.getAccessToken();
                    reConnectTestWhenFirstJoin();
                    return;
                }
                // When disconnected, this blocks the calling thread for 500 ms while holding this
                // object's lock, then checks the state once more.
                if (mMsgServer.getState() == ConnectServer.State.STATE_DISCONNECT) {

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // If the server is still not connected, no join is sent now; joinAllChannel sends
                // it from msgCallback once the connection comes up.
                if (mMsgServer.getState() == ConnectServer.State.STATE_CONNECTED) {
                    try {
                        String join_channel = service.getChannelId();
                        JSONObject object = new JSONObject();
                        if (mCompChannels.contains("comp_" + join_channel)){
                            join_channel = "comp_" + join_channel;
                        }

                        object.put("channel",join_channel)
                                .put("third_party_user_id", mUserId)
                                .put("context",userInfoStr)
                                .put("hide",hide);
                        mMsgServer.join(object);
                        makeMSGReport("113500",service.getChannelId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // For chat v1 this reconnects with a URL that lists every channel, so the new
                // channel is included.
                connect2ChatServer();
            }
        }

    }

    private void makeMSGReport(String event,String channelId){
        // Wraps the channel id as {"channel_id": id} and passes it to LogReporter under the given
        // event code.
        JSONObject pushConfig = new JSONObject();
        try {
            pushConfig.put("channel_id", channelId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogReporter.getInstance().onCollectionWithBData(event,pushConfig);

    }

    /**
     * 判断service是否不参与消息收发：
     *  token和ChannelId是否为空
     *  是否为美颜或LSSv2服务
     */
    private boolean serviceNotReadyForMsg(IVHService service){
        // Any of these conditions makes join() return before the service is registered.
        return TextUtils.isEmpty(service.getChannelId()) || TextUtils.isEmpty(service.getAccessToken())||
                isBeautifyService(service)||isVHLssV2Service(service);

    }
    /**
     * 判断是否为美颜
     * @param service
     * @return
     */
    private boolean isBeautifyService(IVHService service){
        return null!=service && !TextUtils.isEmpty(service.getChannelId()) && service.getChannelId().equals("vhbeautify");
    }
    /**
     * 是否为LSSv2
     * @param service
     * @return
     */
    private boolean isVHLssV2Service(IVHService service){
        return null!=service && !TextUtils.isEmpty(service.getChannelId()) && service.getChannelId().equals("vh_lss_v2");
    }
    /**
     * 消除ChannelID中的comp_前缀
     */
    private String getChannelIdWithOutComp(String channel_id){
        // Every occurrence of "comp_" is removed, e.g. "comp_ch_1" gives "ch_1".
        String new_channelId = channel_id;
        if (new_channelId.contains("comp_")) {
            new_channelId = new_channelId.replace("comp_", "");
        }
        return new_channelId;
    }

    private String getChannelIdWithComp(String channel_id) {
        // Adds the prefix only for channels the server reported. Example: with mCompChannels
        // {"comp_ch_1"}, "ch_1" gives "comp_ch_1" and "ch_2" stays "ch_2".
        String new_channelId = channel_id;
        if (mCompChannels.contains("comp_" + channel_id)) {
            new_channelId = "comp_" + channel_id;
        }
        return new_channelId;
    }

    private void chatDisconnect() {
        // Only the chat server in use is closed; for v2 the delayed reconnect is removed first so
        // it cannot reopen the connection afterwards.
        if (mIsUsedChatV1 && mChatServerV1 != null) {
            mChatServerV1.disconnect();
        }
        if (!mIsUsedChatV1 && mChatServerV2 != null) {
            if(null != mDelivery){
                mDelivery.removeCallbacks(mReconnectTXIM);
            }
            mChatServerV2.disconnect();
        }
    }

    /**
     * leave服务中的channel
     *
     * @param service
     */

    synchronized public void leave(IVHService service) {
        // Only a service registered by join() is processed; others fall through at the remove
        // call.
        if (service == null) return;
        if (TextUtils.isEmpty(service.getChannelId())) return;
        //servies.remove
        if (services.remove(service)) {
            //如果service中没有同样的channel，那就直接删除，如果有，就不删除channel,因为另外的service中还用。
            boolean check = false;
            // The channel is kept while any other registered service still uses it.
            for (IVHService server : services) {
                if (server.getChannelId().equals(service.getChannelId())) {
                    check = true;
                    break;
                }
            }

            // For the last user of a channel, the channel is dropped. If the message server is
            // disconnected, it is reconnected instead of being sent a leave, and the later
            // joinAllChannel no longer includes this channel.
            if (!check) {
                if (channels.contains(service.getChannelId())){
                    channels.remove(service.getChannelId());
                }
                if (mMsgServer.getState() == ConnectServer.State.STATE_DISCONNECT) {
                    connect2MsgServer();
                } else {
                    try {
                        JSONObject obj = new JSONObject();
                        String leave_channel = getChannelIdWithComp(service.getChannelId());

                        obj.put("channel", leave_channel)
                                .put("third_party_user_id", mUserId)
                                .put("context",userInfoStr);
                        mMsgServer.leave(obj);

                        VLog.d(TAG, "service leave:" +  service.getChannelId());
                        makeMSGReport("113502",service.getChannelId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Chat is closed even when other channels remain; the next ProtectTask tick
                // reconnects it, and for v1 the URL then lists only the remaining channels.
                chatDisconnect();

                if (mCompChannels.contains("comp_" + service.getChannelId())) {
                    mCompChannels.remove("comp_" + service.getChannelId());
                }

            }
            // When the last service leaves, the first-join data, message token, timer, both
            // connections and every pending retry are cleared; requestInit, the socket URL and the
            // comp ids of other channels stay.
            if (services.size() == 0) {
                firstJoinChannelID = "";
                firstJoinAccessToken = "";
                isFirstJoinChannel = false;
                mMsgToken = "";
                stopProtect();
                if (mMsgServer != null) mMsgServer.disconnectForce();
                chatDisconnect();

                if(null != mDelivery){
                    mDelivery.removeCallbacks(mInitSDKRunnable);
                    mDelivery.removeCallbacks(mJoinChannelIdRunnable);
                    mDelivery.removeCallbacks(mUpdateUserIdRunnable);
                    mDelivery.removeCallbacks(mReconnectTXIM);
                }
            }
        }
    }

    /**
     * Forwards every state to the services and sends joins for all channels on each connect, so
     * channels survive drops of the message connection.
     */
    ConnectServer.EventCallback msgCallback = new ConnectServer.EventCallback() {
        @Override
        public void onStateChanged(ConnectServer.State state) {
            VLog.d(TAG, "onStateChanged: "+state.toString() +"   mMsgServerURL=     "+mMsgServer.getUrl());
            //回调给服务
            sendConnectEvent(state, SERVER_MSG);
            switch (state) {
                case STATE_CONNECTED:
                    joinAllChannel();
                    break;
                default:
                    break;
            }
        }
        @Override
        public void onMsg(final String msg) {
            if(TextUtils.isEmpty(msg)) return;
            // Posting to mDelivery keeps parsing and every service.onMessage call on the main
            // thread.
            mDelivery.post(new Runnable() {
                @Override
                public void run() {
                    onProcessMsg(msg);
                }
            });

        }

        @Override
        public void onMsg(String event, String msg) {

        }
    };

    /**
     * Handles each array element by kind: a string is dispatched as is, an object as its JSON
     * text, an inner array by its second item when it has at least two; numbers and other values
     * are skipped. Example: [["e","{...}"],{"channel":"ch_1"}] dispatches two messages.
     */
    private void parseJsonData(String msg){
        try {
            JSONArray messages = new JSONArray(msg);
            for (int i = 0; i < messages.length(); i++) {
                //接收消息，做处理
                Object o = messages.get(i);
                if (o instanceof String) {
                    disPatchMsg((String) o);
                }else if(o instanceof JSONObject){
                    disPatchMsg(o.toString());
                }else if(o instanceof JSONArray){
                    JSONArray msgString = (JSONArray) o;
                    if (msgString.length() >= 2) {
                        String jsonContentString = msgString.getString(1);
                        disPatchMsg(jsonContentString);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * A "text" field is URL-decoded as UTF-8 and must parse as an object, which is then unpacked;
     * a top-level comp_alg is unpacked directly; any other object is dispatched whole.
     */
    private void processJsonMessage(String msg){
        try {
            JSONObject obj = new JSONObject(msg);
            if(obj.has("text")){
                JSONObject text = new JSONObject(URLDecoder.decode(obj.optString("text"), "UTF-8"));
                processEncodeData(text,msg);
            }else if(obj.has("comp_alg")){
                processEncodeData(obj,msg);
            }else{
                disPatchMsg(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    private void processJsonArray(String msg){
        try {
            JSONArray messages = new JSONArray(msg);
            // Exactly two elements means the second is one wrapped message, e.g.
            // ["msg","{\"channel\":\"ch_1\"}"] passes the second string to processJsonMessage; any
            // other length is treated as a list of messages.
            if (messages.length() == 2) {
                String jsonContentString = messages.getString(1);
                processJsonMessage(jsonContentString);
            }else {
                parseJsonData(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 处理收到的消息
     */
    private void onProcessMsg(String msg){
        // Routing depends on how JsonUtil classifies the text; anything it accepts as neither
        // object nor array still goes to disPatchMsg.
        if (JsonUtil.isJsonObj(msg)) {
            processJsonMessage(msg);
        } else if (JsonUtil.isJsonArray(msg)) {
            processJsonArray(msg);
        }else{
            disPatchMsg(msg);
        }
    }
    /**
     * With comp_alg, the content is decoded (plain when "n", otherwise Base64 then gzip) and then
     * read as a list by parseJsonData; when comp_alg is set but content is missing nothing is
     * dispatched. Without comp_alg, the whole received message recMsg is dispatched.
     */
    private void processEncodeData(JSONObject text,String recMsg) {
        try {
            boolean isEncodingText = true;
            String encoding;
            String messageContent;
            String messageOriginalContent;
            if (text.has("comp_alg")) {
                encoding = text.optString("comp_alg");
                if (encoding.equals("n")) {
                    isEncodingText = false;
                }

                if (text.has("content")) {
                    messageContent = text.optString("content");
                    messageOriginalContent = messageContent;
                    if (isEncodingText) {
                        messageOriginalContent = new String(GzipUtil.unCompress(Base64.decode(messageContent, Base64.DEFAULT)), "UTF-8");
                    }
                    parseJsonData(messageOriginalContent);
                }

            } else {
                disPatchMsg(recMsg);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /**
     * IM SDK 消息发送通知
     *
     * @param msg 消息
     */
    private void receiveChatMsg(final String msg) {
        // Chat messages follow the same main-thread parsing path as message-server messages.
        if(TextUtils.isEmpty(msg)) return;
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                onProcessMsg(msg);
            }
        });

    }

    /**
     * Maps v2 states onto ConnectServer states for the services: signature expiry is reported as
     * disconnect. Init, login failure and group-join failure each schedule mReconnectTXIM after
     * 2000 ms, and a successful group join is reported as connected.
     */
    ConnectServerV2.EventCallback chatV2CallBack = new ConnectServerV2.EventCallback() {
        @Override
        public void onStateChanged(ConnectServerV2.NetState state) {
            switch (state) {
                case STATE_CONNECTING:
                    sendConnectEvent(ConnectServer.State.STATE_CONNECTIONG,SERVER_CHAT);
                    break;
                case STATE_SIG_EXPIRED:
                    sendConnectEvent(ConnectServer.State.STATE_DISCONNECT,SERVER_CHAT);
                    break;
                case STATE_CONNECTED:
                    sendConnectEvent(ConnectServer.State.STATE_CONNECTED,SERVER_CHAT);
                    break;
                case STATE_KICK_OFF:
                    sendConnectEvent(ConnectServer.State.STATE_KICK_OFF,SERVER_CHAT);
                    break;
                default:
                    break;
            }
        }
        @Override
        public void onMsg(String group_id, String msg) {
            receiveChatMsg(msg);
        }

        @Override
        public void onInit(String desc) {
            sendConnectEvent(ConnectServer.State.STATE_DISCONNECT,SERVER_CHAT);
            mDelivery.postDelayed(mReconnectTXIM,SERVICE_RETRY_INTERVAL);
        }

        @Override
        public void onLoginState(ConnectServerV2.JoinState state, int code, String desc) {
            if(state== ConnectServerV2.JoinState.STATE_LOGIN_FAILED){
                mDelivery.postDelayed(mReconnectTXIM,SERVICE_RETRY_INTERVAL);
                sendConnectEvent(ConnectServer.State.STATE_DISCONNECT,SERVER_CHAT);
            }
        }

        @Override
        public void onGroupState(ConnectServerV2.JoinState state, String group_id, int code, String data) {
            if(state== ConnectServerV2.JoinState.STATE_JOIN_GROUP_FAILED){
                mDelivery.postDelayed(mReconnectTXIM,SERVICE_RETRY_INTERVAL);
                sendConnectEvent(ConnectServer.State.STATE_DISCONNECT,SERVER_CHAT);
            }else if(state== ConnectServerV2.JoinState.STATE_JOIN_GROUP_SUCCESS){
                sendConnectEvent(ConnectServer.State.STATE_CONNECTED,SERVER_CHAT);
            }
        }
    };
    /**
     * Chat v1 states and messages are forwarded unchanged; event-named messages are ignored.
     */
    ConnectServer.EventCallback chatCallback = new ConnectServer.EventCallback() {
        @Override
        public void onStateChanged(ConnectServer.State state) {
            sendConnectEvent(state,SERVER_CHAT);
        }

        @Override
        public void onMsg(String msg) {
            receiveChatMsg(msg);
        }

        @Override
        public void onMsg(String event, String msg) {

        }
    };

    @Override
    public boolean onUnbind(Intent intent) {
        // The base result is false, so on the next bind Android calls onBind rather than onRebind,
        // and init runs again either way.
        stopProtect();
        disConnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Callbacks are cleared first so that an HTTP response arriving later reports to no
        // listener.
        initCallback = null;
        mBeautifyInitListener = null;
        disConnect();
        stopProtect();
        isInited = false;
        isFirstJoinChannel = false;
        // No retry runs after destruction: pending ones are dropped, and without the first
        // channel and its token a failed request in flight posts none.
        firstJoinChannelID = "";
        firstJoinAccessToken = "";
        if(null != mDelivery){
            // Passing null removes every posted runnable and message, including queued message
            // deliveries and events.
            mDelivery.removeCallbacksAndMessages(null);
        }
        if(null != mChatServerV2){
            mChatServerV2.destory();
        }
        super.onDestroy();
    }

    /**
     * 接口，更新连接状态
     */
    public interface OnConnectStateChangedListener {
        /**
         * type is SERVER_MSG or SERVER_CHAT, the same value passed to sendConnectEvent.
         */
        void onStateChanged(ConnectServer.State state, int type);

    }

    private boolean checkConnect() {

        // Returns false when there is no active network; the retry runnables use this to decide
        // whether to send their request.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isAvailable();
        }
        return false;
    }

    public void sendConnectEvent(final ConnectServer.State state, final int type) {
        // With no services registered the event is dropped, not queued.
        if (services.size() == 0) {
            return;
        }
        // May be called from server or HTTP threads; the services set is read when the runnable
        // runs on the main thread, so services added in between also get the event.
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                for (IVHService service : services) {
                    service.onConnectStateChanged(state, type);
                }
            }
        });

    }

    /**
     * Set by join() and read when the timer and retry runnables run; leave() of the last service
     * and onDestroy empty them, which also makes a failed request stop scheduling retries.
     */
    private String firstJoinChannelID = "",firstJoinAccessToken = "";

    /**
     * Last beauty_config from a successful response, possibly null; join() uses it to answer later
     * beautify services without a request.
     */
    private JSONObject mBeautifyConfig = null;

    // 默认是没有初始化的，join操作前需要进行初始化

    private void attemptInit(final String accessToken) {
        // The overload without a service skips the beautify handling in dealResult.
        attemptInit(null,accessToken);
    }
    /**
     * Single instances, so removeCallbacks can cancel each pending retry by identity.
     */
    private InitSDKRunnable mInitSDKRunnable = new InitSDKRunnable();
    private JoinChannelIdRunnable mJoinChannelIdRunnable = new JoinChannelIdRunnable();
    private UpdateUserIdRunnable mUpdateUserIdRunnable = new UpdateUserIdRunnable();
    private ReconnectTXIm mReconnectTXIM = new ReconnectTXIm();
    private class InitSDKRunnable implements Runnable{
        @Override
        public void run() {
            // Without a network the request is not sent and no new retry is posted, which ends
            // this retry chain.
            if(checkConnect()){
                attemptInit(firstJoinAccessToken);
            }
        }
    }
    private class JoinChannelIdRunnable implements Runnable{
        @Override
        public void run() {
            if(checkConnect()){
                // Even when this chain stops, ProtectTask keeps sending the join-channel request
                // each tick while isFirstJoinChannel is false.
                attemptJoinChannelId(firstJoinChannelID,firstJoinAccessToken);
            }
        }
    }
    private class UpdateUserIdRunnable implements Runnable{
        @Override
        public void run() {
            if(checkConnect()){
                attemptUpdateUserId(firstJoinChannelID,firstJoinAccessToken);
            }
        }
    }
    private class ReconnectTXIm implements Runnable{
        @Override
        public void run() {
            // Connects with the stored configuration without checking its group list.
            mChatServerV2.connect(mChatV2Config);
        }
    }
    private void attemptInit(final IVHService service,final String accessToken) {
        // On an I/O failure the request is retried every 2000 ms while a first access token is
        // known; without one isInited is cleared. A non-success HTTP status clears isInited with
        // no retry.
        VHAPI.initSDK(accessToken, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (TextUtils.isEmpty(firstJoinAccessToken)) {
                    isInited = false;
                } else {
                    if (null != mDelivery) {
                        mDelivery.postDelayed(mInitSDKRunnable,SERVICE_RETRY_INTERVAL);
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) {

                if (response.isSuccessful()) {
                    try {
                        // string() reads the whole body; the success or failure of the call itself
                        // is then decided by the code field in dealResult.
                        dealResult(response.body().string(), EVENT_TYPE_INIT,service);
                    } catch (IOException e) {
                        e.printStackTrace();
                        isInited = false;
                    }
                } else {
                    response.close();
                    isInited = false;
                }
            }
        });

    }

    private void attemptJoinChannelId(final String channelId, final String accessToken) {
        VHAPI.joinChannelId(channelId, accessToken, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Retries only while both the first channel and the token are still set, so a
                // request that fails after the last service has left is not repeated.
                if ((!TextUtils.isEmpty(firstJoinAccessToken)
                        && !TextUtils.isEmpty(firstJoinChannelID))) {
                    if (null != mDelivery) {
                        mDelivery.postDelayed(mJoinChannelIdRunnable,SERVICE_RETRY_INTERVAL);
                    }
                } else {
                    isFirstJoinChannel = false;
                }
            }

            @Override
            public void onResponse(Call call, Response response) {

                if (response.isSuccessful()) {
                    try {
                        dealResult(response.body().string(), EVENT_TYPE_JOIN_CHANNEL_ID);
                    } catch (IOException e) {
                        e.printStackTrace();
                        isFirstJoinChannel = false;
                    }
                } else {
                    response.close();
                    isFirstJoinChannel = false;
                }
            }
        });
    }

    private void attemptUpdateUserId(final String channelId, final String accessToken) {
        // Failures are retried like join-channel, but no flag is reset here; a success leads to
        // reConnect through dealResult.
        VHAPI.updateUserId(channelId, accessToken, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if ((!TextUtils.isEmpty(firstJoinAccessToken)
                        && !TextUtils.isEmpty(firstJoinChannelID))) {
                    if (null != mDelivery) {

                        mDelivery.postDelayed(mUpdateUserIdRunnable,SERVICE_RETRY_INTERVAL);
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        dealResult(response.body().string(), EVENT_TYPE_UPDATE_USER_ID);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    response.close();
                }
            }
        });
    }

    private void dealResult(final String json, int type){
        dealResult(json,type,null);
    }
    private void dealResult(final String json, int type,final IVHService service) {

        try {
            // Success needs code 200 and a data object; anything else, including code 0 when the
            // key is missing, takes the failure path below.
            JSONObject result = new JSONObject(json);
            String msg = result.optString("msg");
            int code = result.optInt("code");
            if (code == 200) {
                JSONObject data = result.optJSONObject("data");
                if (data != null) {
                    // Stored on the SDK singleton, where other components read document and log
                    // settings.
                    PelvadorBaseSDK.getInstance().mDocHost = data.optString("document_server");
                    PelvadorBaseSDK.getInstance().mLogHost = data.optString("log_server");
                    JSONObject obj = data.optJSONObject("document_config");
                    if (obj != null) {
                        PelvadorBaseSDK.getInstance().documentExt = obj.optJSONArray("ext").toString();
                        PelvadorBaseSDK.getInstance().documentMaxSize = obj.optInt("maxSize");
                    }
                    JSONObject log = data.optJSONObject("log_info");
                    fillLogInfo(log);
                    // 获取美颜配置信息
                    JSONObject beautyConfig = data.optJSONObject("beauty_config");
                    mBeautifyConfig = beautyConfig;
                    VHBeautifyKit.getInstance().setEnableConfig(beautyConfig);
                    // Only an init started by join() for a beautify service gets here with that
                    // service; its listener learns whether beautify is enabled.
                    if(isBeautifyService(service)){
                        if(null != beautyConfig && beautyConfig.optBoolean("enable")){
                            VHBeautifyKit.getInstance().init(getApplication(),mBeautifyInitListener);
                        }else{
                            if(null != mBeautifyInitListener){
                                mBeautifyInitListener.onError(-1,"beauty config is off");
                            }
                        }
                    }

                    // The license fields are kept only when present, so a response without them
                    // leaves the previous values.
                    if (data.has("push_stream_license")) {
                        try {
                            JSONObject push_stream_license = data.optJSONObject("push_stream_license");
                            if (push_stream_license.has("license_url")) {
                                PelvadorBaseSDK.getInstance().mLicenseUrl = push_stream_license.optString("license_url");
                            }
                            if (push_stream_license.has("license_key")) {
                                PelvadorBaseSDK.getInstance().mLicenseKey = push_stream_license.optString("license_key");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // getString throws when socket_server, connection_token or nginx_server is
                    // missing, which sends the whole result to the catch block as a failure.
                    if (type != EVENT_TYPE_INIT) {
                        mMsgServerURL = data.getString("socket_server");
                        mMsgToken = data.getString("connection_token");

                        mChatServerURL = data.getString("nginx_server");

                        if (data.has("comp_channel_id")) {
                            String comp_channel_id = data.getString("comp_channel_id");
                            mCompChannels.add(comp_channel_id);
                        }
                        if (type == EVENT_TYPE_JOIN_CHANNEL_ID) {
                            // Chat v1 is the default and any listed group switches to v2. Example:
                            // group_list [{"group_id":"g1","group_type":"t"}] gives group_list
                            // {g1: t} and mIsUsedChatV1 false.
                            mIsUsedChatV1 = true;

                            if (data.has("extra_connection_info")) {
                                JSONObject extra_info = data.optJSONObject("extra_connection_info");
                                mChatV2Config.context = getBaseContext();
                                if (extra_info.has("tim_connection_info")) {
                                    JSONObject tim_info = extra_info.optJSONObject("tim_connection_info");
                                    mChatV2Config.sdk_app_id = tim_info.getString("sdk_app_id");
                                    mChatV2Config.user_id = tim_info.getString("user_id");
                                    mChatV2Config.user_sig = tim_info.getString("user_sig");
                                    mChatV2Config.group_list.clear();
                                    JSONArray groups = tim_info.optJSONArray("group_list");
                                    if (groups != null && groups.length() > 0) {
                                        for (int i = 0; i < groups.length(); i++) {
                                            JSONObject group = groups.getJSONObject(i);
                                            mChatV2Config.group_list.put(group.optString("group_id"), group.optString("group_type"));
                                            mIsUsedChatV1 = false;
                                        }
                                    }
                                }
                            }
                            // Once the flag is set, startProtect's immediate tick finds the
                            // message server disconnected and connects with the new token, and the
                            // connect callback then joins every channel.
                            trackInitEvent();
                            // 第一次join_channel，初始化信息
                            isFirstJoinChannel = true;
                            connect2ChatServer();
                            startProtect();
                        } else if (type == EVENT_TYPE_UPDATE_USER_ID) {
                            // The update-user response reconnects so that joins go out again with
                            // the new user id.
                            reConnect();
                        }
                    } else {
                        //初始化
                        isInited = true;
                    }

                    VLog.d(TAG, "SDK消息初始化完成！");
                    // onSuccess is sent for each successful response type, init, join-channel and
                    // update-user alike.
                    if (initCallback != null) {
                        initCallback.onSuccess();
                    }
                    return;
                }
            }
            //判断错误类型
            VLog.e(TAG, "初始化消息失败:" + msg);
            //美颜初始化失败的时候回调
            if(isBeautifyService(service)&& null != mBeautifyInitListener){
                // The beautify listener gets error -2 with the server's msg text.
                mBeautifyInitListener.onError(-2,msg);
            }
            if (initCallback != null) {
                initCallback.onFailure(msg);
            }
            // Resetting the flag keeps ProtectTask sending the join-channel request. The error is
            // reported as code:msg, e.g. {"code":0,"msg":"bad"} gives "0:bad".
            if (type == EVENT_TYPE_INIT) {
                isInited = false;
            } else if (type == EVENT_TYPE_JOIN_CHANNEL_ID) {
                isFirstJoinChannel = false;
                trackInitEvent(code +":"+msg);
            }
        } catch (Exception e) {
            // Parse errors and missing required fields end here and are reported as "-2" for
            // join-channel.
            if (initCallback != null) {
                initCallback.onFailure(e.getMessage());
            }
            VLog.e(TAG, "初始化消息失败:" + e.getMessage());
            if (type == EVENT_TYPE_INIT) {
                isInited = false;
            } else if (type == EVENT_TYPE_JOIN_CHANNEL_ID) {
                isFirstJoinChannel = false;
                trackInitEvent("-2");
            }
            e.printStackTrace();
        }

    }

    private void trackInitEvent(String error){
        // Records the error on the reporter, then sends event 2001 with the first channel id and a
        // false flag; the overload below sends the same event without them.
        LogReporter.getInstance().setErr(error);
        JSONObject params = new JSONObject();
        try {
            params.put("firstChannelId", firstJoinChannelID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogReporter.getInstance().onCollection("2001", false, params);
    }
    private void trackInitEvent(){
        JSONObject params = new JSONObject();
        try {
            params.put("firstChannelId", firstJoinChannelID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogReporter.getInstance().onCollection("2001",params);
    }

    public boolean isInited() {
        // Set optimistically by setUserId and setUserInfo, confirmed by an init response, and
        // cleared by any failure path.
        return this.isInited;
    }

    /**
     * 根据Account处理信息补齐至LogInfo
     */
    private void fillLogInfo(JSONObject log){
        LogInfo logInfo = LogInfo.getInstance();
        // Log data is initialized only when the response carries log_info; otherwise LogInfo keeps
        // its current state.
        if (log != null) {
            logInfo.initStaticData(PelvadorBaseSDK.getInstance().getAPP_ID(), PelvadorBaseSDK.getInstance().mIMEI, PelvadorBaseSDK.getInstance().mLogHost, LogInfo.PLANTFORM, LogInfo.UNIT_PAAS);
            logInfo.initBaseData(log);
        }
    }

    /**
     * Set by clients and cleared in onDestroy; dealResult and join() report to it when it is
     * present.
     */
    private PelvadorBaseSDK.InitCallback initCallback;
    private IVHBeautifyInitListener mBeautifyInitListener;


    /**
     * 设置回调
     *
     * @param callback 回调接口
     */
    public void setInitCallback(PelvadorBaseSDK.InitCallback callback) {
        this.initCallback = callback;
    }

    /**
     * 设置美颜回调
     * @param beautifyInitListener
     */
    public void setBeautifyInitCallback(IVHBeautifyInitListener beautifyInitListener){
        mBeautifyInitListener = beautifyInitListener;
    }

    /**
     * Becomes true on the first join with a token and routes every later join to the cached-result
     * branch.
     */
    private boolean requestInit = false;
}
