/*
 * Holds one call-related event, made of its type, a millisecond timestamp, an optional value and
 * an optional call ticket, and serializes it as a JSON array for logging. The ticket links the
 * event to its call through the ticket's taskInitTime.
 */
package com.tm.autotest;

import android.support.annotation.NonNull;

import com.tm.monitoring.CoreMediator;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoTestEvent
{
  private CallTicket call;
  
  public enum EventType
  {
    CALL_STATE_CHANGED, 
    CALL_RIL_ALERT, 
    CALL_RIL_CONNECT, 
    APC_INVOKE_CALL_START, 
    APC_INVOKE_CALL_END, 
    UNDEFINED
  }
  
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
  private long timestamp = 0L;
  private EventType eventType = EventType.UNDEFINED;
  private String eventValue;
  
  public AutoTestEvent(@NonNull EventType type, long timestamp, String value, CallTicket callTicket) {
    this.timestamp = timestamp;
    eventType = type;
    eventValue = value;
    call = callTicket;
  }
  
  public AutoTestEvent(@NonNull EventType type, long timestamp, CallTicket callTicket) {
    this.timestamp = timestamp;
    eventType = type;
    eventValue = null;
    call = callTicket;
  }
  
  @Override
  public String toString() {
    String result = "";
    try {
      JSONArray json = new JSONArray();
      json.put(new JSONObject().put("v", 1));
      json.put(new JSONObject().put("t_epoch", String.valueOf(timestamp)));
      json.put(new JSONObject().put("t_human", dateFormat.format(Long.valueOf(timestamp))));
      json.put(new JSONObject().put("event", eventType.toString()));
      if ((eventValue != null) && (eventValue.length() > 0)) {
        json.put(new JSONObject().put("event_val", eventValue));
      }
      if (call != null) {
        json.put(new JSONObject().put("call_id", call.taskInitTime));
      } else {
        json.put(new JSONObject().put("call_id", "-1"));
      }
      result = json.toString();
    } catch (JSONException e) {
      CoreMediator.reportException(e);
    }
    
    return result;
  }
}
