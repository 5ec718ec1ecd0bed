package com.tm.platform.api;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;

public interface SensorManagerWrapper {

    Sensor getDefaultSensor(int type);

    boolean registerListener(SensorEventListener listener, Sensor sensor, int samplingPeriodUs);

    void unregisterListener(SensorEventListener listener);
}
