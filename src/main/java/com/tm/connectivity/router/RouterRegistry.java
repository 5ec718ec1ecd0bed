/*
 * Maps the first six characters of a colon-stripped MAC address to a RouterType, using a single
 * lazily created instance whose table is seeded from Prefs or from a built-in list. Lookups and
 * registrations normalise the address in the same way. Each registration writes the EASYBOX and
 * FRITZBOX entries back to Prefs as '#'-joined strings, and the next construction reads them from
 * there.
 */
package com.tm.connectivity.router;

import com.tm.storage.prefs.Prefs;

import java.util.HashMap;
import java.util.Map;

public class RouterRegistry {
    /**
     * Created on the first getInstance call, and the constructor fills the table before the
     * instance is returned.
     */
    private static RouterRegistry instance = null;

    /**
     * Keys are six-character prefixes compared exactly, so the letter case must match the stored
     * keys.
     */
    private HashMap<String, RouterType> routersByPrefix = new HashMap<String, RouterType>();

    public enum RouterType {
        FRITZBOX,
        EASYBOX,
        UNKNOWN,
        NOT_SUPPORTED
    }

    public static RouterRegistry getInstance() {
        if (instance == null) {
            instance = new RouterRegistry();
        }
        return instance;
    }

    private RouterRegistry() {
        ensureLoaded();
    }

    private void ensureLoaded() {
        // Loads only when the table is empty, so entries added later are never replaced by a
        // reload.
        if (routersByPrefix == null || routersByPrefix.isEmpty()) {
            loadDefaults();
        }
    }

    public void registerRouter(String mac, RouterType type) {
        if (mac == null) return;

        // Only colons are removed: 'aa:bb:cc:dd:ee:ff' becomes 12 characters, while a
        // dash-separated address stays at 17 and is ignored.
        String cleanMac = mac.trim().replace(":", "");
        if (cleanMac.length() != 12) return;

        // vendor prefix (first three octets), same form as the stored keys
        String prefix = cleanMac.substring(0, 6);

        // An existing prefix keeps its first type, so registering it again with another type
        // changes nothing, though the table is still saved.
        if (prefix != null && routersByPrefix != null && !routersByPrefix.containsKey(prefix)) {
            routersByPrefix.put(prefix, type);
        }

        // Only EASYBOX and FRITZBOX entries are persisted, so an UNKNOWN or NOT_SUPPORTED
        // registration lasts only for this process.
        saveToSettings();
    }

    public RouterType getRouterType(String mac) {
        if (mac == null) return RouterType.UNKNOWN;

        String cleanMac = mac.trim().replace(":", "");
        if (cleanMac.length() != 12) return RouterType.UNKNOWN;

        String prefix = cleanMac.substring(0, 6);

        if (routersByPrefix.containsKey(prefix)) {
            return routersByPrefix.get(prefix);
        }

        return RouterType.UNKNOWN;
    }

    private void loadDefaults() {
        if (routersByPrefix == null) {
            routersByPrefix = new HashMap<String, RouterType>();
        }

        // An empty stored EASYBOX list counts as first run, so the built-in table is seeded and
        // saved; otherwise both stored lists are used and the built-in table is ignored.
        if (Prefs.getEasyboxPrefixes().length() == 0) {
            routersByPrefix.put("002308", RouterType.EASYBOX);
            routersByPrefix.put("8A252C", RouterType.EASYBOX);
            routersByPrefix.put("944A0C", RouterType.EASYBOX);
            routersByPrefix.put("507E5D", RouterType.EASYBOX);
            routersByPrefix.put("00264D", RouterType.EASYBOX);

            routersByPrefix.put("00040E", RouterType.FRITZBOX);
            routersByPrefix.put("00150C", RouterType.FRITZBOX);
            routersByPrefix.put("001A4F", RouterType.FRITZBOX);
            routersByPrefix.put("001C4A", RouterType.FRITZBOX);
            routersByPrefix.put("001F3F", RouterType.FRITZBOX);
            routersByPrefix.put("0024FE", RouterType.FRITZBOX);
            routersByPrefix.put("0896D7", RouterType.FRITZBOX);
            routersByPrefix.put("246511", RouterType.FRITZBOX);
            routersByPrefix.put("3431C4", RouterType.FRITZBOX);
            routersByPrefix.put("3481C4", RouterType.FRITZBOX);
            routersByPrefix.put("5C4979", RouterType.FRITZBOX);
            routersByPrefix.put("9CC7A6", RouterType.FRITZBOX);
            routersByPrefix.put("BC0543", RouterType.FRITZBOX);
            routersByPrefix.put("C02506", RouterType.FRITZBOX);
            routersByPrefix.put("C80E14", RouterType.FRITZBOX);

            saveToSettings();
        } else {
            addPrefixes(Prefs.getEasyboxPrefixes(), RouterType.EASYBOX);
            addPrefixes(Prefs.getFritzboxPrefixes(), RouterType.FRITZBOX);
        }
    }

    private void addPrefixes(String prefixes, RouterType type) {
        if (prefixes != null && prefixes.length() > 0) {
            // The stored form 'P1#P2#' splits into [P1, P2] because split drops trailing empty
            // strings, and an empty part from '##' is skipped below.
            String[] parts = prefixes.split("#");
            if (parts.length > 0) {
                for (String prefix : parts) {
                    if (prefix.length() > 0 && !routersByPrefix.containsKey(prefix)) {
                        routersByPrefix.put(prefix, type);
                    }
                }
            }
        }
    }

    private void saveToSettings() {
        if (routersByPrefix == null || routersByPrefix.isEmpty()) return;

        StringBuilder easyboxPrefixes = new StringBuilder(256);
        StringBuilder fritzboxPrefixes = new StringBuilder(256);

        int easyboxCount = 0;
        int fritzboxCount = 0;

        // With more than 100 prefixes of one type, HashMap iteration order decides which ones fit
        // under the cap and get persisted.
        for (Map.Entry<String, RouterType> entry : routersByPrefix.entrySet()) {
            if (entry.getValue() == RouterType.EASYBOX && easyboxCount < 100) {
                easyboxPrefixes.append(entry.getKey()).append("#");
                easyboxCount++;
            } else if (entry.getValue() == RouterType.FRITZBOX && fritzboxCount < 100) {
                fritzboxPrefixes.append(entry.getKey()).append("#");
                fritzboxCount++;
            }
        }

        Prefs.setEasyboxPrefixes(easyboxPrefixes.toString());
        Prefs.setFritzboxPrefixes(fritzboxPrefixes.toString());
    }
}
