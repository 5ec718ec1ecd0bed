package com.tm.push;

import android.os.Bundle;

import com.tm.netperform.NetPerformUploader;

import java.util.Map;

/**
 * Hands the push messages that the host app receives to the SDK's push handler, which uploads the
 * measurements when the message asks for it.
 */
public class PushForwarder {

    private final NetPerformUploader uploader = new NetPerformUploader();

    /**
     * The key of the SDK's settings in a push message.
     */
    public static String getPushKey() {
        return "netperform";
    }

    public void forwardPushBundle(Bundle bundle) {
        uploader.handleBundle(bundle);
    }

    /**
     * The data of a Firebase message, as a bundle of its string values.
     */
    public void forwardRemoteMessageData(Map<String, String> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        forwardPushBundle(bundle);
    }
}
