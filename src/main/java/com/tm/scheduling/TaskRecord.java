package com.tm.scheduling;

import org.json.JSONObject;

/**
 * A measurement task of the server, as the connection test reads it: the test interval it sets
 * ("conntest_interval_min") and whether the test asks for a GPS fix ("flagged").
 */
public class TaskRecord {
    public final String name;
    public final boolean hasDuration;
    public final long durationMs;
    public final boolean flagged;

    public TaskRecord(JSONObject definition) {
        name = definition.optString("name", "");
        hasDuration = definition.has("conntest_interval_min");
        durationMs = 60000L * definition.optInt("conntest_interval_min", 0);
        flagged = definition.optBoolean("flagged", false);
    }
}
