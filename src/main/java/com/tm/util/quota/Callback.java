/*
 * Completion hook with one method that takes no arguments and returns nothing.
 */
package com.tm.util.quota;

public interface Callback {
    void onComplete();
}
