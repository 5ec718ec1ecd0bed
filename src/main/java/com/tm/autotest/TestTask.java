package com.tm.autotest;

/**
 * One task of the engineering test plan: a speed test or a test call, with its configuration.
 */
public class TestTask {

    /**
     * Milliseconds from one start of the task to the next in a periodic plan.
     */
    public long interval;
    /**
     * Seconds a run may take before it is stopped; -1 for no limit.
     */
    public long timeout = -1L;
    public SpeedTestConfig speedConfig;
    public CallConfig callConfig;
    /**
     * Index into {@link TaskStep#values()} of the step under way, -1 before the first.
     */
    public int currentStep = -1;

    private final TestType type;

    public TestTask(TestType type) {
        this.type = type;
    }

    public TestType getType() {
        return type;
    }
}
