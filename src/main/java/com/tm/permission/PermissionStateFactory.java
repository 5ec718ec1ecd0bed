package com.tm.permission;

import android.support.annotation.Nullable;

import com.tm.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PermissionStateFactory
{

    /**
     * Create a new permission state by checking json for the "t" flag and parsing the type value
     * <p>
     * {@link UserPermissionState} for PermissionState.Type.USER_ONLY;
     * {@link GroupPermissionState} for PermissionState.Type.GROUP;
     *
     * @param state json
     * @return new PermissionState (may be null) with given state
     */
    @Nullable
    public static PermissionState create(JSONObject state)
    {
        if (state == null || !state.has("t"))
        {
            return null;
        }

        PermissionState ps = null;
        // If "t" cannot be read, value stays 0, the NONE ordinal, so null is returned.
        int value = 0;

        try
        {
            value = state.getInt("t");
        }
        catch (JSONException e)
        {
            Logger.error(PermissionStateFactory.class.getSimpleName(), e.getMessage());
        }

        // NONE and unknown ordinals give null.
        if (value == PermissionState.Type.USER_ONLY.ordinal())
        {
            ps = new UserPermissionState();
        }
        else if (value == PermissionState.Type.GROUP.ordinal())
        {
            ps = new GroupPermissionState();
        }

        if (ps != null)
        {
            // fromJson reads "t" again and sets the same type.
            ps.fromJson(state);
            return ps;
        }

        return null;
    }
}
