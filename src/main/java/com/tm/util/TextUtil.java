package com.tm.util;

import com.ixvoza.netperform.NetPerformException;

/**
 * Checks of the text arguments that a host app passes to the SDK.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /**
     * @return the value, if it holds more than blanks
     * @throws NetPerformException naming the argument otherwise
     */
    public static String validateArgument(String value, String name) throws NetPerformException {
        if (value == null || value.trim().isEmpty()) {
            throw new NetPerformException("The " + name + " must not be empty.");
        }
        return value;
    }
}
