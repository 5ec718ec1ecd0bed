/*
 * Stand-in for the Urban Airship push library (com.urbanairship), which is not served from Maven
 * Central: only the members that a host app of the SDK overrides. The receiver hands a new
 * channel and a received push to those overrides.
 */
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.PushMessage;

public class AirshipReceiver extends BroadcastReceiver {

    /** A channel was created; its id is in {@link #EXTRA_CHANNEL_ID}. */
    public static final String ACTION_CHANNEL_CREATED = "com.urbanairship.CHANNEL_CREATED";
    /** A push arrived; its bundle is in {@link #EXTRA_PUSH_MESSAGE}. */
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.PUSH_RECEIVED";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_PUSH_MESSAGE = "push_message";

    protected void onChannelCreated(Context context, String channelId) {
    }

    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_CHANNEL_CREATED.equals(intent.getAction())) {
            onChannelCreated(context, intent.getStringExtra(EXTRA_CHANNEL_ID));
        } else if (ACTION_PUSH_RECEIVED.equals(intent.getAction())) {
            // this library shows no notifications
            onPushReceived(context, new PushMessage(intent.getBundleExtra(EXTRA_PUSH_MESSAGE)), false);
        }
    }
}
