package com.tm.json;

import com.tm.util.DateHelper;

import java.util.List;

/**
 * Builds report text in the brace form used by the traces: key{value}key{value}... A nested
 * writer becomes key{...}, a list key{...} with the output of each item's writeTo. Keys may repeat.
 */
public class JsonWriter {
   private final StringBuilder sb = new StringBuilder();

   public JsonWriter put(String key, String value) {
      sb.append(key).append('{').append(value).append('}');
      return this;
   }

   public JsonWriter put(String key, long value) {
      sb.append(key).append('{').append(value).append('}');
      return this;
   }

   public JsonWriter put(String key, int value) {
      sb.append(key).append('{').append(value).append('}');
      return this;
   }

   public JsonWriter put(String key, JsonWriter value) {
      sb.append(key).append('{');
      if (value != null) {
         sb.append(value.sb);
      }
      sb.append('}');
      return this;
   }

   public JsonWriter put(String key, List<? extends Loggable> items) {
      JsonWriter list = new JsonWriter();
      if (items != null) {
         for (Loggable item : items) {
            item.writeTo(list);
         }
      }
      return put(key, list);
   }

   public JsonWriter putObject(String key, JsonWriter value) {
      return put(key, value);
   }

   public JsonWriter putLong(String key, long value) {
      return put(key, value);
   }

   public JsonWriter putInt(String key, int value) {
      return put(key, value);
   }

   /**
    * Writes the time as hex milliseconds and time zone offset, as the other traces do.
    */
   public JsonWriter putTimestamp(String key, long timestamp) {
      return put(key, DateHelper.formatHexTime(timestamp));
   }

   @Override
   public String toString() {
      return sb.toString();
   }
}
