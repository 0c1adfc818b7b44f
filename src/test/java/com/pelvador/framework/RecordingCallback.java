package com.pelvador.framework;

import java.util.concurrent.CopyOnWriteArrayList;

/** An app's InitCallback that keeps each result: "success" or "failure:msg". */
public class RecordingCallback extends CopyOnWriteArrayList<String> implements PelvadorBaseSDK.InitCallback {
    @Override
    public void onSuccess() {
        add("success");
    }

    @Override
    public void onFailure(String msg) {
        add("failure:" + msg);
    }
}
