package com.tm.monitoring.battery;

import android.os.BatteryManager;

import com.tm.monitoring.battery.BatteryStates.BatteryOptimization;
import com.tm.monitoring.battery.BatteryStates.DozeMode;
import com.tm.monitoring.battery.BatteryStates.PowerSaveMode;
import com.tm.network.NetworkTypes;
import com.tm.util.DateHelper;

/**
 * An entry of a battery trace.
 * The minimalistic trace entry represents battery (supported)
 * features at a particular point in time.
 */
public class BatteryTraceEntry {
    private final String tag = "RO.BatteryTrace";
    /**
     * The date and time at which the values were recorded.
     */
    private long timestamp = -1;

    /**
     * The battery level as reported by the system.
     */
    private int level = -1;

    /**
     * Current status of the battery as reported by the BatteryManager.EXTRA_STATUS.
     * Can be one of BatteryManager.
     * <ul>
     * <li>BATTERY_STATUS_CHARGING</li>
     * <li>BATTERY_STATUS_DISCHARGING</li>
     * <li>BATTERY_STATUS_FULL</li>
     * <li>BATTERY_STATUS_NOT_CHARGING</li>
     * <li>BATTERY_STATUS_UNKNOWN</li>
     * </ul>
     */
    private int status = BatteryManager.BATTERY_STATUS_UNKNOWN;

    /**
     * Reported voltage of the battery.
     */
    private int voltage = -1;

    /**
     * Reported temperature of the battery.
     */
    private int temperature = -1;

    /**
     * Current technology of the internal battery.
     */
    private String technology = "";

    /** The health of the internal battery.
     * Can be defined using BatteryManager.
     * <ul>
     * <li>BATTERY_HEALTH_COLD</li>
     * <li>BATTERY_HEALTH_DEAD</li>
     * <li>BATTERY_HEALTH_GOOD</li>
     * <li>BATTERY_HEALTH_OVERHEAT</li>
     * <li>BATTERY_HEALTH_OVER_VOLTAGE</li>
     * <li>BATTERY_HEALTH_UNKNOWN</li>
     * <li>BATTERY_HEALTH_UNSPECIFIED_FAILURE</li>
     * </ul>
     */
    private int health = BatteryManager.BATTERY_HEALTH_UNKNOWN;

    /** An integer indicating whether the device was connected to the
     * AC charger or an USB charger or wireless charger.
     * <ul>
     * <li>BATTERY_PLUGGED_AC</li>
     * <li>BATTERY_PLUGGED_USB</li>
     * <li>BATTERY_PLUGGED_WIRELESS</li>
     * </ul>
     */
    private int plugged = -1;

    /**
     * Max battery level as reported by the system.
     */
    private int scale = -1;

    /**
     * Display state: <code>0</code> unknown, <code>1</code> inactive, <code>2</code> active.
     */
    private int displayState = 0;

    /**
     * Whether the device is in doze mode or not.
     */
    private DozeMode dozeMode = BatteryStates.DozeMode.UNKNOWN;

    /**
     * Whether the device is in power save mode or not.
     */
    private PowerSaveMode powerSaveMode = BatteryStates.PowerSaveMode.UNKNOWN;

    /**
     * What the state of the application is in regards to optimization.
     */
    private BatteryOptimization batteryOptimization = BatteryStates.BatteryOptimization.UNKNOWN;


    /**
     * Instantiates a battery trace with all default values, unknown states.
     */
    public BatteryTraceEntry() {
    }

    /**
     * Instantiates a battery trace.
     * <p>
     * The parameters represent the fields of an output of an Intent 'BATTERY_CHANGED'
     * so it is simple to create the trace entry.
     *
     * @param ts       The timestamp fot the trace
     * @param level    The battery level
     * @param status   One of the BatteryManager states
     * @param voltage  The voltage
     * @param temp     The temperature of the battery pack
     * @param tech     The internal technology
     * @param health   One of the BatteryManager states
     * @param plugged  One of the BatteryManager states
     * @param scale    The maximum battery level
     * @param disState The display state
     * @param dozeMode The doze mode state
     * @param saveMode The power save mode state
     * @param bOpt1    The battery optimization state
     */
    public BatteryTraceEntry(long ts, int level, int status, int voltage, int temp,
                             String tech, int health, int plugged, int scale,
                             int disState, DozeMode dozeMode, PowerSaveMode saveMode, BatteryOptimization bOpt1) {
        // Arguments are stored unchecked. The three mode enums must be non-null, because
        // toLogString calls getValue() on each of them.
        this.timestamp = ts;
        this.level = level;
        this.status = status;
        this.voltage = voltage;
        this.temperature = temp;
        this.technology = tech;
        this.health = health;
        this.plugged = plugged;
        this.scale = scale;
        this.displayState = disState;
        this.dozeMode = dozeMode;
        this.powerSaveMode = saveMode;
        this.batteryOptimization = bOpt1;
    }

    /**
     * Instantiates a battery trace without technology, health, plugged and scale information.
     */
    public BatteryTraceEntry(long ts, int level, int status, int voltage, int temp, int disState,
                             DozeMode dozeMode, PowerSaveMode powSaveMode, BatteryOptimization bOpt) {
        // Fills the omitted fields with the same unknown markers the default constructor uses:
        // empty technology, unknown health, and -1 for plugged and scale.
        this(ts, level, status, voltage, temp, "", BatteryManager.BATTERY_HEALTH_UNKNOWN, -1, -1, disState, dozeMode, powSaveMode, bOpt);
    }

    /**
     * Read the timestamp for this entry.
     *
     * @return The time when the data were captured.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Current battery level.
     *
     * @return Current level, or -1 if not available.
     */
    public int getLevel() {
        // The level is relative to getScale(), not necessarily a percentage. For example, level 45
        // with scale 100 means 45%.
        return level;
    }

    public int getBatteryLevel() {
        return getLevel();
    }

    /**
     * The network type of the device now, as the reports give it.
     */
    public int getCurrentNetworkType() {
        return NetworkTypes.getCurrentType();
    }

    /**
     * Get the battery status.
     *
     * @return One of the BatteryManager states
     */
    public int getStatus() {
        return status;
    }

    /**
     * Voltage of the battery pack.
     *
     * @return The voltage or -1 if unknown.
     */
    public int getVoltage() {
        return voltage;
    }

    /**
     * Temperature of the battery.
     *
     * @return The temperature reported
     */
    public int getTemperature() {
        // Stored exactly as delivered. In the BATTERY_CHANGED extra Android gives tenths of a
        // degree Celsius, so 315 means 31.5 °C.
        return temperature;
    }

    /**
     * The technology of the battery pack.
     *
     * @return Technology of the battery.
     */
    public String getTechnology() {
        return technology;
    }

    /**
     * The health state of the battery.
     *
     * @return Any particular health value or <code>BATTERY_HEALTH_UNKNOWN</code>.
     */
    public int getHealth() {
        return health;
    }

    /**
     * An indicator return how the device is connected to a charger.
     *
     * @return the integer that indicate the connection.
     */
    public int getPlugged() {
        return plugged;
    }

    public int getPluggedState() { return getPlugged(); }

    /**
     * Max. battery level as provided by the system itself.
     *
     * @return the max. battery level: -1 is unknown.
     */
    public int getScale() {
        return scale;
    }


    /**
     * The display state.
     *
     * @return <code>0</code> unknown, <code>1</code> inactive, <code>2</code> active
     */
    public int getDisplayState() {
        return displayState;
    }

    public DozeMode getDozeMode() {
        return dozeMode;
    }

    public PowerSaveMode getPowerSaveMode() {
        return powerSaveMode;
    }

    public BatteryOptimization getBatteryOptimization() {
        return batteryOptimization;
    }

    /**
     * Serializes the state values into the trace record format.
     *
     * @return Trace record text of the captured state values.
     */
    public String toLogString() {
        // The record is key{value} pairs nested inside bi{...}. For example, level 80 becomes
        // lv{80}. Technology and scale are not written, and the enums appear as their ints 0 to 2.
        StringBuilder line = new StringBuilder(128);
        line.append("bi").append("{");
        // A default-constructed entry has timestamp -1, which is passed to formatHexTime
        // unchanged.
        line.append("t").append("{").append(DateHelper.formatHexTime(getTimestamp())).append("}");
        line.append("lv").append("{").append(getLevel()).append("}");
        line.append("st").append("{").append(getStatus()).append("}");
        line.append("vo").append("{").append(getVoltage()).append("}");
        line.append("tp").append("{").append(getTemperature()).append("}");
        line.append("he").append("{").append(getHealth()).append("}");
        line.append("pl").append("{").append(getPlugged()).append("}");
        line.append("dis").append("{").append(getDisplayState()).append("}");
        line.append("doz").append("{").append(getDozeMode().getValue()).append("}");
        line.append("psm").append("{").append(getPowerSaveMode().getValue()).append("}");
        line.append("opt").append("{").append(getBatteryOptimization().getValue()).append("}");
        line.append("}");
        return line.toString();
    }

    @Override
    public String toString() {
        // Debug form only. Unlike toLogString it includes technology and prints enum names instead
        // of their int values.
        StringBuilder debugMessage = new StringBuilder(256);
        debugMessage.append("t: ").append(DateHelper.formatDateTime(getTimestamp()));
        debugMessage.append(" ").append("level: ").append(getLevel());
        debugMessage.append(" ").append("status: ").append(getStatus());
        debugMessage.append(" ").append("voltage: ").append(getVoltage());
        debugMessage.append(" ").append("temperature: ").append(getTemperature());
        debugMessage.append(" ").append("technology: ").append(getTechnology());
        debugMessage.append(" ").append("health: ").append(getHealth());
        debugMessage.append(" ").append("plugged: ").append(getPlugged());
        debugMessage.append(" ").append("displaystate: ").append(getDisplayState());
        debugMessage.append(" ").append("dozeMode: ").append(getDozeMode());
        debugMessage.append(" ").append("powerSaveMode ").append(getPowerSaveMode());
        debugMessage.append(" ").append("batteryOptimization ").append(getBatteryOptimization());
        debugMessage.append(" ");
        return debugMessage.toString();
    }


}
