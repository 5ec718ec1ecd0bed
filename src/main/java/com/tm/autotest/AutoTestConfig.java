package com.tm.autotest;

import com.tm.speedtest2.SpeedTestConfig;

/**
 * Configuration of a speed test started by the automatic test plan. The controller adds the
 * auto-test results to its report for these.
 */
public class AutoTestConfig extends SpeedTestConfig {
}
