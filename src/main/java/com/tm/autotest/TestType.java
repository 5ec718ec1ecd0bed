package com.tm.autotest;

/**
 * Kinds of task of the engineering test plan.
 */
public enum TestType {
    AUTOSPEEDTEST, CALLEVENT
}
