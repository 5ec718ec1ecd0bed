/*
 * Callbacks through which VideoSpeedTest reports progress, timings, quality changes, skips,
 * cancellation and the final result, on whichever listener it holds until a cancel or a result
 * clears it.
 */
package com.tm.video;

import com.tm.stlib.ROSpeedTestListener;

public interface VideoTestListener {
    void onBufferingTime(int time);

    void onDownloadStopped();

    void onDownloadTime(long time);

    void onDownloadStarted();

    void onBufferDuration(long duration);

    void onPlayTime(long time);

    void onLowBandwidth();

    void onLoadTime(long time);

    void onUploadTime(long time);

    /**
     * Receives the controller's elapsed test time and the reason the run stopped.
     */
    void onCancelled(long testTime, VideoSpeedTest.VideoCancelReason videoCancelReason);

    void onQualityChanged(int quality);

    void onReady();

    void onFinalBytes(long testTime);

    void onPaused();

    void onResumed();

    void onResult(VideoTestResult videoTestResult);

    void onSeekTime(int time);

    void onSkipped(ROSpeedTestListener.SkipReason skipReason);

    void onStartBytes(long testTime);
}
