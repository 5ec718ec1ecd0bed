package com.tm.util;

/**
 * Typed key/value store: each get returns the stored value of the default's type, or the default
 * when the key is unset. Backed by the map of {@link MapConfig}.
 */
public class KeyValueStore extends MapConfig {

	protected KeyValueStore() {
		super();
	}

	public String get(String key, String defaultValue) {
		return getString(key, defaultValue);
	}

	public boolean get(String key, boolean defaultValue) {
		return getBool(key, defaultValue);
	}

	public int get(String key, int defaultValue) {
		return getInt(key, defaultValue);
	}

	public long get(String key, long defaultValue) {
		return getLong(key, defaultValue);
	}

	public double get(String key, double defaultValue) {
		return getDouble(key, defaultValue);
	}

	public String[] get(String key, String[] defaultValue) {
		return getStringArray(key, defaultValue);
	}

	public void put(String key, String value) {
		update(key, value);
	}

	public void put(String key, boolean value) {
		update(key, value);
	}

	public void put(String key, int value) {
		update(key, value);
	}

	public void put(String key, long value) {
		update(key, value);
	}

	public void put(String key, double value) {
		update(key, value);
	}

	public void put(String key, String[] value) {
		update(key, value);
	}
}
