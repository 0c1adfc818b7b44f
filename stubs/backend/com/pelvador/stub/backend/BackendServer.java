/*
 * STAND-IN: this program stands in for the SDK's backend, which cannot be had here: the API
 * server (init, join channel, update user), the socket.io message server, the chat WebSocket
 * server and the log server. It runs on loopback and its answers point at itself. It never
 * answers a push-stream licence.
 *
 *   BackendServer <port> [--beauty-off] [--im-group <group_id>]
 *
 * Port 0 takes a free one; the base address is printed on start. POST <base>/send?channel=<id>
 * &via=msg|chat|both sends the request body, as it is, to that channel: the input for runs.
 */
package com.pelvador.stub.backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    private static final String HOST = "127.0.0.1";
    public static final String IM_SDK_APP_ID = "1400000001";

    /** What the server received, one line each ("api ...", "join ...", "leave ...", "log ..."), also printed. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final boolean beautyOn;
    private final String imGroup;
    private final String connectionToken = UUID.randomUUID().toString();
    /** chat WebSocket -> the channels in its path */
    private final Map<Channel, List<String>> chatClients = new ConcurrentHashMap<>();
    private final EventLoopGroup group = new NioEventLoopGroup();
    private SocketIOServer socketIo;
    private int socketIoPort;
    private String base;

    public BackendServer(boolean beautyOn, String imGroup) {
        this.beautyOn = beautyOn;
        this.imGroup = imGroup;
    }

    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        int group = options.indexOf("--im-group");
        BackendServer server = new BackendServer(!options.contains("--beauty-off"),
                group >= 0 ? args[group + 1] : null);
        System.out.println("backend stand-in at " + server.start(Integer.parseInt(args[0])));
    }

    /** Starts the servers; returns the base address. */
    public String start(int port) throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            socketIoPort = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(socketIoPort);
        config.setAuthorizationListener(data -> connectionToken.equals(data.getSingleUrlParam("token")));
        socketIo = new SocketIOServer(config);
        socketIo.addEventListener("join", Map.class, (client, data, ack) -> room(client, "join", data));
        socketIo.addEventListener("leave", Map.class, (client, data, ack) -> room(client, "leave", data));
        socketIo.start();

        Channel channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 20),
                                new WebSocketServerProtocolHandler("/ws", null, true, 1 << 20, false, true),
                                new HttpHandler());
                    }
                }).bind(HOST, port).sync().channel();
        base = "http://" + HOST + ":" + ((InetSocketAddress) channel.localAddress()).getPort();
        return base;
    }

    public void stop() {
        socketIo.stop();
        group.shutdownGracefully();
    }

    private void record(String line) {
        received.add(line);
        System.out.println(line);
    }

    private void room(SocketIOClient client, String event, Map<?, ?> data) {
        String channel = String.valueOf(data.get("channel"));
        if (event.equals("join")) {
            client.joinRoom(channel);
        } else {
            client.leaveRoom(channel);
        }
        record(event + " " + channel + " " + new JSONObject(data));
    }

    /** Sends the body as it is to the channel's members; returns how many links it went out on. */
    private int send(String channel, String via, String body) {
        int count = 0;
        if (!via.equals("chat")) {
            count += socketIo.getRoomOperations(channel).getClients().size();
            socketIo.getRoomOperations(channel).sendEvent("msg", body);
        }
        if (!via.equals("msg")) {
            for (Map.Entry<Channel, List<String>> client : chatClients.entrySet()) {
                if (client.getValue().contains(channel)) {
                    client.getKey().writeAndFlush(new TextWebSocketFrame(body));
                    count++;
                }
            }
        }
        return count;
    }

    private JSONObject answer(String path, Map<String, List<String>> params) throws JSONException {
        String appId = param(params, "app_id");
        String token = param(params, "token");
        if (appId.isEmpty() || token.isEmpty()) {
            return new JSONObject().put("code", 401).put("msg", "app_id and token are required");
        }
        String userId = param(params, "third_party_user_id");
        JSONObject data = new JSONObject()
                .put("document_server", base + "/doc")
                .put("log_server", base + "/log")
                .put("document_config", new JSONObject().put("ext", new JSONArray().put("pdf").put("png"))
                        .put("maxSize", 1048576))
                .put("log_info", new JSONObject().put("session_id", UUID.randomUUID().toString())
                        .put("uid", "1").put("ip", HOST).put("third_party_user_id", userId)
                        .put("account_id", "acc_" + appId).put("app_name", appId))
                .put("beauty_config", new JSONObject().put("enable", beautyOn));
        if (!path.endsWith("/init")) {
            data.put("socket_server", "http://" + HOST + ":" + socketIoPort)
                    .put("connection_token", connectionToken)
                    .put("nginx_server", base);
            if (imGroup != null) {
                JSONObject group = new JSONObject().put("group_id", imGroup).put("group_type", "AVChatRoom");
                data.put("extra_connection_info", new JSONObject().put("tim_connection_info", new JSONObject()
                        .put("sdk_app_id", IM_SDK_APP_ID)
                        .put("user_id", userId).put("user_sig", "sig_" + userId)
                        .put("group_list", new JSONArray().put(group))));
            }
        }
        return new JSONObject().put("code", 200).put("msg", "success").put("data", data);
    }

    private static String param(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    private class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
            QueryStringDecoder uri = new QueryStringDecoder(request.uri());
            String path = uri.path();
            String body = request.content().toString(StandardCharsets.UTF_8);
            JSONObject reply;
            if (path.startsWith("/sdk/")) {
                Map<String, List<String>> params = new QueryStringDecoder("?" + body).parameters();
                record("api " + path + " " + new JSONObject((Map<?, ?>) params));
                reply = answer(path, params);
            } else if (path.equals("/log")) {
                record("log " + body);
                reply = new JSONObject().put("code", 200);
            } else if (path.equals("/send")) {
                String via = param(uri.parameters(), "via");
                int count = send(param(uri.parameters(), "channel"), via.isEmpty() ? "both" : via, body);
                reply = new JSONObject().put("code", 200).put("sent", count);
            } else {
                reply = new JSONObject().put("code", 404).put("msg", "no such path: " + path);
            }
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                    Unpooled.copiedBuffer(reply.toString(), StandardCharsets.UTF_8));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8")
                    .setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            ctx.writeAndFlush(response);
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
                String path = new QueryStringDecoder(((WebSocketServerProtocolHandler.HandshakeComplete) evt)
                        .requestUri()).path();
                List<String> channels = Arrays.asList(path.substring("/ws".length()).split("/"));
                chatClients.put(ctx.channel(), channels);
                ctx.channel().closeFuture().addListener(f -> chatClients.remove(ctx.channel()));
                record("chat " + path);
            }
            super.userEventTriggered(ctx, evt);
        }
    }
}
