package com.tm.device;

import com.tm.cell.CellLocation2;
import com.tm.system.ConnectivityUtil;

/**
 * Connection and operator of the device, as the newer generation's screens ask for them.
 */
public final class DeviceState {

    private DeviceState() {
    }

    public static boolean isOnline() {
        return ConnectivityUtil.isOnline();
    }

    /**
     * The operator of the serving cell; not valid (mcc 0) without a SIM or network.
     */
    public static CellLocation2 getOperator() {
        return ConnectivityUtil.getCellLocation();
    }
}
