package com.tm.util;

import android.util.Base64;

import com.tm.monitoring.CoreMediator;

/**
 * Value to store and to send in the data packets. Can be restored from storage
 */
public class SharedMessage {
    public String key = "";
    public String value = "";

    public SendPolicy sendPolicy = SendPolicy.ONLY_ONCE;
    public Persistence persistence = Persistence.NON_PERSISTENT;

    public enum SendPolicy {
        ONLY_ONCE,
        TO_EACH_MESSAGE
    }

    public enum Persistence {
        NON_PERSISTENT,
        PERSISTENT
    }

    /**
     * Marks the object as persistent and hands it to the message store
     * Store the object right after create and set persistence
     * @throws Exception if the store capacity is exceeded
     */
    public void persist() throws Exception {
        // Set before handing over, because the store writes only PERSISTENT messages to file.
        // Without a store the message is not kept at all.
        persistence = Persistence.PERSISTENT;
        MessageStore store = CoreMediator.getInstance().getTextCollector();
        if (store != null) {
            store.store(this);
        }
    }

    /**
     * @return combined length of key and value
     */
    public int size() {
        return key.length() + value.length();
    }

    /**
     * Build substring with the message and base64 encode it
     * @return substring with all members
     */
    public String serialize() {
        // The value is Base64 without line breaks, so its content cannot contain the braces of the
        // key{...} frame. The key is not encoded.
        return key + "{" + Base64.encodeToString(value.getBytes(), Base64.NO_WRAP) + "}";
    }
}
