/*
 * Describes a channel by its id and access token. It also receives that channel's connection-state
 * changes and text messages.
 */
package com.pelvador.framework.connect;

import com.pelvador.message.ConnectServer;

/**
 * 通道服务基接口
 */
public interface IVHService {
	/**
	 * 通道标识
	 */
	String getChannelId();

	/**
	 * 通道接入授权用的token
	 */
	String getAccessToken();


	void onConnectStateChanged(ConnectServer.State state, int code);


	void onMessage(String message);
}
