package com.tm.rules;

import com.tm.action.ActionDescription;

import org.json.JSONObject;

/**
 * What a server event task shows: action "notif" is a notification with these texts, and its
 * optional action (open a URL or an app, send a mail).
 */
public class NotificationSpec {
    public final String action;
    public final String tickerText;
    public final String title;
    public final String summary;
    public final String content;
    public final boolean toneEnabled;
    public final ActionDescription actionDescription;

    NotificationSpec(JSONObject json) {
        action = json.optString("action", "");
        tickerText = json.optString("ticker", "");
        title = json.optString("title", "");
        summary = json.optString("summary", "");
        content = json.optString("content", "");
        toneEnabled = json.optBoolean("tone", false);
        JSONObject onTap = json.optJSONObject("on_tap");
        if (onTap != null) {
            actionDescription = new ActionDescription();
            actionDescription.type = ActionDescription.ActionType.valueOf(onTap.optString("type", "NONE"));
            actionDescription.value = onTap.optString("value", "");
        } else {
            actionDescription = null;
        }
    }
}
