package com.tm.location;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.signal.SignalStrengthHistogram;
import com.tm.util.CellLocation_MCCMNC;
import com.tm.util.ToolsApi;
import com.tm.wifi.Dataset;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/** Stores location traces */
public class LocationTrace {
    
    private static final String TAG="RO.Location";
    private static final int CAPTURE_INTERVAL_SIGNAL_LEVEL_MILLIS = 120000;//ms
    
    /** threshold -> new location will only be appended, if */
      /** last location was updated x millisec ago OR */
      /**    current accuracy is better than last accuracy by this factor         */
    private static final int UPDATE_THRLD_ACCURACY_FACTOR = 2;
    private static long UPDATE_THRLD_INTERVAL_MILLIS = 55000;
    /** new location will be
     *      rejected, if accuracy is worse than this threshold      */
    private static final int UPDATE_THRLD_MIN_ACCURACY = 1000;
    /** new location will be rejected, if array contains more entries        */
    private static final int UPDATE_THRLD_MAX_LOCATIONS = 300;
    private static final int MAX_MESSAGE_LENGTH_CHARS_WIFI = 30000;
    private static final int MAX_MESSAGE_LENGTH_CHARS_MOBILE = 10000;
    
    
    /** array to collect location traces                        */
    private final ArrayList<LocationEntry> mLocations;
    private final ReentrantLock mLockLocations = new ReentrantLock();

    private final SignalStrengthHistogram mSignalStrengthHistogram;
    private final Dataset mNetworks;

    private Location latestLocationNW;
    private Location latestLocationGPS;
    private Location latestLocationAppended;
    private Location latestLocationUnknownProvider;
    private GpsStatus latestStatusGPS;
    
    public LocationTrace(final SignalStrengthHistogram _signalHist, final Dataset _networks){
        
        final int max_array_size = TMCoreMediator.getTMConfiguration().getMaxLocations();
        mLocations = new ArrayList<>(max_array_size);
        
        mSignalStrengthHistogram = _signalHist;
        mNetworks = _networks;

    }
    
    /**
     * writes the location trace, limited in length depending on the current connection type
     * if _clear_trace == true, the trace will be started again
     * syntax: LocT{v{4}[<loc_entry>]*}
     * @param _sb
     * @param _clearTrace
     */
    public void toServerMesssage_locked(final StringBuilder _sb, final boolean _clearTrace){
        
        if ( _sb == null || mLocations == null || mLocations.size() <= 0 ){ return;}
        
        mLockLocations.lock();
        try{
            
            int maxmesslength = _sb.length();
        
            if ( ToolsApi.isCurrentConnectionWiFi() == true ){
                
                maxmesslength += LocationTrace.MAX_MESSAGE_LENGTH_CHARS_WIFI;
            }
            else{ //appr. max. length of data w/o wifi
                
                maxmesslength += LocationTrace.MAX_MESSAGE_LENGTH_CHARS_MOBILE;
            }
            
            _sb.append("LocT{");    //open    
            _sb.append("v{");
            _sb.append("4");
            _sb.append("}");
            
            for ( final LocationEntry l : mLocations ){
                
                l.toServerMesssage(_sb);
            
                if ( _sb.length() >= maxmesslength ){
                    break;
                }
            }

        }
        catch(Exception ex){
            // errors while writing end the trace early
        }
        finally{
            _sb.append("}");    //close
            if ( _clearTrace == true ) {
                mLocations.clear();
            }
            mLockLocations.unlock();
        }

    }
    

    /**
     * used to add locations to trace array   
     * @param location    
     */
    public void addLocation(final Location location){
        
        final int MAX_ARRAY_SIZE = TMCoreMediator.getTMConfiguration().getMaxLocations();
        final String sProvider = location.getProvider();
        
        if ( mLocations.size() < MAX_ARRAY_SIZE && location.hasAccuracy() ){
            
            final float currentAccuracy = location.getAccuracy();
            //check if location can be added to array
            if ( currentAccuracy<=UPDATE_THRLD_MIN_ACCURACY &&
                    (latestLocationAppended == null ||
                        Math.abs(location.getTime()-latestLocationAppended.getTime())>=UPDATE_THRLD_INTERVAL_MILLIS ||
                        currentAccuracy<latestLocationAppended.getAccuracy()/UPDATE_THRLD_ACCURACY_FACTOR) ){
            
                //...add location to array
                
                StringBuilder wifi_networks = null;

                if ( sProvider.equals("network") == true ){

                    wifi_networks = mNetworks.getSummary();
                }
                
                final TMMonitor mon = TMCoreMediator.getMonitor();
                if ( mon != null && mon.getTimestampLastSignalStrength()>0 && ( Math.abs(mon.getTimestampLastSignalStrength()-location.getTime() )<= CAPTURE_INTERVAL_SIGNAL_LEVEL_MILLIS ) ){

                    Context appCon = TMCoreMediator.getAppContext();
                    mLocations.add(new LocationEntry(location,
                        CellLocation_MCCMNC.hashCurrentCell(),
                        mon.getLatestServiceState(),
                        ToolsApi.getNetworkType(appCon),
                        mon.getLastSignalStrength(),
                        wifi_networks));
                
                    
                }else if ( mon != null ){

                    mLocations.add(new LocationEntry(   location,
                        CellLocation_MCCMNC.hashCurrentCell(),
                        mon.getLatestServiceState(),
                        wifi_networks));
                }
                
                latestLocationAppended=location;
            }
            
        }                    
        
        if ( sProvider.equals("gps") == true ){
            
            latestLocationGPS = location;
            
        }else if ( sProvider.equals("network") == true ){
            
            latestLocationNW = location;
        }else{
            
            latestLocationUnknownProvider = location;
        }
        
    }

    public void onGpsStatusChanged(final int event)
    {
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)
        {
            try
            {
                final LocationManager man = ((LocationManager) TMCoreMediator.getAppContext().getSystemService(Context.LOCATION_SERVICE));
                this.latestStatusGPS = man.getGpsStatus(latestStatusGPS);
            }
            catch (Exception e)
            {
                this.latestStatusGPS = null;
            }
        }        
    }
    
    /**
     * @return the latestLocationAppended
     */
    public Location getAppendedLocation() {
        return latestLocationAppended;
    }
    
    /**    
     * @return the latest reported location from network provider       
     */
    public Location getLatestLocationNetwork(){
        return latestLocationNW;
    }
    
    /**    
     * @return the latest reported location from gps provider       
     */
    public Location getLatestLocationGPS(){
        return latestLocationGPS;
    }

    public GpsStatus getLatestStatusGPS()
    {
        return latestStatusGPS;
    }

    /**
     * returns the newest location, regarding time 
     * return networkLocation in case of same timestamp
     */
    public Location getLatestLocation(){
    
        Location newest_loc = null;
        
        if ( latestLocationUnknownProvider != null ){
            newest_loc = latestLocationUnknownProvider;
        }
        
        if ( latestLocationNW != null ){
            
            if ( newest_loc == null ){
                newest_loc = latestLocationNW;
            }
            else if ( latestLocationNW.getTime() > newest_loc.getTime() ){
                newest_loc = latestLocationNW;
            }
        }
        
        if ( latestLocationGPS != null ){
            
            if ( newest_loc == null ){
                newest_loc = latestLocationGPS;
            }
            else if ( latestLocationGPS.getTime() > newest_loc.getTime() ){
                newest_loc = latestLocationGPS;
            }
        }
            
        return newest_loc;
        
    }
    /**
     *  returns the number of locations in the array
     * @return
     */
    public int getSize(){
        
        return mLocations.size();
    }
    
    public void callStart()
    {
        UPDATE_THRLD_INTERVAL_MILLIS = 10000;
    }
    
    public void callEnd()
    {
        UPDATE_THRLD_INTERVAL_MILLIS = 55000L;
    }
    
}
