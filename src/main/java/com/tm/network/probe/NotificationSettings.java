/*
 * Reads mobile and wifi notification flags and their raw JSON settings from a config object,
 * applying a shared block first and then letting the channel-specific blocks override it.
 */
package com.tm.network.probe;

import com.tm.monitoring.CoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettings
{
    private boolean mobileEnabled = false;
    private boolean wifiEnabled = false;
    private String mobileSettings;
    private String wifiSettings;

    public void parse(JSONObject config)
    {
        if (config == null)
            return;

        try
        {
            // Applied first so the blocks below can override it; without 'enabled', both flags
            // keep their earlier values.
            if (config.has("notification_all"))
            {
                JSONObject general = config.getJSONObject("notification_all");
                if (general.has("enabled"))
                {
                    // optInt returns 0 for a value it cannot read as a number, so such an
                    // 'enabled' counts as off.
                    mobileEnabled = general.optInt("enabled", 0) > 0 ? true : false;
                    wifiEnabled = general.optInt("enabled", 0) > 0 ? true : false;
                }
                mobileSettings = general.toString();
                wifiSettings = general.toString();
            }

            if (config.has("notification_wifi"))
            {
                JSONObject temp = config.getJSONObject("notification_wifi");
                if (temp.has("enabled"))
                    wifiEnabled = temp.optInt("enabled", 0) > 0 ? true : false;
                wifiSettings = temp.toString();
            }

            if (config.has("notification_mobile"))
            {
                JSONObject temp = config.getJSONObject("notification_mobile");
                if (temp.has("enabled"))
                    mobileEnabled = temp.optInt("enabled", 0) > 0 ? true : false;
                mobileSettings = temp.toString();
            }
        } catch (JSONException e)
        {
            // A non-object value under any of the keys throws, and fields set before the throw
            // keep their new values.
            CoreMediator.reportException(e);
        }
    }
}
