/*
 * Stores the settings of one call test in a key-value store under "core.call.*" keys. Typed
 * setters and getters supply a default when a key is unset, and the call type is kept as its enum
 * ordinal. loadFromJson applies only the keys present in a JSON object, and toJson writes every
 * key back in the same encoding. appendTo writes a compact summary whose duration and number
 * fields depend on the stored call type.
 */
package com.tm.autotest;

import android.text.TextUtils;

import com.tm.monitoring.CoreMediator;
import com.tm.util.KeyValueStore;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class CallConfig extends KeyValueStore {

    /**
     * The call type is stored as its ordinal, so this default is 0; reordering CallType would
     * change what stored values mean.
     */
    private static final int defaultCallType = CallType.MO_CALL.ordinal();
    /**
     * The default MT list holds one empty string, not zero entries, so a caller that loops over it
     * still sees one element.
     */
    private static final String[] emptyNumbers = {""};

    public enum CallType {
        MO_CALL, MT_CALL
    }

    //region Setters
    public void setCallType(CallType callType) {
        put("core.call.gen", callType.ordinal());
    }

    public CallType getCallType() {
        // The stored ordinal indexes values() directly, so any value other than 0 or 1 throws
        // ArrayIndexOutOfBoundsException.
        return CallType.values()[get("core.call.gen", defaultCallType)];
    }

    public void setMoDuration(long duration) {
        put("core.call.mo.dur", duration);
    }

    long getMoDuration() {
        return get("core.call.mo.dur", 0L);
    }

    public void setMoNumber(String number) {
        put("core.call.mo.num", number);
    }

    String getMoNumber() {
        return get("core.call.mo.num", "");
    }

    public void setMtNumbers(String[] numbers) {
        put("core.call.mt.num", numbers);
    }

    String[] getMtNumbers() {
        return get("core.call.mt.num", emptyNumbers);
    }

    public void setMtDuration(long duration) {
        put("core.call.mt.dur", duration);
    }

    long getMtDuration() {
        return get("core.call.mt.dur", 0L);
    }

    public void setMute(boolean isMute) {
        put("core.call.mute", isMute);
    }

    boolean isMute() {
        return get("core.call.mute", false);
    }

    int getBatteryLimit() {
        // -1 means no battery limit, and CallGenerator skips its battery check for that value.
        return get("core.call.battlimit", -1);
    }

    public void setBatteryLimit(int limit) {
        put("core.call.battlimit", limit);
    }

    public void setMinBatteryLevel(int level) {
        // Writes the same "core.call.battlimit" key as setBatteryLimit.
        setBatteryLimit(level);
    }

    /**
     * Encodes the type as an ordinal, the same encoding setCallType uses for "core.call.gen".
     */
    public void putCallType(String key, CallType callType) {
        put(key, callType.ordinal());
    }

    public void putValue(String key, String value) {
        put(key, value);
    }

    /**
     * The duration of a call of the configured type, in seconds.
     */
    public void setDuration(long duration) {
        // The key follows the call type stored at the time of the call, so set the type first. For
        // example, with MT_CALL stored, setDuration(30) writes "core.call.mt.dur" and leaves the
        // MO duration as it was.
        put(getCallType() == CallType.MO_CALL ? "core.call.mo.dur" : "core.call.mt.dur", duration);
    }

    /**
     * Marks the calls as placed by a test plan rather than by hand.
     */
    public void setAutomatic(boolean automatic) {
        put("core.call.auto", automatic);
    }
    //endregion

    //region loading/saving
    public void loadFromJson(JSONObject json) {
        try {
            // Null or empty input leaves every current value unchanged.
            if (json == null || json.length() <= 0) {
                return;
            }

            // Each key is applied only if present, so absent keys keep their current values
            // instead of being reset.
            if (json.has("core.call.gen")) {
                // An ordinal out of range throws here, and the outer catch then skips all of the
                // keys that follow.
                CallType callType = CallType.values()[json.optInt("core.call.gen", defaultCallType)];
                setCallType(callType);
            }

            if (json.has("core.call.mo.dur")) {
                long duration = json.optLong("core.call.mo.dur", 0);
                setMoDuration(duration);
            }

            if (json.has("core.call.mo.num")) {
                String number = json.optString("core.call.mo.num", "");
                setMoNumber(number);
            }

            if (json.has("core.call.mt.dur")) {
                long duration = json.optLong("core.call.mt.dur", 0);
                setMtDuration(duration);
            }

            if (json.has("core.call.mt.num")) {
                try {
                    // org.json returns a JSONArray for parsed arrays, which is read element by
                    // element; a String[] put directly is cast. Anything else falls back to emptyNumbers.
                    Object raw = json.opt("core.call.mt.num");
                    String[] numbers;
                    if (raw instanceof JSONArray) {
                        JSONArray array = (JSONArray) raw;
                        numbers = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            numbers[i] = array.optString(i, "");
                        }
                    } else {
                        numbers = (String[]) raw;
                    }
                    setMtNumbers(numbers);
                } catch (Exception e) {
                    // This failure is caught locally, so a bad number list does not stop the mute
                    // and battery keys that follow from loading.
                    setMtNumbers(emptyNumbers);
                }
            }

            if (json.has("core.call.mute")) {
                // Mute is read as an integer and only 1 turns it on; 0, 2 or a non-numeric value
                // (optInt gives 0) all mean unmuted.
                int isMute = json.optInt("core.call.mute");
                setMute(isMute == 1 ? true : false);
            }

            if (json.has("core.call.battlimit")) {
                int limit = json.optInt("core.call.battlimit", -1);
                setBatteryLimit(limit);
            }

        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }

    @SuppressWarnings("RedundantThrows")
    JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // Every key is written, defaults included, with mute as 1 or 0, the encoding
            // loadFromJson reads back.
            obj.put("core.call.gen", getCallType().ordinal());
            obj.put("core.call.mo.dur", getMoDuration());
            obj.put("core.call.mo.num", getMoNumber());
            obj.put("core.call.mt.dur", getMtDuration());
            obj.put("core.call.mt.num", getMtNumbers());
            obj.put("core.call.mute", isMute() ? 1 : 0);
            obj.put("core.call.battlimit", getBatteryLimit());
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
        return obj;
    }

    public void appendTo(StringBuilder builder) {
        builder.append("callCfg{");
        {
            // An MO config of type 0, unmuted, with no limit, 60 s and number 123 gives
            // callCfg{ct{0}mute{0}bl{-1}dur{60}msisdn{123}}.
            builder.append("ct{").append(getCallType().ordinal()).append("}");
            builder.append("mute{").append(isMute() ? 1 : 0).append("}");
            builder.append("bl{").append(getBatteryLimit()).append("}");

            if (getCallType() == CallType.MO_CALL) {
                builder.append("dur{").append(getMoDuration()).append("}");
                builder.append("msisdn{").append(getMoNumber()).append("}");
            } else {
                // The MT numbers are joined with "|", so {"111","222"} becomes "111|222".
                String numbers = TextUtils.join("|", getMtNumbers());
                builder.append("dur{").append(getMtDuration()).append("}");
                builder.append("msisdn{").append(numbers).append("}");
            }
        }
        builder.append("}");
    }
    //endregion

}
