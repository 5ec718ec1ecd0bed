package com.tm.traffic2;

import android.os.Build;
import android.support.annotation.Nullable;

import com.tm.stats.Evaluation;
import com.tm.storage.prefs.Prefs;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.TelephonyManagerAccess;
import com.tm.system.SystemInfo;
import com.tm.util.DateHelper;
import com.tm.util.Logger;
import com.tm.util.ReflectionHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/************************************************************
 * TetheringTraffic: class for processing Tethering traffic *
 ************************************************************/
public class TetheringTraffic {
    private final String logTag = "RO.TetheringTraffic";

    /**
     * Key 1 holds the Rx and key 2 the Tx reading taken as base after the last reset. An empty map
     * means the next computeDeltas call takes a new base.
     */
    private HashMap<Integer, Long> baseCounters;    // tetheringRxBytes, tethertingTxBytes
    /**
     * Deltas are measured from the base in baseCounters, not from the previous refresh, so they
     * grow until the next reset. Example: base Rx 1000, then readings 1500 and 1800 give deltas
     * 500 and 800.
     */
    private long rxDelta;           // current Rx delta value
    private long txDelta;           // current Tx delta value

    private TelephonyManagerAccess networkState;

    private HashSet<String> interfaceNames;         // interface names list
    private ReflectionHelper tetheringManager;      // Class for using Reflection
    private HashMap<Integer, List<String>> interfaceNamesByUid;    // Map with Interface Names by UID

    private String lastInterfaceName;               // last interface name
    /**
     * 0 means no tethering, 1 WiFi, 2 USB and 3 Bluetooth. 4 means an interface reported by
     * reflection that is in none of these lists.
     */
    private int tetheringUid;                       // current tethering UID
    /**
     * Value of tetheringUid at the end of the previous refresh. Together with lastInterfaceName it
     * decides whether the deltas continue or are reset.
     */
    private int previousUid;                        // previous tethering UID

    /**
     * Constructor
     */
    TetheringTraffic() {
        this.tetheringUid = 0;
        this.previousUid = 0;
        this.rxDelta = 0;
        this.txDelta = 0;
        this.lastInterfaceName = "unknown";

        this.tetheringManager = ServiceLocator.getConnectivity().getTetheringManager();
        this.baseCounters = new HashMap<>(2);
        this.interfaceNames = new HashSet<>();
        // interfaceNames must exist before this call, which adds the names stored in Prefs to it.
        loadInterfaceNames();
        this.networkState = ServiceLocator.getTelephonyManager();

        // interface names by UID
        this.interfaceNamesByUid = new HashMap<>(3);

        // WiFi tethering
        List<String> listOfWiFiTetheringInterfaces = new ArrayList<>();
        listOfWiFiTetheringInterfaces.add("wlan0");
        listOfWiFiTetheringInterfaces.add("wl0.1");
        listOfWiFiTetheringInterfaces.add("swlan0");
        // The keys of interfaceNamesByUid are the tethering UIDs returned by getUid. refresh
        // matches interface names against these lists.
        interfaceNamesByUid.put(1, listOfWiFiTetheringInterfaces);

        // USB tethering
        List<String> listOfUsbTetheringInterfaces = new ArrayList<>();
        listOfUsbTetheringInterfaces.add("rndis0");
        listOfUsbTetheringInterfaces.add("usb0");
        interfaceNamesByUid.put(2, listOfUsbTetheringInterfaces);

        // bluetooth tethering
        List<String> listOfBluetoothTetheringInterfaces = new ArrayList<>();
        listOfBluetoothTetheringInterfaces.add("bt-pan");
        listOfBluetoothTetheringInterfaces.add("bnep0");
        interfaceNamesByUid.put(3, listOfBluetoothTetheringInterfaces);
    }

    /**
     * Returns the current tethering UID or "0" if no tethering is active
     *
     * @return  current tethering UID
     */
    Integer getUid() {
        return tetheringUid;
    }

    /**
     * Return the Rx bytes delta value (difference to last measurement)
     *
     * @return  Rx bytes delta
     */
    long getRxDelta() {
        return rxDelta;
    }

    /**
     * Return the Tx bytes delta value (difference to last measurement)
     *
     * @return  Tx bytes delta
     */
    long getTxDelta() {
        return txDelta;
    }

    /**
     * Returns all known interface names separated by # as a String, e.g. wlan#ap or "" if no interface is known
     *
     * @return String
     */
    String getInterfaceNames() {
        // Names are joined in the HashSet's iteration order, so the order is unspecified.
        // loadInterfaceNames splits this format on #.
        if (interfaceNames == null) {
            return "";
        } else {
            StringBuilder res = new StringBuilder();
            for (String name : interfaceNames) {
                if (res.length() == 0) {
                    res.append(name);
                } else {
                    res.append("#").append(name);
                }
            }
            return res.toString();
        }
    }

    /**
     * Test, whether tethering is active.
     * The determination takes place in 2 ways:
     *      1) Reflection
     *      2) No Reflection (Gambling)
     *
     */
    public void refresh() {
        String testInterfaceName;

        // First we try with Reflection
        // It depends on the Sdk version, whether reflection is supported.
        // With Reflection it provides, whether the user is tethering or not.
        testInterfaceName = findInterfaceByReflection(tetheringManager);

        // Sdk version is < 24
        if (testInterfaceName != null) {

            // At Reflection also the tethering interface name will retrive.

            // Test the tethering UID and set it.
            tetheringUid = 4;

            // Try to find identical interface names and set tethering UID
            for (Integer interfaceUID : interfaceNamesByUid.keySet()) {
                if (interfaceNamesByUid.get(interfaceUID).contains(testInterfaceName)) {
                    Logger.log(logTag, "Reflection: " + "Interface_UID: " + interfaceUID + " Interface_Name: " + testInterfaceName);
                    tetheringUid = interfaceUID;
                    break;
                }
            }

            // 4 remains only when the name is in none of the lists. It is then counted as WiFi if
            // WiFi is available and the device isn't roaming.
            if (tetheringUid == 4) {

                Logger.log(logTag, "A new Tethering interface occurs with name: " + testInterfaceName);

                if (isWifiTethering()) {
                    Logger.log(logTag, "New Tethering interface is for WiFi.");
                    tetheringUid = 1;
                }
            }

            // Add Reflection interface name in TetheringTraffic class
            addInterfaceName(testInterfaceName);

        } else {    // No interface name is found by a reflection

            // Try to find interface name by gambling

            // Set UID at default value
            tetheringUid = 0;

            // Try to get interface name and set tethering UID
            for (Integer interfaceUID : interfaceNamesByUid.keySet()) {
                // A name is returned only if exactly one name from this UID's list exists. Several
                // matches count as none.
                testInterfaceName = findInterfaceFromList(interfaceNamesByUid.get(interfaceUID));

                if (testInterfaceName != null) {
                    Logger.log(logTag, "Gambling: " + "Interface_UID: " + interfaceUID + " Interface_Name: " + testInterfaceName);

                    if (interfaceUID.equals(1)) {

                        // A WiFi interface can exist without tethering, so it only counts when
                        // isWifiTethering agrees. Otherwise the search goes on with the next UID,
                        // whose result replaces testInterfaceName.
                        if (!isWifiTethering()) { // WiFi tethering is not active
                            Logger.log(logTag, "WiFi tethering is inactive!");
                            continue;
                        } else {
                            Logger.log(logTag, "Gambling (WiFi): " + "Interface_UID: " + interfaceUID + " Interface_Name: " + testInterfaceName);
                            tetheringUid = interfaceUID;
                        }
                    } else {
                        tetheringUid = interfaceUID;
                    }
                    break;
                }
            }
        }

        // Tethering is active
        if (testInterfaceName != null) {

            // Deltas continue only on the same interface and UID as in the previous refresh, or
            // while both deltas are still 0 (for example right after a reset, when computeDeltas
            // takes a fresh base). Any other change resets, so the first refresh on a new
            // interface yields deltas of 0.
            Logger.log(logTag, "current UID: " + tetheringUid);

            // if same WiFi AP
            if ( (testInterfaceName.equals(lastInterfaceName) && tetheringUid == previousUid) ||
                 ((rxDelta ==  0) && (txDelta == 0)) ) {

                // A base taken on another interface or UID is dropped before computing.
                if (!(testInterfaceName.equals(lastInterfaceName) && tetheringUid == previousUid)) {
                    resetCounters();
                }

                // The tag selects a debug log per UID, for example TetheringTraffic_Uid_2 for USB.
                computeDeltas(testInterfaceName, "TetheringTraffic_Uid_" + String.valueOf(tetheringUid));

                // if new WiFi AP
            } else {

                // reset counters
                resetCounters();
            }

            // Kept for the comparison in the next refresh.
            lastInterfaceName = testInterfaceName;

        } else {  // Tethering is inactive

            // reset UID and interface name

            tetheringUid = 0;
            lastInterfaceName = "unknown";

            // invalid values for baseCounters, in this case
            resetCounters();
        }

        // Runs after every branch, so the next refresh compares against this call's UID, including
        // 0 when tethering is inactive.
        previousUid = tetheringUid;
    }

    /**
     * Resets all internal rx/tx counters, e.g. after an interface change
     */
    private void resetCounters() {
        // Clearing the base makes the next computeDeltas call take the current readings as the new
        // base.
        rxDelta = 0;
        txDelta = 0;
        if (baseCounters == null) {
            this.baseCounters = new HashMap<>(2);
        }
        baseCounters.clear();
    }

    /**
     * Return the state of Wifi tethering
     * @return boolean  state of Wifi tethering
     */
    private boolean isWifiTethering() {
        // Without a telephony accessor the device is taken as not roaming.
        boolean isRoaming = false;

        if (networkState != null) {
            isRoaming = networkState.isRoaming();
        }

        // WiFi being available while not roaming is taken as WiFi tethering. The interface itself
        // isn't checked here.
        boolean isWifiTetheringActive = ServiceLocator.getTelephonyManager().isWifiAvailable();

        // it is WiFi Tethering, if
        // network condition isn't roaming and WiFi is active
        return !isRoaming && isWifiTetheringActive;
    }

    /**
     * Loads known tethering interface names into {@link #interfaceNames}. The parts of the stored string are separated by #.
     */
    private void loadInterfaceNames() {
        String names = Prefs.getInterfaceNames();

        if (names != null) {

            Logger.log(logTag, "There are interface names: " + names);

            // Format written by getInterfaceNames, so "a#b" gives a and b.
            String [] parts = names.split("#");

            if (interfaceNames == null) {
                interfaceNames = new HashSet<>(parts.length);
            }

            for (String interfaze : parts) {

                Logger.log(logTag, "Interface name to add: " + interfaze);

                if (!interfaceNames.contains(interfaze)) {
                    interfaceNames.add(interfaze);
                }
            }

        } else {
            Logger.log(logTag, "There are no interface names.");
        }
    }

    /**
     * Adds a tethering interface name to the {@link #interfaceNames}. In addition the known names are stored again.
     * @param name String
     */
    private void addInterfaceName(String name) {

        if (interfaceNames == null) {
            interfaceNames = new HashSet<>(1);
        }

        // Prefs are written only when a new name appears, not on every refresh.
        if (!interfaceNames.contains(name)) {

            Logger.log(logTag, "Add occured interface name: " + name);

            interfaceNames.add(name);

            Prefs.saveInterfaceNames(getInterfaceNames());
        }
    }

    /**
     * Computes and stores tethering traffic deltas by using the internal UID and interface name(s)
     */
    private void computeDeltas(String interfaze, String tag) {

        Logger.log(logTag, "Tethering is active and interface name is valid. Interface name: " + interfaze);

        // These are readings for this interface alone. The base below is taken once per reset, so
        // the deltas are totals since then.
        long rx = Evaluation.getRxBytes(interfaze);
        long tx = Evaluation.getTxBytes(interfaze);

        if (baseCounters == null) {
            this.baseCounters = new HashMap<>(2);
        }

        // First call after a reset: the current readings become the base and both deltas come out
        // as 0.
        if (baseCounters.isEmpty()) {
            baseCounters.put(1, rx);
            baseCounters.put(2, tx);

            Logger.log(logTag, "mRxTetheringCounter = " + baseCounters.get(1));
            Logger.log(logTag, "mTxTetheringCounter = " + baseCounters.get(2));
        }

        rxDelta = 0;
        txDelta = 0;

        if ((baseCounters != null) && baseCounters.containsKey(1)) {

            Logger.log(logTag, "TETHERING_Rx_UID is available.");

            rxDelta = rx - baseCounters.get(1);
        }

        if ((baseCounters != null) && baseCounters.containsKey(2)) {

            Logger.log(logTag, "TETHERING_Tx_UID is available.");

            txDelta = tx - baseCounters.get(2);
        }

        Logger.log(logTag, "deltaRxTethering = " + rxDelta);
        Logger.log(logTag, "deltaTxTethering = " + txDelta);


        // for debugging
        String[] observationLine = new String[]{DateHelper.formatDateTime(SystemInfo.getCurrentTimestamp()), interfaze, Long.toString(rx), Long.toString(tx), Long.toString(rxDelta), Long.toString(txDelta)};

        // The column order of observationLine must match the header passed to Logger below.
        List<String[]> void_logging = new ArrayList<>(1);
        void_logging.add(observationLine);

        if (tag != null) {
            Logger.log(tag, "Time,Interface,RxBytes,TxBytes,Rx_Bytes_delta,Tx_Bytes_delta", void_logging); // just for writing data in log
        }
    }

    // ********** Starting Reflection functionality *****************************

    @Nullable
    private String findInterfaceByReflection(ReflectionHelper helper) {
        // Reflection is tried only below SDK 24. Newer versions go straight to the list-based
        // search.
        if (helper != null && ServiceLocator.getSdkVersion() < Build.VERSION_CODES.N) {
            String methodName = "getTetheredIfaces";
            Method tetheredIfacesMethod = helper.findMethod(methodName, new Class[0]);

            if (tetheredIfacesMethod != null) {

                Logger.log(logTag, " Method available by reflection.");

                try {
                    // The first reported interface that also exists under /sys/class/net is
                    // returned. The rest are ignored.
                    String[] tetheredIfaces = (String[]) tetheredIfacesMethod.invoke(helper.getTarget());

                    if (tetheredIfaces != null) {
                        for (String interfaze : tetheredIfaces) {
                            Logger.log(logTag, " Interface name found by reflection: " + interfaze);

                            if (interfaceExists(interfaze)) {
                                return interfaze;
                            }
                        }
                        Logger.log(logTag, " No interface name found by reflection.");
                    }
                } catch (IllegalAccessException e) {
                    Logger.log(logTag, e.toString());
                } catch (InvocationTargetException e) {
                    Logger.log(logTag, e.toString());
                    Logger.log(logTag, e.getCause().toString());
                }
            }
        }
        return null;
    }

    // ********** End Reflection functionality ***********************************


    // ********** Starting No Reflection functionality ***************************

    /** Tries to find the corresponding tethering interface name by gambling.
     *
     * @param virtualInterfaceNames List of strings with identified virtual interface names
     * @return Identified interface name or null
     */
    private String findInterfaceFromList(List<String> virtualInterfaceNames) {

        if (virtualInterfaceNames == null) {
            return null;
        }

        List<String> validInterfaceNames = new ArrayList<String>();

        for (String interfaze : virtualInterfaceNames) {
            if (interfaceExists(interfaze)) {
                validInterfaceNames.add(interfaze);
            }
        }
        // Zero or several candidates return null, so no guess is made between interfaces.
        if (validInterfaceNames.size() == 0) {
            Logger.log(logTag, "Gambling unsuccessful. No interface found.");
        } else if (validInterfaceNames.size() == 1) {
            Logger.log("RO.DataTrace", "Gambling successful with the interface name: " + validInterfaceNames.get(0));
            Logger.log(logTag, "Gambling successful with the interface name: " + validInterfaceNames.get(0));
            return validInterfaceNames.get(0);
        } else {
            Logger.log(logTag, "Gambling find more than one interface name. No interface name will be used!");
        }
        return null;
    }

    /** Checks whether a file exists
     *
     * @param file Filename
     * @return True = file exists
     */
    private boolean interfaceExists(String file) {
        // /sys/class/net holds one entry per network interface known to the kernel. This tests
        // whether the interface is present, not whether it carries traffic.
        File f = new File ("/sys/class/net/" + file);
        boolean exists = f.exists();
        Logger.log(logTag, "doesFileExist - file: " + file + " exists: " + exists);
        return exists;
    }

    // ********** End No Reflection functionality ***********************************

}
