/*
 * Keeps two links open on behalf of registered message handlers: a socket.io connection to the
 * message server and an OkHttp WebSocket to the chat server. Each bind or rebind reads the server
 * URLs, token and user id from the intent, drops earlier registrations, opens both links and
 * starts a watchdog thread. join, leave and setUserId change the shared handler and channel lists,
 * send join or leave events and reopen the chat link. Text from either link is posted to the main
 * thread, where disPatchMsg hands it to every handler whose channel id matches the message's
 * channel field. The connect and disconnect methods, the public registration methods and the
 * socket connect listener all lock on the service instance.
 */
package com.pelvador.framework;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.pelvador.framework.logger.L;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息连接服务，子服务（如：直播、点播、结构化、白板）可实现该服务的 接口，并加入到消息管理中
 * 如：注册连接server，所有子模块都可收到同一通告
 */

public class PelvadorConnectService extends Service {

    private static final String TAG = "PelvadorConnectService";
    //连接检测间隔ms
    private static final int PROTECT_MIL_SECONDS = 2 * 1000;
    public static final String TYPE_STREAM_START = "StreamStart";
    public static final String TYPE_STREAM_STOP = "StreamOver";
    public static final String TYPE_STREAM_CONVERT = "StreamConverted";
    public static final String TYPE_CUSTOM = "CustomBroadcast";
    public static final String TYPE_CHAT = "Chat";
    public static final String TYPE_JOIN = "Join";
    public static final String TYPE_LEAVE = "Leave";
    public static final String TYPE_DOCUMENT = "Document";
    public ConnectBinder mBinder;
    private Socket mSocket;
    /**
     * Set true on connect or on any incoming msg event, and false on connect error, timeout or
     * disconnect; ProtectTask reads it to decide whether to reconnect.
     */
    private boolean mMsgConnected = false;
    private WebSocket ws;
    /**
     * Set true on open or on any frame, and false on closing, closed or failure; ProtectTask reads
     * it as well.
     */
    private boolean mChatConnected = false;
    private String mMsgServerURL;
    private String mChatServerURL;
    private String mMsgToken;
    /**
     * Bound to the main looper in onCreate, so each handler's onMessage runs on the main thread
     * rather than on a socket.io or OkHttp thread.
     */
    private Handler mDelivery;
    /**
     * Copy-on-write lists let disPatchMsg, getChatURL and the watchdog iterate while join or leave
     * change them from another thread, without ConcurrentModificationException.
     */
    private List<IVHService> services = new CopyOnWriteArrayList<>();
    /**
     * Distinct channel ids of the registered handlers; several handlers may share one id, and the
     * id stays here until the last of them leaves.
     */
    private List<String> channels = new CopyOnWriteArrayList<>();
    private String mUserId;
    //连接检测标志，重连机制
    private boolean protectFlag = false;
    private ProtectTask mTask = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any bind, because onBind returns this same binder.
        mBinder = new ConnectBinder();
        mDelivery = new Handler(getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind restarts both links from the extras in this intent.
        initConn(intent);
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        initConn(intent);
    }

    /**
     * Order matters: the lists are cleared and the extras read before connecting, because
     * connect2MsgServer returns early without URL or token and the chat URL is built from the
     * current channels. Each call starts a new ProtectTask thread.
     */
    private void initConn(Intent intent){
        mMsgConnected = false;
        mChatConnected = false;
        //清空已注册的服务与 channel
        services.clear();
        channels.clear();
        mMsgServerURL = intent.getStringExtra("msgserver");
        mChatServerURL = intent.getStringExtra("chatserver");
        mMsgToken = intent.getStringExtra("msgtoken");
        mUserId = intent.getStringExtra("userid");
        // connect2MsgServer keeps an already connected socket, so the old one is closed first to
        // force a new socket that carries the new token.
        disConnectMsgServer();
        connect2MsgServer();
        connect2ChatServer();
        protectFlag = true;
        mTask = new ProtectTask();
        mTask.start();
        L.e(TAG,"init conn: userid:"+mUserId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disConnectMsgServer();
        disConnectChatServer();
        // ProtectTask's loop ends at its next check, at most about two seconds later.
        protectFlag = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        disConnectMsgServer();
        disConnectChatServer();
        protectFlag = false;
        super.onDestroy();
    }

    /**
     * Lets in-process clients such as PelvadorSDK get this service instance directly from the
     * binder that onBind returns.
     */
    public class ConnectBinder extends Binder {
        public PelvadorConnectService getService(){
            return PelvadorConnectService.this;
        }
    }

    /**
     * Returns early when the URL or token is missing, or when a socket is already connected. This
     * lets the watchdog call it every cycle. A socket that is not connected is closed before a new
     * one is made, and an unparsable URL leaves no socket.
     */
    private synchronized void connect2MsgServer(){
        if(TextUtils.isEmpty(mMsgServerURL) || TextUtils.isEmpty(mMsgToken)){
            return;
        }
        if(mSocket != null && mSocket.connected()){
            return;
        }
        disConnectMsgServer();
        try {
            IO.Options opt = new IO.Options();
            // The token travels as a query parameter of the connection URL.
            opt.query = "token="+mMsgToken;
            // Built-in reconnection is off because ProtectTask does the reconnecting; forceNew
            // gives every socket its own manager, so a closed socket's connection is not reused.
            opt.reconnection = false;
            opt.transports = new String[]{"websocket", "polling"};
            opt.forceNew = true;

            mSocket = IO.socket(mMsgServerURL,opt);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Listeners are attached before connect(), so the connect event cannot be missed; timeout
        // shares the error listener.
        mSocket.on(Socket.EVENT_CONNECT,connect);
        mSocket.on(Socket.EVENT_CONNECT_ERROR, connect_error);
        mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, connect_error);
        mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
        mSocket.on("msg",msg);
        mSocket.connect();
    }

    /**
     * Tears down the socket, connected or still connecting, and sets it to null.
     */
    private synchronized void disConnectMsgServer(){
        if(mSocket != null){
            mSocket.off(Socket.EVENT_CONNECT, connect);
            mSocket.off(Socket.EVENT_CONNECT_ERROR, connect_error);
            mSocket.off(Socket.EVENT_CONNECT_TIMEOUT, connect_error);
            mSocket.off(Socket.EVENT_DISCONNECT, onDisconnect);
            mSocket.off("msg",msg);
            mSocket.disconnect();
            mSocket.close();
            mSocket = null;
        }
    }

    private Emitter.Listener connect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            mMsgConnected = true;
            synchronized (PelvadorConnectService.this) {
                if(channels.size() > 0 && mSocket != null){
                    for (int i = 0; i < channels.size(); i++) {
                        //注册并绑定channel
                        try {
                            JSONObject object = new JSONObject();
                            object.put("channel",channels.get(i)).put("third_party_user_id",mUserId);
                            mSocket.emit("join",object);
                            L.i(TAG,"emit:"+object.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };
    private Emitter.Listener connect_error = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            mMsgConnected = false;
        }
    };
    private Emitter.Listener onDisconnect = new Emitter.Listener(){
        @Override
        public void call(Object... args) {
            mMsgConnected = false;
        }
    };
    private Emitter.Listener msg = new Emitter.Listener(){
        @Override
        public void call(Object... args) {
            // Any incoming msg event counts as proof that the link is up; the payload is taken
            // from args[0].
            mMsgConnected = true;
            final String text = args[0].toString();
            mDelivery.post(new Runnable() {
                @Override
                public void run() {
                    disPatchMsg(text);
                }
            });
        }
    };

    /**
     * Unlike the message side, this always closes and reopens the WebSocket, because the URL path
     * lists the current channels. join, leave and setUserId call it to pick up a changed channel
     * set. Zero timeouts mean OkHttp applies no connect, read or write timeout.
     */
    private synchronized void connect2ChatServer(){
        if(TextUtils.isEmpty(mChatServerURL)){
            return;
        }
        disConnectChatServer();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(0, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        String url = getChatURL();
        if(TextUtils.isEmpty(url))
            return;
        Request wsRequest = new Request.Builder().url(url).build();
        // Text frames go through disPatchMsg on the main thread, while binary frames only mark the
        // link alive; the closing, closed and failure callbacks clear the flag so the watchdog
        // reconnects.
        ws = okHttpClient.newWebSocket(wsRequest, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                mChatConnected = true;
            }

            @Override
            public void onMessage(WebSocket webSocket, final String text) {
                super.onMessage(webSocket, text);
                mChatConnected = true;
                mDelivery.post(new Runnable() {
                    @Override
                    public void run() {
                        disPatchMsg(text);
                    }
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                mChatConnected = true;
                super.onMessage(webSocket, bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                mChatConnected = false;
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                mChatConnected = false;
                L.i(TAG,"chat server closed");
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                mChatConnected = false;
                L.w(TAG,"chat server open failed");
            }
        });
        // Shutting down the executor refuses new calls but lets the already enqueued WebSocket
        // call finish; each call to this method builds a new client.
        okHttpClient.dispatcher().executorService().shutdown();

    }

    private synchronized void disConnectChatServer(){
        if(ws != null){
            try{
                // Requests a normal 1000 closure; cancel then drops the connection at once rather
                // than waiting for the close handshake.
                ws.close(1000,"closed by user");
            }catch (IllegalStateException e){}
            ws.cancel();
            ws = null;
        }
    }

    /**
     * 业务注册 channel并绑定
     * @param service  业务实例：
     *          该服务须实现 IVHService,并且service 实例请保持唯一，避免重复调用sendMsg()
     */
    public synchronized void join(IVHService service){
        // Duplicates are skipped in both lists. Without a connected socket, connect2MsgServer is
        // called and the connect listener later emits join for every channel, this one included;
        // with one, join is emitted at once. If the URL or token is missing, no join is sent.
        if(service == null)
            return;
        if(TextUtils.isEmpty(service.getChannelId()))
            return;
        if(!services.contains(service))
            services.add(service);
        if(!channels.contains(service.getChannelId()))
            channels.add(service.getChannelId());
        //绑定channel
        try {
            if(mSocket == null || !mSocket.connected()){
                connect2MsgServer();
            }else{
                JSONObject object = new JSONObject();
                object.put("channel",service.getChannelId()).put("third_party_user_id",mUserId);
                mSocket.emit("join",object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        connect2ChatServer();
    }

    /**
     * Emits leave only when no remaining handler uses the channel. Example: handlers h1 and h2
     * both on channel c; leave(h1) keeps c, and leave(h2) then removes c, emits leave and reopens
     * the chat link.
     */
    public synchronized void leave(IVHService service){
        if(service == null)
            return;
        if(TextUtils.isEmpty(service.getChannelId()))
            return;
        if(services.contains(service))
            services.remove(service);
        boolean check = false;
        for (IVHService s :services) {
            if(s.getChannelId().equals(service.getChannelId())){
                check = true;
                break;
            }
        }
        //没有模块再使用此 channel 则移除
        if(!check){
            if(channels.contains(service.getChannelId()))
                channels.remove(service.getChannelId());
            //取消绑定 channel
            try {
                if(mSocket == null || !mSocket.connected()){
                    connect2MsgServer();
                }
                JSONObject object = new JSONObject();
                object.put("channel",service.getChannelId()).put("third_party_user_id",mUserId);
                if(mSocket != null)
                    mSocket.emit("leave",object);
                L.i(TAG,"service leave:"+service.getChannelId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            connect2ChatServer();
        }
    }

    public synchronized void setUserId(String userid){
        // An empty id falls back to Build.DEVICE; an unchanged id returns without any traffic.
        // Otherwise join is sent again for every channel under the new id.
        if(TextUtils.isEmpty(userid))
            userid = Build.DEVICE;
        if(userid.equals(mUserId))
            return;
        mUserId = userid;
        if(mSocket == null || !mSocket.connected()){
            connect2MsgServer();
        }
        //切换用户绑定channel
        for (String cid:channels) {
            if(mSocket == null)
                break;
            try {
                JSONObject object = new JSONObject();
                object.put("channel",cid).put("third_party_user_id",mUserId);
                mSocket.emit("join",object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        connect2ChatServer();
    }

    private String getChatURL(){
        String id = "";
        if(channels.size()>0){
            for (String channel:channels) {
                id=id+"/"+channel;
            }
        }
        if(mChatServerURL.startsWith("https")){
            mChatServerURL.replace("https","ws");
        }else if(mChatServerURL.startsWith("http")){
            mChatServerURL.replace("http","ws");
        }
        String url = mChatServerURL+"/ws"+id+"?_="+System.currentTimeMillis()+"&tag="+0+"&time=&eventid=";
        L.e(TAG,"URL:"+url);
        return url;
    }

    /**
     * The whole original string, not the parsed object, reaches each matching handler. A missing
     * channel field yields an empty id, which join never registers. Text that is not JSON is
     * dropped after printing the stack trace.
     */
    protected void disPatchMsg(String message){
        if(TextUtils.isEmpty(message))
            return;
        try {
            JSONObject obj = new JSONObject(message);
            String id = obj.optString("channel");
            //Websocket 与 Socket 同时推送消息时，同一消息可能被多次分发
            for (IVHService service:services) {
                if(service.getChannelId().equals(id)){
                    service.onMessage(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loops until protectFlag is false, sleeping two seconds per round. connect2MsgServer does
     * nothing if its socket is still connected, but connect2ChatServer always reopens the
     * WebSocket, even when only the message link was down.
     */
    class ProtectTask extends Thread{
        @Override
        public void run() {
            while (protectFlag){
                try {
                    sleep(PROTECT_MIL_SECONDS);
                    //有 channel绑定 且网络连接时 检测并重连
                    if(channels.size() > 0
                            && (!mMsgConnected || !mChatConnected)
                            && checkConnect()){
                        connect2MsgServer();
                        connect2ChatServer();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean checkConnect(){
        // Returns false when there is no active network.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if(networkInfo != null){
            return networkInfo.isAvailable();
        }else {
            return false;
        }
    }
}
