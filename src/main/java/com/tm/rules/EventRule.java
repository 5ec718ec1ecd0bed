package com.tm.rules;

import org.json.JSONObject;

/**
 * When a server event task fires: the trigger it answers (its id is the event type's ordinal),
 * how often it may fire, the hours of the day it may show in and the calls a redial trigger
 * accepts. Durations of calls are in seconds, repeatInterval in seconds, delay in minutes.
 */
public class EventRule {
    public final String id;
    public final int repeatInterval;
    public final int startHour;
    public final int endHour;
    public final int delay;
    public final int eventCount;
    public final int roamingCount;
    public final int minCallDuration;
    public final int maxCallDuration;
    public final int maxCallTimespan;

    EventRule(JSONObject json) {
        id = json.optString("id", "");
        repeatInterval = json.optInt("repeat_interval", 0);
        startHour = json.optInt("start_hour", 0);
        endHour = json.optInt("end_hour", 24);
        delay = json.optInt("delay_min", 0);
        eventCount = json.optInt("event_count", 1);
        roamingCount = json.optInt("roaming_count", 0);
        minCallDuration = json.optInt("min_call_dur", 0);
        maxCallDuration = json.optInt("max_call_dur", Integer.MAX_VALUE);
        maxCallTimespan = json.optInt("max_call_timespan", Integer.MAX_VALUE);
    }
}
