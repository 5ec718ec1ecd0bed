/*
 * Value holder filled field by field by VideoSpeedTest.finishTest; unset fields keep Java
 * defaults.
 */
package com.tm.video;

import com.tm.stlib.ROSTTaskResult;

public class VideoTestResult extends ROSTTaskResult {
    int avgValue;
    int count;
    long endTime;
    long initialBuffer;
    String label;
    int maxValue;
    int minValue;
    double ratio;
    int samples;
    long startTime;
    long stallTime;
}
