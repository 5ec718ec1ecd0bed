package com.tm.stlib;

import android.webkit.WebView;

/**
 * Interface informed about state of the running {@link ROSpeedTest}
 */
public interface ROSpeedTestListener {
    /**
     * Notice about the SpeedTest was just finished the server request phase
     */
    void onSpeedtestServerRequestDidFinish();

    /**
     * Notice about the SpeedTest server request just started
     */
    void onSpeedtestServerRequestDidStart();

    /**
     * Notice about the SpeedTest is about to begin, given speedtest ID
     *
     * @param speedtestID
     *            the speedtest id as persisted by RO
     */
    void onSpeedtestDidStart(String speedtestID);

    /**
     * Notice about some measurement task was just finished
     *
     * @param taskType
     *            the {@link ROSpeedTest.TaskType} of the task
     * @param result
     *            the generic task results
     */
    void onSpeedtestTaskDidFinish(ROSpeedTest.TaskType taskType, ROSTTaskResult result);

    /**
     * Notice about the SpeedTest was just finished
     *
     * @param speedtestID
     *            the speedtest id as persisted by RO
     */
    void onSpeedtestDidFinish(String speedtestID);

    /**
     * Notice informing about {@link ROSpeedTest} has been stopped, given the speedtest ID and reason why it has been stopped
     *
     * @param speedtestID
     *            the speedtest id as persisted by RO
     * @param reason
     *            the reason the measurement process was stopped
     */
    void onSpeedtestDidCancel(String speedtestID, ROSpeedTest.CancelReason reason);

    /**
     * Notice about the SpeedTest server request in progress
     * 
     * @param progress
     *            the progress of the server request
     */
    @Deprecated
    default void onSpeedtestServerRequestProgress(int progress) {
    }

    /**
     * Notice about some measurement task has just started
     *
     * @param taskType
     *            the {@link ROSpeedTest.TaskType} of the task
     */
    void onSpeedtestTaskDidStart(ROSpeedTest.TaskType taskType);

    /**
     * Notice about some measurement task is in progress
     *
     * @param taskType
     *            the {@link ROSpeedTest.TaskType} of the task
     * @param progress
     *            the progress of the task
     * @param speed
     *            the current value of the task, the transfer speed for download and upload
     */
    void onSpeedtestTask(ROSpeedTest.TaskType taskType, double progress, double speed);

    /**
     * WebView object requested by the SpeedTest process for the web page task. If null is returned, the web page task
     * ends with an error.
     * 
     * @return the WebView to be used for the web page task
     */
    WebView getWebView();

    /**
     * Informs that the speedtest was skipped, given the reason it has been skipped
     *
     * @param reason
     *            the enum of reason the measurement was skipped
     */
    void onSpeedTestDidNotStart(SkipReason reason);

    /**
     * Reason passed to onSpeedTestDidNotStart. SERVER_NOT_AVAILABLE is sent for core event 1002 and
     * IN_ROAMING for event 1003. Neither event starts a task, so after a skip no
     * onSpeedtestDidStart or task callbacks follow from that event. getWebView, by contrast, is
     * called both when the web page task starts and when it finishes.
     */
    enum SkipReason {
        /**
         * No speedtest server was available.
         */
        SERVER_NOT_AVAILABLE, IN_ROAMING, DATA_COLLECTION_INACTIVE, DEACTIVATED_REMOTELY, NETWORK_NOT_CONNECTED, MISSING_PERMISSIONS
    }
}
