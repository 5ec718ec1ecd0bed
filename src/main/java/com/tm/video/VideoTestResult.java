package com.tm.video;

import com.ixvoza.netperform.speedtest.result.TaskResult;

/**
 * Package-private fields set only by VideoSpeedTest.finishTest; any field it doesn't set stays 0
 * or null.
 */
public class VideoTestResult extends TaskResult {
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
