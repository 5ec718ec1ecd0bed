/*
 * Holds one cell observation: name, provider, address, position with accuracy and altitude, a
 * signal level and a technology value of the ping task's target type. Each setter stores its field
 * and returns the same instance, so calls can be chained while a record is built, and the getters
 * hand the values back. Doubles and the signal level read as 0 until set, and strings and the
 * technology read as null.
 */
package com.tm.router.query;

import com.tm.speedtest.task.PingTask.PingTargetType;

public class CellRecord {

	private String name, provider, address;
	/**
	 * Position values are stored exactly as given, with no range checks, so callers must pass
	 * coordinates that already make sense.
	 */
	private double latitude, longitude, accuracy, altitude;
	private int signalLevel;
	private PingTargetType technology;

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public double getAltitude() {
		return altitude;
	}

	public int getSignalLevel() {
		return signalLevel;
	}

	public String getProvider() {
		return provider;
	}

	public CellRecord setTechnology(PingTargetType technology){
		this.technology = technology;
		return this;
	}

	public CellRecord setName(String name){
		this.name = name;
		return this;
	}

	public CellRecord setAddress(String address){
		this.address = address;
		return this;
	}

	public CellRecord setLatitude(double latitude){
		this.latitude = latitude;
		return this;
	}

	public CellRecord setLongitude(double longitude){
		this.longitude = longitude;
		return this;
	}

	public CellRecord setAccuracy(double accuracy){
		this.accuracy = accuracy;
		return this;
	}

	public CellRecord setAltitude(double altitude){
		this.altitude = altitude;
		return this;
	}

	public CellRecord setSignalLevel(int signalLevel){
		this.signalLevel = signalLevel;
		return this;
	}

	public CellRecord setProvider(String provider){
		this.provider = provider;
		return this;
	}

}
