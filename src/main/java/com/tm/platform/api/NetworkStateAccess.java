package com.tm.platform.api;

import android.app.job.JobInfo;

/**
 * Queries on the job scheduler service.
 */
public interface NetworkStateAccess {

    int schedule(JobInfo job);

    void cancel(int jobId);

    void cancelAll();
}
