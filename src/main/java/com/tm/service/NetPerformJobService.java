/*
 * Relays each scheduled job's start and stop callbacks to listeners held in one static list shared
 * by every instance of the job service. Listeners are added without duplicates and removed under a
 * single lock. The same lock is held during notification, so registration from another thread
 * waits until a notification round ends. Listeners run on the thread that delivers the job
 * callback.
 */
package com.tm.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetPerformJobService extends JobService {
    private static List<JobListener> listeners = new ArrayList<>();
    private static final Object lock = new Object();

    public interface JobListener {
        void onJobStart(JobParameters params);
        void onJobStop(JobParameters params);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        notifyJobStart(params);
        // Returning false tells the system the job's work is already done, so it is not kept
        // running for the listeners.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        notifyJobStop(params);
        // Returning false asks the system not to reschedule the stopped job.
        return false;
    }

    public static void addListener(JobListener listener) {
        synchronized (lock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeListener(JobListener listener) {
        synchronized (lock) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    private void notifyJobStart(JobParameters parameters) {
        synchronized (lock) {
            if (!listeners.isEmpty()) {
                for (JobListener listener : listeners) {
                    listener.onJobStart(parameters);
                }
            }
        }
    }

    private void notifyJobStop(JobParameters parameters) {
        synchronized (lock) {
            if (!listeners.isEmpty()) {
                for (JobListener listener : listeners) {
                    listener.onJobStop(parameters);
                }
            }
        }
    }
}
