package com.tm.util.format;

/**
 * The units of a data volume, as the unit picker shows them.
 */
public enum DataUnit {
    B, KB, MB, GB;

    /**
     * All units, so that all()[i] has ordinal i.
     */
    public static DataUnit[] all() {
        return values();
    }
}
