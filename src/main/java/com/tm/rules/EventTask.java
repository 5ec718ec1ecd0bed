package com.tm.rules;

import org.json.JSONObject;

/**
 * A scheduled server task as stored in the SchedTasks table: its JSON definition and its state.
 */
public class EventTask {
    private final JSONObject definition;
    private int state;

    public EventTask(JSONObject definition) {
        this.definition = definition;
    }

    public JSONObject getDefinition() {
        return definition;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
