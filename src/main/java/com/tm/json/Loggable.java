package com.tm.json;

/**
 * An item that writes itself into a report through a {@link JsonWriter}.
 */
public interface Loggable {
   void writeTo(JsonWriter writer);
}
