/*
 * Loads incidents near the last known location and hands them to an IncidentView. loadIncidents
 * asks QualityRequester for data, and its response callbacks parse the JSON into MetricRecord
 * objects and show them; the error and failure callbacks call readTitle instead. The view is held
 * weakly and clearView drops it, so callbacks that arrive after the view is gone or cleared do
 * nothing. Parsing runs on the thread that delivers the callback, and the view is only touched
 * inside the runnable given to Utils2.runOnMainThread.
 */
package com.tm.util.incident;

import android.location.Location;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.feedback.QualityRequester;
import com.tm.ui.MetricRecord;
import com.tm.util.Utils2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentLoader implements QualityRequester.IndexedResponseListener{
    
    private WeakReference <IncidentView> viewRef;
    
    
    public IncidentLoader(IncidentView view){
        viewRef = new WeakReference<IncidentView>(view);
    }
    
    
    public void loadIncidents(){
        Location last = CoreMediator.getLastLocation();
        if(last != null){
            double lat = last.getLatitude();
            double lon = last.getLongitude();
            QualityRequester requester = new QualityRequester();
            requester.requestIncidents(this, lat, lon);
        } else {
            // Without a location no request is made; the empty object parses to an empty list, so
            // the view still receives showIncidents with no records.
            onResponse(new JSONObject());
        }
        
    }
    
    
    
    
    
    /**
     * Reads the incidents array field by field and sets only the fields present in each entry. A
     * JSONException stops parsing, and the records built so far, possibly none, are returned.
     */
    private List<MetricRecord> parseIncidents(JSONObject object) {
        List<MetricRecord> records = new ArrayList<>();
        try {
            if (object.has("incidents")) {
                JSONArray incidents = object.getJSONArray("incidents");
                for (int i = 0; i < incidents.length(); i++) {
                    MetricRecord record = new MetricRecord();
                    JSONObject incident = incidents.getJSONObject(i);
                    if (incident.has("lat")) {
                        // Positions are shifted by a small random amount: latitude by 0 to 0.0006
                        // degrees and longitude by 0 to 0.0010.
                        record.setLatitude(incident.getDouble("lat") + randomLatJitter(0, 6));
                    }
                    if (incident.has("lng")) {
                        record.setLongitude(incident.getDouble("lng") + randomLngJitter(0, 10));
                    }
                    if (incident.has("type")) {
                        record.setType(incident.getInt("type"));
                    }
                    if (incident.has("provider")) {
                        record.setProvider(incident.getString("provider"));
                    }
                    if (incident.has("begin")) {
                        record.setBegin(incident.getLong("begin"));
                    }
                    if (incident.has("last")) {
                        record.setTimestamp2(incident.getLong("last"));
                    }
                    if (incident.has("count")) {
                        record.setCount(incident.getInt("count"));
                    }
                    if (incident.has("providerName")) {
                        record.setProviderName(incident.getString("providerName"));
                    }
                    if (incident.has("active")) {
                        int active = incident.getInt("active");
                        // The server's active value is inverted through toActiveFlag: 1 becomes 0,
                        // and any other value becomes 1.
                        record.setActive(toActiveFlag(active));
                    }
                    if (incident.has("binLat")) {
                        record.setLatitude2(incident.getDouble("binLat"));
                    }
                    if (incident.has("binLng")) {
                        record.setRate(incident.getDouble("binLng"));
                    }
                    records.add(record);
                }
            }
        } catch (JSONException e) {
            CoreMediator.reportException(e);
        }
        return records;
    }
    
    
    
    /**
     * After this, every pending or later callback skips the view, since each one checks viewRef
     * for null first.
     */
    public void clearView(){
        viewRef = null;
    }
    
    /**
     * Picks an integer in [min, max] inclusive and scales it by 0.0001. For (0, 6), nextInt(7)
     * yields 0 to 6, which gives 0.0000 to 0.0006.
     */
    private static double randomLatJitter(int min, int max){
        Random rand = new Random();
        int rndInt = rand.nextInt((max-min)+1) + min;
        
        return rndInt * 0.0001;
    }
    
    private static double randomLngJitter(int min, int max){
        Random rand = new Random();
        int rndInt = rand.nextInt((max-min)+1) + min;
        
        return rndInt * 0.0001;
    }
    
    
    
    

    @Override
    public void onResponse(final JSONObject object) {
        final List<MetricRecord> records = parseIncidents(object);
        Utils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The reference is checked inside the runnable, since the view may be cleared or
                // collected between posting and running.
                if(viewRef != null && viewRef.get() != null) {
                    viewRef.get().showIncidents(records);
                }
            }
        });

    }

    @Override
    public void onError() {
        Utils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if(viewRef != null && viewRef.get() != null) {
                    viewRef.get().readTitle();
                }
            }
        });
    }

    @Override
    public void onFailure() {
        Utils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if(viewRef != null && viewRef.get() != null) {
                    viewRef.get().readTitle();
                }
            }
        });
    }
    
    private int toActiveFlag(int incidentActiveState) {
        if (incidentActiveState == 1) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onIndexedResponse(int index, final JSONObject object) {

        // The index is not used; indexed replies are parsed and shown the same way as in
        // onResponse.
        final List<MetricRecord> records = parseIncidents(object);
                Utils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if(viewRef != null && viewRef.get() != null) {
                    viewRef.get().showIncidents(records);
                }
            }
        });

    }
    
    
}
