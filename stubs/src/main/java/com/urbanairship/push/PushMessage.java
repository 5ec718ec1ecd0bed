/*
 * Stand-in for the Urban Airship push library (com.urbanairship), which is not served from Maven
 * Central: a received push with its bundle.
 */
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle != null ? pushBundle : new Bundle();
    }

    public Bundle getPushBundle() {
        return pushBundle;
    }
}
