/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), which is not served from
 * Maven Central: only the members that a host app of the SDK overrides. The service hands a push
 * message or a new registration token that is delivered to it to those overrides.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Delivers a push message; the intent's extras are its data. */
    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    /** Delivers a new registration token in the extra {@link #EXTRA_TOKEN}. */
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            } else if (ACTION_MESSAGE.equals(intent.getAction())) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
