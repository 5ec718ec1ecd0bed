/*
 * Reads a scheduled-task definition from JSON into fields at construction, turning minute values
 * into milliseconds and computing the end time from start plus duration. Missing keys default to
 * 0, empty strings or no bounding area.
 */
package com.tm.monitoring;

import org.json.JSONObject;

public class TMScheduledTask {

	String name;
	String type;
	int txInterval;
	int connTestInterval;
	long begin;
	long end;
	double centerLon;
	double centerLat;
	double radiusLon;
	double radiusLat;
	String rattype;
	String identifier;
	JSONObject jsonData;
	boolean hasBounding;
	boolean hasTxInterval;
	boolean hasConnTestInterval;
	
	public TMScheduledTask (JSONObject data){
		jsonData = data;
		init();
	}
	
	private void init(){
		try{
			hasTxInterval = jsonData.has("tx_interval_min") ? true : false;
			hasConnTestInterval = jsonData.has("conntest_interval_min") ? true : false;
			txInterval = hasTxInterval ? jsonData.getInt("tx_interval_min") : 0;
			connTestInterval = hasConnTestInterval ? jsonData.getInt("conntest_interval_min") : 0;
			// Minutes become milliseconds in int arithmetic, e.g. 15 becomes 900,000.
			connTestInterval = connTestInterval * (60*1000);
			txInterval = txInterval * (60*1000);
			begin = jsonData.has("start_long") ? jsonData.getLong("start_long") : 0;
			int dur = jsonData.has("dur_min") ? jsonData.getInt("dur_min") : 0;
			dur = dur * 60*1000;
			// E.g. begin 1,000 and dur_min 30 give end 1,801,000; the int product holds up to
			// 35791 minutes.
			end = begin + dur;
			
			rattype = jsonData.has("rattype") ? jsonData.getString("rattype") : "";
			
			// All four keys must be present; otherwise the centre and radius fields stay 0.
			hasBounding = jsonData.has("center_lat") && jsonData.has("center_lon") && jsonData.has("radius_lat") && jsonData.has("radius_lon") ? true : false;
			if(hasBounding){
				centerLat = jsonData.getDouble("center_lat");
				centerLon = jsonData.getDouble("center_lon");
				radiusLat = jsonData.getDouble("radius_lat");
				radiusLon = jsonData.getDouble("radius_lon");
			} 
			name = jsonData.has("name") ? jsonData.getString("name") : "";
			type = jsonData.has("type") ? jsonData.getString("type") : "";
			identifier = jsonData.has("id") ? jsonData.getString("id") : "";
			
		} catch (Exception e){
			// A failure stops parsing there, and the fields not yet set keep their defaults.
			TMCoreMediator.onException(e);
		}
	}
	
}
