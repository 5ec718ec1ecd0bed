package com.tm.signal;

/**
 * Utility class that extracts the LTE signal strength value from a raw signal strength string.
 */
class SignalParser {

    /**
     * Token index where the last successful four-value match began. It is shared by every call and
     * is -1 until a search succeeds.
     */
    private static int cachedIndex = -1;

    /**
     * Parses the raw signal strength string and extracts the LTE signal strength in dBm. The index found on a previous call is tried
     * first; if the value there is not a valid dBm value, the index is searched again.
     */
    static int parseSignal(String raw) {
        // 99 is the "no value" result: raw is null or empty, or no valid token is found.
        int signalValue = 99;
        int startIndex = 0;

        if ((raw != null) && (!raw.isEmpty())) {
            // Commas and semicolons become spaces. Adjacent separators leave empty tokens, and
            // those fail to parse. Newer platforms name each value ("rsrp=-100"): the names go.
            String parts[] = raw.replaceAll("[A-Za-z]+=", "").replace(',', ' ').replace(';', ' ').split(" ");
            if (cachedIndex >= 0) {
                signalValue = parseAt(parts, cachedIndex);
                if (isValidDbm(signalValue)) {
                    return signalValue;
                }
            }
            // The cache is overwritten even when the search returns -1, which turns off the fast
            // path for the next call.
            startIndex = findStartIndex(parts);
            cachedIndex = startIndex;
            signalValue = parseAt(parts, startIndex);
        }
        return signalValue;
    }

    private static int parseAt(String parts[], int cachedIndex) {
        int signalValue = 99;
        if ((parts != null) && (cachedIndex >= 0) && (cachedIndex < parts.length)) {
            try {
                signalValue = Integer.parseInt(parts[cachedIndex]);
            } catch (Exception ex) {
                signalValue = 99;
            }
        }
        return signalValue;
    }

    /**
     * search for a sequence of four integers that fit the dBm, Ec/Io, RSSI and ASU ranges
     *
     * @param parts splitted raw signal string
     * @return int index within array, -1 if none was found
     */
    static int findStartIndex(String[] parts) {
        if (parts == null) {
            return -1;
        }

        // Tokens 0-2 are never tried as dBm. Stopping at length-3 keeps index+3 in bounds: with 10
        // parts, windows start at 3..6.
        int index = 3;
        int len = parts.length - 3;

        while (index < len) {
            try {
                // A non-numeric token in any slot throws, and that window is skipped.
                if (isValidDbm(Integer.parseInt(parts[index])) && isValidEcio(Integer.parseInt(parts[index + 1])) && isValidRssi(Integer.parseInt(parts[index + 2])) && isValidAsu(Integer.parseInt(parts[index + 3]))) {
                    return index;
                }
            } // If this fails we are in a wrong branch
            catch (Exception ex) {
            }
            index++;
        }
        return -1;
    }

    private static boolean isValidAsu(int asu) {
        // ASU, RSSI and Ec/Io also accept Integer.MAX_VALUE (and -1 for ASU/RSSI), so a
        // placeholder in those slots still matches. The dBm slot has no such exception.
        return ((0 <= asu) && (asu <= 15)) || (-1 == asu) || (Integer.MAX_VALUE == asu);
    }

    private static boolean isValidRssi(int rssi) {
        return ((-200 <= rssi) && (rssi <= 300)) || (-1 == rssi) || (Integer.MAX_VALUE == rssi);
    }

    private static boolean isValidEcio(int ecio) {
        return ((-20 <= ecio) && (ecio <= -3)) || (Integer.MAX_VALUE == ecio);
    }

    private static boolean isValidDbm(int dbm) {
        return (-140 <= dbm) && (dbm <= -40);
    }
}
