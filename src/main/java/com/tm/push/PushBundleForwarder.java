package com.tm.push;

import android.os.Bundle;

/**
 * The middle generation's name for the push forwarder.
 */
public class PushBundleForwarder extends PushForwarder {

    public void forward(Bundle bundle) {
        forwardPushBundle(bundle);
    }
}
