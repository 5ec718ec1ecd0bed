package com.tm.usage;

/**
 * Which chart of the usage statistics shows: outgoing, incoming, both or none.
 */
public enum ChartMode {
    NONE, OUT, IN, TOTAL
}
