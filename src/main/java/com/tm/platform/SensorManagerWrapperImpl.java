package com.tm.platform;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tm.platform.api.SensorManagerWrapper;

/**
 * Fetches the SensorManager lazily. Without the service there is no sensor and registering fails.
 */
public class SensorManagerWrapperImpl implements SensorManagerWrapper {

    private Context context;
    private SensorManager sensorManager;

    SensorManagerWrapperImpl(Context context) {
        this.context = context;
    }

    private SensorManager getSensorManager() {
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }

        return sensorManager;
    }

    @Override
    public Sensor getDefaultSensor(int type) {
        if (getSensorManager() != null) {
            return sensorManager.getDefaultSensor(type);
        }

        return null;
    }

    @Override
    public boolean registerListener(SensorEventListener listener, Sensor sensor, int samplingPeriodUs) {
        return getSensorManager() != null
                && sensorManager.registerListener(listener, sensor, samplingPeriodUs);
    }

    @Override
    public void unregisterListener(SensorEventListener listener) {
        if (getSensorManager() != null) {
            sensorManager.unregisterListener(listener);
        }
    }
}
