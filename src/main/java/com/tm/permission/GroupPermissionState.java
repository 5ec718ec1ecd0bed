/*
 * Adds an optional format id to the shared permission state record. The id is written to JSON,
 * read back from JSON and appended to the log string only when it is non-empty.
 */
package com.tm.permission;

import android.text.TextUtils;

import com.tm.monitoring.CoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupPermissionState extends PermissionState
{

    private String formatId = "";

    public GroupPermissionState()
    {
        super();
        this.type = Type.GROUP;
    }

    @Override
    JSONObject toJson()
    {
        JSONObject obj = super.toJson();
        try
        {
            // An empty format id is left out of the JSON, so reading it back keeps the default
            // empty string.
            if (!TextUtils.isEmpty(formatId))
            {
                obj.put("fmtId", formatId);
            }

        }
        catch (JSONException ex)
        {
            CoreMediator.reportException(ex);
        }

        return obj;
    }

    @Override
    public void fromJson(JSONObject obj)
    {
        super.fromJson(obj);
        try
        {
            // A missing key leaves the current value unchanged instead of clearing it.
            if (obj.has("fmtId"))
            {
                formatId = obj.getString("fmtId");
            }
        }
        catch (JSONException ex)
        {
            CoreMediator.reportException(ex);
        }
    }

    @Override
    protected final void appendDetails(StringBuilder sb)
    {
        // A null builder is ignored, so no details are added.
        if (sb == null)
        {
            return;
        }

        if (!TextUtils.isEmpty(formatId))
        {
            sb.append("fmtId").append('{').append(formatId).append('}');
        }
    }
}
