package com.tm.rules;

import com.tm.monitoring.CoreMediator;
import com.tm.system.SystemInfo;
import com.tm.util.DataStore;

import org.json.JSONObject;

/**
 * A scheduled server task as stored in the SchedTasks table: its JSON definition and its state.
 * An event task ("event_task") carries its rule and its notification; state 1 marks a task that
 * was deactivated.
 */
public class EventTask {
    private final JSONObject definition;
    private int state;
    public final String id;
    public final String type;
    public boolean active;
    public final boolean enabled;
    public final EventRule rule;
    public final NotificationSpec notification;
    private final long end;

    public EventTask(JSONObject definition) {
        this.definition = definition;
        id = definition.optString("id", "");
        type = definition.optString("type", "");
        active = definition.optBoolean("active", true);
        enabled = definition.optBoolean("enabled", true);
        end = getStart() + 60000L * definition.optInt("dur_min", 0);
        JSONObject json = definition.optJSONObject("rule");
        rule = new EventRule(json != null ? json : new JSONObject());
        json = definition.optJSONObject("notification");
        notification = json != null ? new NotificationSpec(json) : null;
    }

    public JSONObject getDefinition() {
        return definition;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        if (state != 0) {
            active = false;
        }
    }

    public String getName() {
        return definition.optString("name", "");
    }

    public long getStart() {
        return definition.optLong("start_long", 0);
    }

    public long getEnd() {
        return end;
    }

    public boolean isExpired() {
        return end < SystemInfo.getCurrentTimestamp();
    }

    /**
     * The task fires no more; the stored task keeps that state.
     */
    public void deactivate() {
        setState(1);
        DataStore store = CoreMediator.getUtilities();
        if (store != null) {
            store.saveSchedTaskWithState(type, getName(), id, getStart(), end, definition.toString(), state);
        }
    }
}
