package com.tm.autotest;

/**
 * Told the result of each run of a task of the automatic tests.
 */
interface ErrorCollector {

    enum ResultType {
        ATTEMPT, SUCCESS, FAIL
    }

    void report(AutoTestTask task, ResultType result);
}
