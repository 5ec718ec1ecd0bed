package com.tm.platform;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;

import com.tm.platform.api.NetworkStateAccess;

/**
 * Fetches the JobScheduler lazily; it exists from API 21 on. Below that, or without the service,
 * calls do nothing and schedule reports failure.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkStateWrapper implements NetworkStateAccess {

    private Context context;
    private JobScheduler jobScheduler;

    NetworkStateWrapper(Context context) {
        this.context = context;
    }

    private JobScheduler getJobScheduler() {
        if (jobScheduler == null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }

        return jobScheduler;
    }

    @Override
    public int schedule(JobInfo job) {
        if (getJobScheduler() != null) {
            return jobScheduler.schedule(job);
        }

        return JobScheduler.RESULT_FAILURE;
    }

    @Override
    public void cancel(int jobId) {
        if (getJobScheduler() != null) {
            jobScheduler.cancel(jobId);
        }
    }

    @Override
    public void cancelAll() {
        if (getJobScheduler() != null) {
            jobScheduler.cancelAll();
        }
    }
}
