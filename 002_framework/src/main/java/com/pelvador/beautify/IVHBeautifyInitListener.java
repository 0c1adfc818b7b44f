/*
 * Reports how beauty initialization went: success, or an error code with a message.
 */
package com.pelvador.beautify;

/**
 * 美颜初始化结果回调
 */
public interface IVHBeautifyInitListener {
    void onSuccess();

    void onError(int code, String msg);
}
