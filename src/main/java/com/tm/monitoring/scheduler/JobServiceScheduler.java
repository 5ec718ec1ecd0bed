/*
 * Scheduler built on jobs: each start registers this object with NetPerformJobService and
 * schedules a JobInfo whose job id is the alarm id. When the service reports a job start, that id
 * is passed on to listeners. Scheduling goes through the NetworkStateAccess from ServiceLocator,
 * which is asked to cancel the id before scheduling it again.
 */
package com.tm.monitoring.scheduler;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.os.Build;

import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkStateAccess;
import com.tm.service.NetPerformJobService;

@SuppressLint("MissingPermission")
@TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
public class JobServiceScheduler extends Scheduler implements NetPerformJobService.JobListener {

	@Override
	public void onJobStart(JobParameters params) {
		// The job id doubles as the alarm id handed to listeners.
		notifyListeners(params.getJobId());
	}

	@Override
	public void onJobStop(JobParameters params) {
	}

	@Override
	public void startPeriodic(int alarmId, long intervalMs) {
		NetPerformJobService.addListener(this);

		JobInfo.Builder builder = createJobBuilder(alarmId);
		builder.setPeriodic(intervalMs);
		// Persisted jobs are kept by the system job scheduler across device reboots.
		builder.setPersisted(true);

		enqueueJob(builder.build());
	}

	@Override
	public void startOnce(int alarmId, long intervalMs) {
		NetPerformJobService.addListener(this);

		JobInfo.Builder builder = createJobBuilder(alarmId);
		// Minimum latency gives a single run no earlier than the delay, not at an exact time.
		builder.setMinimumLatency(intervalMs);

		enqueueJob(builder.build());
	}

	/**
	 * Cancels any job with the same id and schedules the given one.
	 */
	private void enqueueJob(JobInfo info) {
		NetworkStateAccess stateAccess = ServiceLocator.getNetworkState();
		stateAccess.cancel(info.getId());
		stateAccess.schedule(info);
	}

	@Override
	public void cancel() {
		NetPerformJobService.removeListener(this);
		// Unlike AlarmScheduler.cancel, this also drops the scheduled work itself, not only the
		// delivery to listeners.
		ServiceLocator.getNetworkState().cancelAll();
	}

	private JobInfo.Builder createJobBuilder(int jobId) {
		ComponentName jobServiceName = new ComponentName(CoreMediator.getContext(), NetPerformJobService.class);
		return new JobInfo.Builder(jobId, jobServiceName);
	}
}
