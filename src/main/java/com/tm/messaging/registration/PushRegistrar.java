package com.tm.messaging.registration;

import com.tm.storage.prefs.PrefsEditor;

/**
 * Keeps the ids under which the host app's push service reaches this device.
 */
public class PushRegistrar {

    protected PushRegistrar() {
    }

    /**
     * The Firebase instance id.
     */
    public static void setInstanceId(String instanceId) {
        save("push.fcm.instanceid", instanceId);
    }

    /**
     * The Urban Airship channel id.
     */
    public static void setChannelId(String channelId) {
        save("push.ua.channelid", channelId);
    }

    /**
     * The Urban Airship named user.
     */
    public static void setNamedUser(String namedUser) {
        save("push.ua.nameduser", namedUser);
    }

    private static void save(String key, String value) {
        PrefsEditor editor = new PrefsEditor();
        editor.putString(key, value);
        editor.apply();
    }
}
