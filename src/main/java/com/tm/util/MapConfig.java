/*
 * Untyped string-keyed settings store whose typed getters return the caller's default when a key
 * is missing, holds null, or holds a value of another type. No conversion is done: an Integer
 * stored under a key read with getLong fails the cast, the exception is swallowed, and the default
 * comes back.
 */
package com.tm.util;

import java.util.HashMap;
import java.util.Map;

public class MapConfig {

	private final HashMap<String, Object> map = new HashMap<String, Object>();

	public MapConfig(){
		
	}
	
	public MapConfig(Map<String, Object> map){
		// The entries are copied, so later changes to the argument map are not seen here; a null
		// argument throws.
		this.map.putAll(map);
	}
	
	/**
	 * Gives subclasses the live internal map, so their changes affect every getter.
	 */
	protected Map<String, Object> getMap(){
		return this.map;
	}
	
	public void update(String key, Object value) {
		map.put(key, value);
	}
	
	public Object getObject(String key, Object defaultValue) {
		// A key stored with a null value cannot be told apart from a missing key.
		Object value = defaultValue;
		
		Object obj = map.get(key);
		if (obj != null) {
			value = obj;
		}
		
		return value;
	}
	
	public String getString(String key, String defaultValue) {
		String value = defaultValue;

		Object obj = map.get(key);
		if (obj != null) {
			try {
				value = (String) obj;
			}
			catch (Exception ex) {
			}
		}
		
		return value;
	}

	public int getInt(String key, int defaultValue) {
		int value = defaultValue;
		Object obj = map.get(key);
		if (obj != null){
			try {
				// For example, storing 5L and reading it with getInt fails the cast to Integer, so
				// the default is returned instead of 5.
				value = (Integer) obj;
			}
			catch(Exception ex){
			}
		}
		return value;
	}
	
	public long getLong(String key, long defaultValue) {
		long value = defaultValue;
		Object obj = map.get(key);
		if (obj != null){
			try {
				value = (Long) obj;
			}
			catch(Exception ex){
			}
		}
		
		return value;
	}
	
	public double getDouble(String key, double defaultValue) {
		double value = defaultValue;

		Object obj = map.get(key);
		if (obj != null) {
			try {
				value = (Double) obj;
			}
			catch (Exception ex) {
			}
		}
		
		return value;
	}
	
	public boolean getBool(String key, boolean defaultValue) {
		boolean value = defaultValue;
		
		Object obj = map.get(key);
		if (obj != null) {
			try {
				value = (Boolean) obj;
			}
			catch (Exception ex) {
			}
		}
		
		return value;
	}
	
	public String[] getStringArray(String key, String[] defaultValue) {
		String[] value = defaultValue;
		
		Object obj = map.get(key);
		if (obj != null) {
			try {
				value = (String[]) obj;
			}
			catch (Exception ex) {
			}
		}
		
		return value;
	}	
}
