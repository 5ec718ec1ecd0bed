/*
 * Contract for batch saving: isReady is checked on the main thread, then writeToDb and commit run
 * on a worker thread, in that order.
 */
package com.tm.util;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

public interface DbSerializable
{
    @MainThread
    boolean isReady() throws Exception;

    @WorkerThread
    void writeToDb(@NonNull DataStore helper) throws Exception;

    @WorkerThread
    void commit() throws Exception;

    String getTag();
}
