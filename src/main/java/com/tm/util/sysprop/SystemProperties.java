/*
 * Reads Android system properties by reflection on android.os.SystemProperties. The class is
 * looked up once, when this class loads, and only on SDK levels up to O. getProperty returns null
 * above O, when the lookup failed or when the reflective call throws.
 */
package com.tm.util.sysprop;

import android.os.Build;
import android.support.annotation.Nullable;

import com.tm.platform.ServiceLocator;

public class SystemProperties {
    private static final Class<?> systemPropertiesClass = loadSystemPropertiesClass();

	@Nullable
	public static String getProperty(String key) {
		if( systemPropertiesClass == null || ServiceLocator.getSdkVersion() > Build.VERSION_CODES.O) {
			return null;
		} else {
			String value = null;
			try {
				value = (String) systemPropertiesClass.getMethod("get", String.class).invoke(null, key );
			} catch (Exception e) {
				//IGNORE
			}
			return value;
		}
	}

    /**
     * Load the system properties class for the current device
     */
    private static Class<?> loadSystemPropertiesClass() {
		Class<?> result = null;
        if( ServiceLocator.getSdkVersion() <= Build.VERSION_CODES.O) {
			try {
				result = Class.forName("android.os.SystemProperties");
			} catch (ClassNotFoundException e) {
				//IGNORE
			}
		}
		return result;
	}
}
