/*
 * Reports an operation's result as success or as failure with a code and message.
 */
package com.pelvador.framework.common;

public interface ICallback {
    void onSuccess();

    void onFailure(int code, String message);
}
