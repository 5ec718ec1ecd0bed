/*
 * Collects key-value pairs for a log event and serializes them as a JSON object, with getTag
 * supplying the prefix the logger writes before each record.
 */
package com.tm.util.apilog;

import android.support.annotation.NonNull;

import com.tm.monitoring.CoreMediator;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

class JsonPayload {
    private Map<String, Object> values = new LinkedHashMap<>();

    protected void put(@NonNull String key, @NonNull Object value) {
        values.put(key, value);
    }

    String getTag() {
        return "e";
    }

    String toJson() {
        try {
            return new JSONObject(values).toString();
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
        // On a serialization failure the error is reported and an empty string is returned.
        return "";
    }
}
