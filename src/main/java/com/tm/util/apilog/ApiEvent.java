/*
 * Builds an API log event as an ordered set of JSON fields: type label, wall-clock timestamp,
 * category and message, plus an optional duration that ApiLogger supplies for timed calls.
 */
package com.tm.util.apilog;

class ApiEvent extends JsonPayload {
    ApiEvent(EventType type,
             long timestamp,
             String category,
             String message) {
        put("event.type", type.label);
        put("event.timestamp", timestamp);
        put("event.category", category);
        put("event.message", message);
    }

    ApiEvent(EventType type,
             long timestamp,
             String category,
             String message,
             long duration) {
        this(type, timestamp, category, message);
        put("event.duration", duration);
    }

    /**
     * label is the string written to event.type, e.g. API_CALL writes api.
     */
    enum EventType {
        UNSPECIFIED("unspecified"),
        API_CALL("api");
        private String label;

        EventType(String label) {
            this.label = label;
        }
    }
}
