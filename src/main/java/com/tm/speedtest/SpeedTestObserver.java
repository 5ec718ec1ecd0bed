package com.tm.speedtest;

import com.tm.network.probe.NotificationSettings;
import com.tm.network.probe.ValueContainer;
import com.tm.router.query.RouterQueryResult;
import com.tm.stlib.ROSpeedTest;
import com.tm.stlib.ROSpeedTestListener;

/**
 * Speed test listener that also hears the samples of a task, the location rating step and the
 * results of the router probe and the server notice.
 */
public interface SpeedTestObserver extends ROSpeedTestListener {

    void onTaskSample(ROSpeedTest.TaskType taskType, double progress, ValueContainer values);

    /** The location rating step has started. */
    void showPlaybackStarted();

    /** The location rating step has ended. */
    void showTransferDone();

    void onUpdate(NotificationSettings notificationSettings);

    void onResult(RouterQueryResult routerQueryResult);
}
