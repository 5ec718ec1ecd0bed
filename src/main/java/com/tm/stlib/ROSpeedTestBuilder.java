package com.tm.stlib;

import android.content.Context;
import android.support.annotation.NonNull;

import com.tm.speedtest2.SpeedTestConfig;

/**
 * The Builder of {@link ROSpeedTest} objects by {@link #build()} method
 */
public class ROSpeedTestBuilder {
    @NonNull
    private final ROSpeedTestListener listener;
    @NonNull
    private final Context context;
    @NonNull
    private final SpeedTestConfig config;

    /**
     * Instantiates a new speed test builder.
     *
     * @param context       the application context, must not be null
     * @param listener      the listener informed about test progress and results, must not be null
     * @throws IllegalArgumentException to indicate the caller's fault, i.e. if some parameter is invalid
     */
    public ROSpeedTestBuilder(@NonNull final Context context, @NonNull final ROSpeedTestListener listener) {
        // The @NonNull annotations are not checked at runtime, hence the explicit checks.
        if (context == null) {
            throw new IllegalArgumentException("Parameter " + "context" + " must not be null.");
        } else if (listener == null) {
            throw new IllegalArgumentException("Parameter " + "listener" + " must not be null.");
        }

        this.context = context;
        this.listener = listener;

        // Builds on the stored config; the setters below change this object, and build passes it
        // to the test.
        config = ROPerformanceTest.loadConfig();
        applyDefaults();
    }

    /**
     * Notice to create and return a {@link ROSpeedTest} object with currently assigned values
     * 
     * @return not null new instance of {@link ROSpeedTest} object
     */
    @NonNull
    public ROSpeedTest build() {
        if (context == null) {
            throw new NullPointerException("Invalid null object: " + "'context'" + '.');
        } else if (listener == null) {
            throw new NullPointerException("Invalid null object: " + "'listener'" + '.');
        } else if (config == null) {
            throw new NullPointerException("Invalid null object: " + "'stConfig'" + '.');
        }
        return new ROSpeedTest(context, listener, config);
    }

    /**
     * @return the method defined to calculate the overall values (throughput and delay) for the whole test.
     */
    @NonNull
    public ROSpeedTest.ThroughputCalculationMethod getSpeedTestThroughputCalculationMethod() {
        // Stored values other than 0 and 2 read back as SKIP_BEST10_WORST40.
        return ROSpeedTest.ThroughputCalculationMethod.fromInteger(this.config.getThroughputMethod());
    }

    /**
     * @param throughputCalculationMethod
     *            the method to calculate the overall values (throughput and delay) for the whole test.
     */
    public void setSpeedTestThroughputCalculationMethod(@NonNull final ROSpeedTest.ThroughputCalculationMethod throughputCalculationMethod) {
        this.config.setThroughputMethod(throughputCalculationMethod.toInteger());
    }

    /**
     * @return enabled task informing about download speed performance or not
     */
    public boolean isDownloadEnabled() {
        return this.config.isDownloadEnabled();
    }

    /**
     * @param enableDL set true to enable defined test task, false if not
     */
    public void setDownloadEnabled(final boolean enableDL) {
        this.config.setDownloadEnabled(enableDL);
    }

    /**
     * @return enabled task informing about upload speed performance or not
     */
    public boolean isUploadEnabled() {
        return this.config.isUploadEnabled();
    }

    /**
     * @param enableUL set true to enable defined test task, false if not
     */
    public void setUploadEnabled(final boolean enableUL) {
        this.config.setUploadEnabled(enableUL);
    }

    /**
     * @return enabled task informing about ping URL performance or not
     */
    public boolean isPingHttpEnabled() {
        return this.config.isHttpPingEnabled();
    }

    /**
     * @param enablePingHTTP set true to enable defined test task, false if not
     */
    public void setPingHttpEnabled(final boolean enablePingHTTP) {
        this.config.setHttpPingEnabled(enablePingHTTP);
    }

    /**
     * @return enabled task informing about ping ICMP performance or not
     */
    public boolean isPingIcmpEnabled() {
        return this.config.isHostPingEnabled();
    }

    /**
     * @param enablePingICMP set true to enable defined test task, false if not
     */
    public void setPingIcmpEnabled(final boolean enablePingICMP) {
        this.config.setPingEnabled(enablePingICMP);
    }

    /**
     * @return enabled task informing about web page loading performance or not
     */
    public boolean isWebPageTestEnabled() {
        return this.config.isWebEnabled();
    }

    /**
     * @param enableWeb set true to enable defined test task, false if not
     */
    public void setWebPageTestEnabled(final boolean enableWeb) {
        // The latency task is tied to the web page flag, so enabling the web page test also
        // schedules latency after it.
        this.config.setWebPageTestEnabled(enableWeb);
        this.config.setLocationEnabled(enableWeb);
    }

    private void applyDefaults() {
        // APN override is always off, and no setter of this builder turns it back on.
        this.config.setApnOverride(false);
    }
}
