/*
 * Splits the device's daily traffic totals among home, work, out and roaming, keeping each in its
 * own DayTrafficStore. The location comes from the Wi-Fi state and connected BSSID compared with
 * the configured home and work BSSIDs. With Wi-Fi not enabled it comes from the serving cell
 * compared with cells learned while connected to those networks, and roaming overrides both. Every
 * change of location type first calls flushTraffic, which turns the tracker's cumulative day
 * totals into deltas since the last flush and credits them to the type that was active until then.
 * isReady must run before writeToDb: it flushes, saves the home and work settings to preferences
 * and snapshots each store, writeToDb writes those snapshots, and commit clears them.
 */
package com.tm.traffic;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;

import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.listener.CellListener;
import com.tm.listener.ListenerRegistry;
import com.tm.listener.WifiListener;
import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.TelephonyManagerAccess;
import com.tm.storage.prefs.Prefs;
import com.tm.storage.prefs.PrefsEditor;
import com.tm.signal.SignalInfo;
import com.tm.system.ConnectivityUtil;
import com.tm.system.SystemInfo;
import com.tm.traffic2.TrafficCounters;
import com.tm.traffic2.UsageTracker;
import com.tm.util.DataStore;
import com.tm.util.DbSerializable;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/*
 * LocationTraffic
 * 
 * relate traffic summarizes to locations
 * 
 * 
 * Usage
 * 
 * call setCurrentType to update the actual location
 * 
 * to generate log summaries call getTrafficBetween(...) to get a map of the daily
 * traffic usage in a location
 */
public class LocationTraffic implements WifiListener, CellListener, DbSerializable {
    
    /**
     * Last Wifi state seen by resolveLocationType, reused when a cell change or a new home or work
     * setting forces a re-resolve.
     */
    private int lastWifiState;
    
    /**
     * Type whose store receives the next flushed traffic; it starts as SPENT_OUT.
     */
    private LocationType currentType = LocationType.SPENT_OUT;
    
    // keep the serving cells for home
    private ArrayList<CellData> homeCells = new ArrayList<CellData>(5);
    // keep the serving cells for work
    private ArrayList<CellData> workCells = new ArrayList<CellData>(5);
    
    private final UsageTracker trafficMonitor;
    /**
     * Used only for the current Wi-Fi connection info and its BSSID.
     */
    private final TelephonyManagerAccess wifiManager;
    
    private String homeBssid;
    private String homeName;
    private String workBssid;
    private String workName;
    
    /**
     * Serving cell used to resolve home or work while Wi-Fi is not enabled, and recorded as a
     * learned cell while on home or work Wi-Fi.
     */
    private CellData lastCellLocation;
    
    private final DayTrafficStore homeStore;
    private final DayTrafficStore workStore;
    private final DayTrafficStore spentOutStore;
    private final DayTrafficStore roamingStore;
    
    /**
     * Snapshot of the tracker's cumulative totals at the last flush; mergeTraffic subtracts it
     * from new totals and then overwrites it.
     */
    private TrafficCounters lastDayTraffic;
    /**
     * Time of the last flush; flushTraffic compares its day of year with now to detect a day
     * change.
     */
    private Calendar lastCalendar;
    
    private final Calendar calendarNow = new GregorianCalendar();
    
    public LocationTraffic(UsageTracker trafficMonitor) {   
        this.wifiManager = ServiceLocator.getTelephonyManager();  
        
        this.trafficMonitor = trafficMonitor;
        this.homeStore = new DayTrafficStore(LocationType.HOME);
        this.workStore = new DayTrafficStore(LocationType.WORK);
        this.spentOutStore = new DayTrafficStore(LocationType.SPENT_OUT);
        this.roamingStore = new DayTrafficStore(LocationType.ROAMING);
        
        
        lastCalendar = new GregorianCalendar();
        long nowTime = SystemInfo.getCurrentTimestamp();
        lastCalendar.setTimeInMillis(nowTime);
        
        // The baseline is today's totals at construction, so traffic counted before this point is
        // not credited to any location.
        lastDayTraffic = this.trafficMonitor.getTotalsFor(lastCalendar);
        
        ListenerRegistry locTracker = CoreMediator.getInstance().getLocationTracker();
        // Cell and Wi-Fi callbacks are only received when the registry exists.
        if (locTracker != null) {
            locTracker.addCellListener((CellListener) this);
            locTracker.addWifiListener((WifiListener) this);
        }
    }
    
    public enum LocationType {
        SPENT_OUT, HOME, WORK, ROAMING
    }
    
    @Override
    public void onScanResultsAvailable(List<ScanResult> result) {
    }
    
    @Override
    public void onWifiStateChanged(int state) {
        try {
            Logger.log("RO.LocationTraffic", "Wifi state changed: " + state);
            // Resolving and applying the type flushes traffic to the previous type whenever the
            // type changes.
            setCurrentType(resolveLocationType(state));
        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
        
    }
    private void onCellLocationChanged2(CellData loc) {
        try {
            // A null location is replaced by a fresh lookup of the serving cell.
            if (loc == null) loc = CoreMediator.getCellLocation(ServiceLocator.getSubscription());           
            Logger.log("RO.LocationTraffic", "Cell location changed ");
            if (ConnectivityUtil.isRoaming() == true) {
                // Roaming wins over any Wi-Fi or cell match.
                setCurrentType(LocationType.ROAMING);
            } else    // need to detect the correct location type, based on wifi signals)
            {
                // set location first
                lastCellLocation = loc;
                // Setting SPENT_OUT first lets the type leave ROAMING, since resolveLocationType
                // keeps returning ROAMING while it is current; when the type changes, this step
                // also flushes traffic to the old type.
                setCurrentType(LocationType.SPENT_OUT);
                setCurrentType(resolveLocationType(lastWifiState));
            }
        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
    }
    
    
    
    @Override
    public void onCellInfoChanged(CellSnapshot cellInfo) {
        
    }
    
    @Override
    public void onCellLocationChanged(CellData loc) {
        //Just listen for a change in data connection.
        if (loc.hasServiceType(CellSnapshot.ServiceType.DATA))
            onCellLocationChanged2(loc);
    }
    
    
    @Override
    public void onRssiChanged(int bars) {
    }
    
    @Override
    public void onSignalStrengthChanged(SignalInfo ss) {
    }
    
    @Override
    public void onNetworkChanged(NetworkInfo info) {
    }
    
    /*
     * resolve the location type from the wifi state, the connected BSSID and
     * the serving cell
     */
    private LocationType resolveLocationType(final int state) {
        LocationType locationType = LocationType.SPENT_OUT;
        final WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
        String wifiId = null;
        if (wifiInfo != null) wifiId = wifiInfo.getBSSID();
        // roaming is kept until the cell location changes
        if (currentType == LocationType.ROAMING) {
            lastWifiState = state;
            return LocationType.ROAMING;
        }
        // Every state other than enabled, including enabling and disabling, is resolved from the
        // serving cell.
        if (state != WifiManager.WIFI_STATE_ENABLED) // default mobile state
        {
            // check current serving cell
            if (lastCellLocation == null) lastCellLocation = CoreMediator
                    .getCellLocation(ServiceLocator.getSubscription());
            // check home
            if (containsCell(homeCells, lastCellLocation))
                locationType = LocationType.HOME;
            else // check work cell
            if (containsCell(workCells, lastCellLocation))
                locationType = LocationType.WORK;
            else // spent out
                locationType = LocationType.SPENT_OUT;
            
        } else if (wifiId != null) {
            // An unknown BSSID leaves the type SPENT_OUT, and a null BSSID with Wi-Fi enabled also
            // gives SPENT_OUT without learning a cell.
            if (wifiId.equals(homeBssid))
                locationType = LocationType.HOME;
            else if (wifiId.equals(workBssid))
                locationType = LocationType.WORK;
            // add as a new cell
            if (lastCellLocation != null)
                addServingCell(lastCellLocation, locationType);
        }
        // save last wifi state
        lastWifiState = state;
        return locationType;
    }
    
    
    // to be called when the user setting home wifi
    public void setHomeWifi(String bssid, String ssid) {
        // A null BSSID leaves all home settings unchanged.
        if (bssid != null) {
            this.homeBssid = bssid;
            this.homeName = ssid;
            // clear home cells
            this.homeCells.clear();
            // Re-resolving with the last Wifi state makes the new home take effect for traffic
            // from now on.
            setCurrentType(resolveLocationType(lastWifiState));
            //save this home BSSID into preferences
            Prefs.setHomeBssid(homeBssid);
        }
    }
    
    public String getHomeName() {
        return homeName;
    }
    
    public void resetHome() {
        // Already stored home traffic is dropped along with the settings.
        this.homeStore.clearDailyTraffic();
        this.homeBssid = null;
        this.homeName = null;
        this.homeCells.clear();
        // Re-running the cell handling resolves the type again without the old home, flushing
        // traffic if the type changes.
        onCellLocationChanged2(lastCellLocation);
    }
    
    public boolean hasHome() {
        // Learned cells alone count as a home, for example cells restored from preferences without
        // a stored BSSID.
        return this.homeBssid != null || this.homeCells.size() > 0;
    }
    
    public int homeCellCount() {
        return this.homeCells.size();
    }
    
    public void setWorkWifi(String bssid, String ssid) {
        // Same rules as setHomeWifi, applied to the work settings.
        if (bssid != null) {
            this.workBssid = bssid;
            this.workName = ssid;
            // clear work cells
            this.workCells.clear();
            setCurrentType(resolveLocationType(lastWifiState));
            //save this work BSSID into preferences
            Prefs.setWorkBssid(workBssid);
        }
    }
    
    public boolean hasWork() {
        return this.workBssid != null || this.workCells.size() > 0;
    }
    
    public String getWorkName() {
        return workName;
    }
    
    public void resetWork() {
        // Same steps as resetHome, applied to the work settings and store.
        this.workStore.clearDailyTraffic();
        this.workBssid = null;
        this.workName = null;
        this.workCells.clear();
        onCellLocationChanged2(lastCellLocation);
    }
    
    public void resetSpentOutStore() {
        this.spentOutStore.clearDailyTraffic();
    }
    
    public void resetRoamingStore() {
        this.roamingStore.clearDailyTraffic();
    }
    
    public int workCellCount() {
        return this.workCells.size();
    }
    
    private void addServingCell(final CellData cellInfo, final LocationType type) {
        boolean exists = false;
        // Duplicates are detected with CellData.equals, so each cell is stored at most once per
        // list.
        if (type == LocationType.HOME) {
            
            for (CellData cell : this.homeCells)
                if (cell.equals(cellInfo)) {
                    exists = true;
                    break;
                }
            if (!exists)
                this.homeCells.add(cellInfo);
        } else if (type == LocationType.WORK) {
            for (CellData cell : this.workCells)
                if (cell.equals(cellInfo)) {
                    exists = true;
                    break;
                }
            if (!exists)
                this.workCells.add(cellInfo);
        }
    }
    
    public LocationType getLocationType() {
        return currentType;
    }
    
    /*
     * update location type
     * 
     * if its a new location flush the current daily traffic
     */
    void setCurrentType(LocationType newType) {
        // Flushing before the assignment credits the traffic so far to the type that was active
        // during it; swapping the two steps would credit it to the new type.
        if (newType != currentType) flushTraffic(); // flush current traffic for
        // last location
        currentType = newType;
    }
    
    private boolean containsCell(final ArrayList<CellData> cells, final CellData cellInfo) {
        
        // A null list or cell never matches.
        if (cells == null || cellInfo == null) return false;
        
        boolean bFound = false;
        Iterator<CellData> ienum = cells.iterator();
        while (ienum.hasNext()) {
            CellData cell = ienum.next();
            if (cellInfo.equals(cell)) {
                bFound = true;
                break;
            }
        }
        return bFound;
    }
    
    /*
     * flush the traffic statistics in the current location. location traffic will
     * aggregate the cumulative total so we need to detect if its a new day
     * today then we can flush yesterday and detect some lost traffic since the
     * last flush From the collection duration. In this case we just add the
     * total for yesterday to the store and reset the counter
     */
    public void flushTraffic() {
        
        long nowTime = SystemInfo.getCurrentTimestamp();
        // Example on the same day: a baseline rxForeground of 1000 and a new total of 1500 store
        // 500 and move the baseline to 1500.
        calendarNow.setTimeInMillis(nowTime);
        // check if a new day if yes flush yesterday
        if (lastCalendar.get(Calendar.DAY_OF_YEAR) != calendarNow.get(Calendar.DAY_OF_YEAR)) {
            
            //get last saved last from yesterday
            final TrafficCounters rawTotal = this.trafficMonitor
                    .getTotalsFor(lastCalendar);
            // The same object is merged into a delta and then stored, so it holds yesterday's
            // remaining delta, not the raw total.
            final TrafficCounters returnTrafficDeltaTotal = rawTotal;
            
            
            //merge with last current traffic for locations
            mergeTraffic(lastDayTraffic, returnTrafficDeltaTotal);
            
            //update daily traffic
            storeTraffic(lastCalendar.getTimeInMillis(), returnTrafficDeltaTotal);
            
            //get current day traffic start the new day
            
            final TrafficCounters rawTotal2 = this.trafficMonitor
                    .getTotalsFor(calendarNow);
            
            //save the total labeled with today
            storeTraffic(calendarNow.getTimeInMillis(), rawTotal2);
            
            //Save the latest
            lastDayTraffic = rawTotal2;
        } else {
            //same day create extended totals
            
            final TrafficCounters rawTotal = this.trafficMonitor
                    .getTotalsFor(calendarNow);
            
            //merge with last current traffic for locations
            mergeTraffic(lastDayTraffic, rawTotal);
            
            //add new deltas to the daily store.
            storeTraffic(calendarNow.getTimeInMillis(), rawTotal);
        }
        // Recorded after storing, so the next flush compares against this flush's day.
        lastCalendar.setTimeInMillis(nowTime);
    }
    
    private void storeTraffic(long timeOfDay, TrafficCounters add) {
        // Traffic goes to the store of currentType, which is why callers must flush before
        // changing the type.
        switch (currentType) {
            case HOME:
                homeStore.addTraffic(timeOfDay, add);
                break;
            case WORK:
                workStore.addTraffic(timeOfDay, add);
                break;
            case SPENT_OUT:
                spentOutStore.addTraffic(timeOfDay, add);
                break;
            case ROAMING:
                roamingStore.addTraffic(timeOfDay, add);
                break;
        }
    }
    
    /**
     * Mutates both arguments: current becomes the delta and last becomes current's raw value, once
     * for each of the four rx/tx foreground/background counters.
     */
    private static void mergeTraffic(final TrafficCounters last,
                                     final TrafficCounters current) {
        long tempTrafficValue = current.rxForeground;
        // A total at or below the baseline, such as after a counter reset, yields 0 and still
        // moves the baseline down to the new total.
        current.rxForeground = (current.rxForeground > last.rxForeground) ? current.rxForeground
                - last.rxForeground
                : 0;
        last.rxForeground = tempTrafficValue;
        
        tempTrafficValue = current.rxBackground;
        current.rxBackground = (current.rxBackground > last.rxBackground) ? current.rxBackground
                - last.rxBackground
                : 0;
        last.rxBackground = tempTrafficValue;
        
        tempTrafficValue = current.txForeground;
        current.txForeground = (current.txForeground > last.txForeground) ? current.txForeground
                - last.txForeground
                : 0;
        last.txForeground = tempTrafficValue;
        
        tempTrafficValue = current.txBackground;
        current.txBackground = (current.txBackground > last.txBackground) ? current.txBackground
                - last.txBackground
                : 0;
        last.txBackground = tempTrafficValue;
    }
    
    public TreeMap<Long, TrafficCounters> getTrafficBetween(
            final LocationType type, final long start, final long end) {
        // An empty map is returned when no store is matched.
        TreeMap<Long, TrafficCounters> current = new TreeMap<>();
        
        DayTrafficStore source = null;
        switch (type) {
            case HOME:
                source = this.homeStore;
                break;
            case WORK:
                source = this.workStore;
                break;
            case SPENT_OUT:
                source = this.spentOutStore;
                break;
            case ROAMING:
                source = this.roamingStore;
                break;
        }
        
        if (source != null) current = source.getTrafficBetween(start, end);
        
        return current;
    }
    
    @Override
    public void writeToDb(@NonNull DataStore dataStore) throws Exception {
        // Writes the snapshots taken by each store's isReady, so isReady has to run first.
        this.spentOutStore.writeToDb(dataStore);
        this.workStore.writeToDb(dataStore);
        this.homeStore.writeToDb(dataStore);
        this.roamingStore.writeToDb(dataStore);
    }
    
    @Override
    public boolean isReady() {
        //flush any remaining load
        flushTraffic();
        // save home parameters to the preferences
        PrefsEditor w = new PrefsEditor();
        w.put("loctraffic.bssid_home", this.homeBssid);
        w.put("loctraffic.name_home", this.homeName);
        
        //cell names are stored "CELL_STR|CELL_STR|..."
        StringBuffer buffer = new StringBuffer();
        Iterator<CellData> iter = this.homeCells.iterator();
        while (iter.hasNext()) {
            buffer.append(iter.next().toString());
            buffer.append("|");
        }
        w.put("loctraffic.servingcells_home", buffer.toString());
        
        // save work to the preferences
        w.put("loctraffic.bssid_work", this.workBssid);
        w.put("loctraffic.name_work", this.workName);
        buffer = new StringBuffer();
        iter = this.workCells.iterator();
        while (iter.hasNext()) {
            buffer.append(iter.next().toString());
            buffer.append("|");
        }
        w.put("loctraffic.servingcells_work", buffer.toString());
        
        // Preferences are saved before the stores snapshot their maps.
        w.save();
        
        // Each store drops days outside its kept range and copies its map for the following
        // writeToDb.
        this.spentOutStore.isReady();
        this.workStore.isReady();
        this.homeStore.isReady();
        this.roamingStore.isReady();
        
        return true;
    }
    
    @Override
    public void commit() {
        // Clears the snapshots taken in isReady once they have been written.
        this.spentOutStore.commit();
        this.workStore.commit();
        this.homeStore.commit();
        this.roamingStore.commit();
    }
    
    public void readFromDb(DataStore dataStore) {
        String st;
        String[] names;
        // read home details from the preferences
        this.homeBssid = Prefs.getString("loctraffic.bssid_home", null);
        this.homeName = Prefs.getString("loctraffic.name_home", null);
        // An empty or missing list means no home cells were learned.
        st = Prefs.getString("loctraffic.servingcells_home", "");
        // process to recreate the cell objects
        if (st != null && st.length() > 0) {
            //there is data regenerate the cells
            names = st.split("\\|");// split by |
            for (String name : names) {
                if (name != null && name.length() > 0) {
                    // Each piece is parsed back with CellData.fromString, the counterpart of the
                    // toString used in isReady, and added to the cells already in the list.
                    final CellData cellInfo = CellData.fromString(name);
                    this.homeCells.add(cellInfo);
                }
            }
        }
        Logger.log("RO.LocationTraffic", "Restore_DB");
        // read work details from the preferences
        this.workBssid = Prefs.getString("loctraffic.bssid_work", null);
        Logger.log("RO.LocationTraffic", "Restore_DB BSSID_WORK: " + (this.workBssid == null ? "null" : this.workBssid));
        this.workName = Prefs.getString("loctraffic.name_work", null);
        st = Prefs.getString("loctraffic.servingcells_work", "");
        
        // process to recreate the cell objects
        if (st != null && st.length() > 0) {
            // there is data regenerate the cells
            names = st.split("\\|");// split by |
            for (String name : names) {
                if (name != null && name.length() > 0) {
                    final CellData cellInfo = CellData.fromString(name);
                    this.workCells.add(cellInfo);
                }
            }
        }
        
        // Each store's own map object is passed, not a copy.
        try {
            dataStore.loadTotalTrafficByType(this.spentOutStore.getDailyTraffic(), LocationType.SPENT_OUT);
            dataStore.loadTotalTrafficByType(this.workStore.getDailyTraffic(), LocationType.WORK);
            dataStore.loadTotalTrafficByType(this.homeStore.getDailyTraffic(), LocationType.HOME);
            // A database failure is only logged, so the preference values restored above stay in
            // place.
            dataStore.loadTotalTrafficByType(this.roamingStore.getDailyTraffic(), LocationType.ROAMING);
        } catch (Exception e) {
            //catch any DB issues
            Logger.logException("RO.LocationTraffic", e, "store to database: LocTrafficMediator");
        }
    }
    
    @Override
    public String getTag() {
        return "RO.LocationTraffic";
    }
    
}
