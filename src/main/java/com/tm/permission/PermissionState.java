/*
 * Holds one permission state record: a type, three boolean flags, an activation state, a result
 * flag and a creation timestamp. It converts the record to and from JSON and to a brace-delimited
 * log string. Subclasses set the type in their constructor and add their own fields through
 * appendDetails, which toLogString calls before it closes the record.
 */
package com.tm.permission;

import android.support.annotation.NonNull;

import com.tm.monitoring.CoreMediator;
import com.tm.system.SystemInfo;
import com.tm.util.DateHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PermissionState
{

    public Type type = Type.NONE;
    public boolean y2Enabled = false;
    public boolean y1Enabled = false;
    public boolean y3Enabled = false;
    public Activation state = Activation.OFF_MANUAL;
    public String label = "";
    private String timestampKey = "ts";
    private long timestamp = 0;
    boolean result = false;
    private String y1Key = "y1";
    private String y2Key = "y2";
    private String y3Key = "y3";
    private String stateKey = "s";
    private String resultKey = "res";

    PermissionState()
    {
        // The timestamp is taken when the object is built. fromJson may later overwrite it with
        // the stored value.
        timestamp = SystemInfo.getCurrentTimestamp();
    }

    /**
     * Two states are equal when their type and timestamp match. The flags, state, result and label
     * are ignored.
     */
    @Override
    public boolean equals(@NonNull Object obj)
    {
        if (obj instanceof PermissionState)
        {
            PermissionState state = (PermissionState) obj;
            return state.timestamp == this.timestamp && state.type == this.type;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        int result = type.hashCode();
        // Folds the upper 32 bits of the long into the lower 32 bits, so timestamps that differ
        // only in their high bits still give different hashes.
        result = 31 * result + (int) (timestamp ^ timestamp >>> 32);
        return result;
    }

    JSONObject toJson()
    {
        JSONObject obj = new JSONObject();
        try
        {
            // Type and Activation are stored by ordinal, so reordering either enum changes the
            // meaning of stored records.
            obj.put("t", type.ordinal());
            obj.put(timestampKey, timestamp);
            obj.put(stateKey, state.ordinal());

            // A flag is written only when true. When the key is absent, fromJson leaves the field
            // at its current value.
            if (result)
            {
                obj.put(resultKey, 1);
            }

            if (y2Enabled)
            {
                obj.put(y2Key, 1);
            }

            if (y1Enabled)
            {
                obj.put(y1Key, 1);
            }

            if (y3Enabled)
            {
                obj.put(y3Key, 1);
            }

        }
        catch (JSONException ex)
        {
            CoreMediator.reportException(ex);
        }

        return obj;
    }

    void fromJson(JSONObject obj)
    {
        try
        {
            if (obj.has("t"))
            {
                // The stored ordinal must lie within Type.values(). An index outside that range
                // raises ArrayIndexOutOfBoundsException, which the JSONException handler does not
                // catch.
                type = Type.values()[obj.getInt("t")];
            }

            if (obj.has(timestampKey))
            {
                timestamp = obj.getLong(timestampKey);
            }

            if (obj.has(y2Key))
            {
                // Only the value 1 counts as true; 0, 2 or any other integer reads as false.
                this.y2Enabled = obj.getInt(y2Key) == 1;
            }

            if (obj.has(y1Key))
            {
                this.y1Enabled = obj.getInt(y1Key) == 1;
            }

            if (obj.has(y3Key))
            {
                this.y3Enabled = obj.getInt(y3Key) == 1;
            }

            if (obj.has(stateKey))
            {
                state = Activation.values()[obj.getInt(stateKey)];
            }

            if (obj.has(resultKey))
            {
                result = obj.getInt(resultKey) == 1;
            }
        }
        catch (JSONException ex)
        {
            CoreMediator.reportException(ex);
        }
    }

    final String toLogString()
    {
        // A user-only ON record with every flag off renders as
        // {v{3}acTs{...}type{1}y1En{0}y2En{0}y3En{0}state{2}res{0}}. A group record also carries
        // fmtId{...} before the final brace.
        int version = 3;
        StringBuilder sb = new StringBuilder(1024);
        sb.append('{');
        sb.append("v").append('{').append(version).append('}');
        sb.append("acTs").append('{').append(DateHelper.describeDate(new Date(timestamp))).append('}');
        sb.append("type").append('{').append(type.ordinal()).append('}');
        sb.append("y1En").append('{').append(y1Enabled ? 1 : 0).append('}');
        sb.append("y2En").append('{').append(y2Enabled ? 1 : 0).append('}');
        sb.append("y3En").append('{').append(y3Enabled ? 1 : 0).append('}');
        sb.append("state").append('{').append(state.ordinal()).append('}');
        sb.append("res").append('{').append(result ? 1 : 0).append('}');
        appendDetails(sb);
        sb.append('}');
        return sb.toString();

    }

    /**
     * Method should be used to compose detailed values in value->data record format
     * e.g. sb.append("record").append('{').append(1).append('}');
     *
     * @param sb StringBuilder from formatted method to append values (GroupPermissions)
     */
    protected abstract void appendDetails(StringBuilder sb);

    /**
     * Permission state type
     * <ul>NONE
     * <li/>USER_ONLY - user permission state
     * <li/>GROUP - group permission state
     * <ul/>
     */
    public enum Type
    {
        /**
         * The declaration order sets the ordinals 0, 1 and 2 that toJson stores and the factory
         * compares against.
         */
        NONE, USER_ONLY, GROUP
    }

    /**
     * Permission activation states
     */
    public enum Activation
    {
        /**
         * OFF_MANUAL has ordinal 0 and is also the default state for a new record.
         */
        OFF_MANUAL, OFF_REMOTE, ON, UPDATED
    }
}
