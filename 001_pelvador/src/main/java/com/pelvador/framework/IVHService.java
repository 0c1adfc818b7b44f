package com.pelvador.framework;

/**
 * 如果要接收直播相关消息，请实现该接口 join()方法把接口实例注册进来
 */

public interface IVHService {

    /**
     * 该接口作为匹配标志，需要回传server返回的消息channel
     * @return server返回的消息channel
     */
    String getChannelId();

    /**
     * 处理server往该 channel 推送的消息
     * @param msg server推送的消息
     */
    void onMessage(String msg);
}
