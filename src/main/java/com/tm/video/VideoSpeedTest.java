/*
 * Runs a video playback measurement on top of the base performance test by driving a
 * SpeedTestController that owns a MediaPlayer drawing into the caller's surface. runVideoTest
 * configures the controller and starts the base test. The controller then reports numbered events
 * to progressListener, which passes each one to dispatchProgress for the VideoTestListener and
 * uses some of them to advance runNextStep through up to three controller states before calling
 * finish. Event 1 ends the run: finishTest copies the controller's result into a VideoTestResult,
 * delivers it and drops the listener, as cancel also does. The finished flag keeps finish, or a
 * cancel with a reason, from reaching the controller twice in one run.
 */
package com.tm.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.SurfaceHolder;

import com.evnedex.tmplus.R;
import com.tm.speedtest2.SpeedTestConfig;
import com.tm.speedtest2.SpeedTestController;
import com.tm.speedtest2.SpeedTestCallback;
import com.tm.speedtest2.probe.quality.ConnectionType;
import com.tm.router.query.RouterQueryData;
import com.tm.system.ConnectivityUtil;
import com.tm.util.Logger;
import com.ixvoza.netperform.NetPerformException;
import com.tm.stlib.ROPerformanceTest;
import com.tm.stlib.ROSpeedTest;
import com.tm.stlib.ROSpeedTestListener;

public class VideoSpeedTest extends ROPerformanceTest implements Handler.Callback {
    /**
     * Built in the constructor around this test's MediaPlayer; every step, result query and cancel
     * goes through it.
     */
    private final SpeedTestController engine;
    /**
     * Set in the constructor and cleared after a cancel or a delivered result, so later events
     * reach no one; every use checks it for null.
     */
    @Nullable
    private VideoTestListener listener;
    /**
     * Created anew in finishTest each time event 1 arrives.
     */
    private VideoTestResult testResult;
    /**
     * Pending controller states for runNextStep, used in order and marked spent by setting -1. The
     * first and second run when their value is 0 or more, but the third only when above 0, so a
     * third step of 0 is skipped.
     */
    private int firstStep;
    private int secondStep;
    private int thirdStep;
    /**
     * True once the controller has been finished or cancelled with a reason in the current run;
     * runVideoTest resets it.
     */
    private boolean finished;

    private final SpeedTestCallback progressListener = new SpeedTestCallback() {
        @Override
        public void onUpdate(int event, int status, Bundle bundle) {
            // The bundle's INSTANT_MEASURE value, or 0 if it is absent, is what dispatchProgress
            // hands to value-carrying callbacks.
            long value = bundle.getLong("INSTANT_MEASURE", 0);
            dispatchProgress(event, value);

            // Events 602, 709 and 1000 advance to the next step. Event 1003 reports roaming as a
            // skip without advancing.
            switch (event) {
                case 602:
                    resumeTest();
                    break;
                case 709:
                case 1000:
                    runNextStep();
                    break;
                case 1003:
                    reportSkip(ROSpeedTestListener.SkipReason.IN_ROAMING);
            }
            // Event 1 is checked apart from the switch; it detaches the controller's listener
            // before the result is built.
            if (event == 1) {
                engine.unregisterListener();
                finishTest();
            }
        }
    };

    /**
     * Maps integer quality codes to named levels. fromCode turns any code outside 0 to 5 into
     * UNKNOWN, whose own code is -1.
     */
    public enum VideoQuality {
        UNKNOWN(-1),
        LD(0),
        SD(1),
        HD(2),
        HD_2K(3),
        QHD(4),
        UHD_4K(5);

        private final int resolutionCode;

        public int getResolutionCode() {
            return this.resolutionCode;
        }

        VideoQuality(int resolutionCode) {
            this.resolutionCode = resolutionCode;
        }

        public static VideoQuality fromCode(int code) {
            switch (code) {
                case 0:
                    return LD;
                case 1:
                    return SD;
                case 2:
                    return HD;
                case 3:
                    return HD_2K;
                case 4:
                    return QHD;
                case 5:
                    return UHD_4K;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * Passed to onCancelled: CANCELED_BY_USER from cancel, CANCELED_TIMEOUT on event 722,
     * CANCELED_ERROR on events 723 and 725.
     */
    public enum VideoCancelReason {
        CANCELED_BY_USER,
        CANCELED_TIMEOUT,
        CANCELED_ERROR
    }

    /**
     * Builds a MediaPlayer bound to the given surface, hands it to a new controller and registers
     * progressListener before any run. The step plan is fixed here: first 0, second 8, third 10
     * only when the config enables the extra step, else 0 so runNextStep skips it.
     */
    VideoSpeedTest(@NonNull Context context, @NonNull SurfaceHolder surfaceHolder, @NonNull VideoTestListener listener2, SpeedTestConfig config) throws NetPerformException {
        super(context, config);
        this.listener = listener2;
        MediaPlayer video = new MediaPlayer();
        video.setDisplay(surfaceHolder);
        this.engine = SpeedTestController.newInstanceWithPlayer(context, config, video);
        this.engine.registerListener(progressListener);
        this.engine.registerListener();
        this.firstStep = 0;
        this.secondStep = 8;
        this.thirdStep = config.isExtraStepEnabled() ? 10 : 0;
        this.finished = false;
    }

    @Override
    public void cancel() {
        super.cancel();
        this.engine.cancel();
        this.engine.unregisterListener();
        if (this.listener != null) {
            this.listener.onCancelled(this.engine.getTestTime(), VideoCancelReason.CANCELED_BY_USER);
        }
        this.listener = null;
        // Only while the base test is still running does the controller also get a cancel with a
        // reason, and only if the run has not been finished; finished is then set so a later
        // runNextStep will not call finish.
        if (isRunning()) {
            if (!this.finished) {
                this.engine.cancel(ROSpeedTest.CancelReason.CANCELED_BY_USER);
            }
            this.finished = true;
        }
    }

    @Override
    protected void reportSkip(ROSpeedTestListener.SkipReason reason) {
        if (this.listener != null) {
            this.listener.onSkipped(reason);
        }
    }

    @Override
    protected void runNextStep() {
        super.runNextStep();
        if (this.firstStep >= 0) {
            // Without connectivity the first state is not sent and a NETWORK_NOT_CONNECTED skip is
            // reported; the step is still marked spent, so the next call moves to the second.
            if (ConnectivityUtil.isConnected()) {
                this.engine.handleState(this.firstStep);
            } else {
                reportSkip(ROSpeedTestListener.SkipReason.NETWORK_NOT_CONNECTED);
            }
            this.firstStep = -1;
        } else if (this.secondStep >= 0) {
            this.engine.handleState(this.secondStep);
            this.secondStep = -1;
        } else if (this.thirdStep > 0) {
            this.engine.handleState(this.thirdStep);
            this.thirdStep = -1;
        } else {
            if (!this.finished) {
                this.engine.finish();
            }
            this.finished = true;
        }
    }

    /**
     * Translates controller event codes into listener callbacks. The value is narrowed to int for
     * quality, buffering time and seek time. Unlisted codes are only logged, and nothing is sent
     * once the listener has been cleared.
     */
    private void dispatchProgress(int state, long value) {
        Logger.debug("VideoTest", "progress: " + state);
        if (this.listener != null) {
            switch (state) {
                case 700:
                    this.listener.onLoadTime(value);
                    return;
                case 706:
                    // The low-bandwidth and ready notices depend on the app setting, while the
                    // start-bytes time for event 708 is always sent.
                    if (AppSettings.isVideoEventsEnabled()) {
                        this.listener.onLowBandwidth();
                        return;
                    }
                    return;
                case 708:
                    this.listener.onStartBytes(this.engine.getTestTime());
                    if (AppSettings.isVideoEventsEnabled()) {
                        this.listener.onReady();
                        return;
                    }
                    return;
                case 709:
                    this.listener.onFinalBytes(this.engine.getTestTime());
                    return;
                case 712:
                    this.listener.onDownloadStarted();
                    return;
                case 713:
                    this.listener.onDownloadStopped();
                    return;
                case 714:
                    this.listener.onPaused();
                    return;
                case 715:
                    this.listener.onResumed();
                    return;
                case 716:
                    this.listener.onQualityChanged((int) value);
                    return;
                case 717:
                    this.listener.onBufferingTime((int) value);
                    return;
                case 718:
                    this.listener.onBufferDuration(value);
                    return;
                case 719:
                    this.listener.onDownloadTime(value);
                    return;
                case 720:
                    this.listener.onPlayTime(value);
                    return;
                case 721:
                    this.listener.onSeekTime((int) value);
                    return;
                case 722:
                    this.listener.onCancelled(this.engine.getTestTime(), VideoCancelReason.CANCELED_TIMEOUT);
                    return;
                case 723:
                case 725:
                    this.listener.onCancelled(this.engine.getTestTime(), VideoCancelReason.CANCELED_ERROR);
                    return;
                case 724:
                    this.listener.onUploadTime(value);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Event 602 resumes simply by running the next pending step.
     */
    private void resumeTest() {
        runNextStep();
    }

    /**
     * Builds a result even when the controller has none, in which case the listener gets a
     * VideoTestResult with default fields. Afterwards the controller's listener and queued
     * messages are cleared and this listener is dropped, so it gets at most one result.
     */
    private void finishTest() {
        this.testResult = new VideoTestResult();
        RouterQueryData result = this.engine.getVideoResult();
        if (result != null) {
            this.testResult.startTime = result.getUplinkBitrate();
            this.testResult.endTime = result.getDownlinkBitrate();
            this.testResult.minValue = result.getErrorCode();
            this.testResult.initialBuffer = result.getLatencyMs();
            ConnectionType qualityResult = result.getConnectionType();
            // The two quality fields keep their defaults when the result has no connection type.
            if (qualityResult != null) {
                this.testResult.maxValue = qualityResult.getPlaybackQuality();
                this.testResult.avgValue = qualityResult.getMaxQuality();
            }
            this.testResult.label = result.getDeviceModel();
            this.testResult.ratio = result.getTimestamp();
            this.testResult.stallTime = result.getElapsedTime();
            this.testResult.count = result.getRetryCount();
            this.testResult.samples = result.getSignalStrength();
        }
        if (this.listener != null) {
            this.listener.onResult(this.testResult);
        }
        this.engine.clearListener();
        this.engine.clearMessages();
        this.listener = null;
    }

    /**
     * Reads the controller's current video result each time, so it returns -1 while none exists.
     */
    public long getDuration() {
        if (this.engine.getVideoResult() != null) {
            return this.engine.getVideoResult().getSignalStrength();
        }
        return -1;
    }

    /**
     * Returns -1 when there is no result or it has no connection type; getMaxQuality follows the
     * same rule.
     */
    public int getPlaybackQuality() {
        if (this.engine.getVideoResult() == null || this.engine.getVideoResult().getConnectionType() == null) {
            return -1;
        }
        return this.engine.getVideoResult().getConnectionType().getPlaybackQuality();
    }

    public int getMaxQuality() {
        if (this.engine.getVideoResult() == null || this.engine.getVideoResult().getConnectionType() == null) {
            return -1;
        }
        return this.engine.getVideoResult().getConnectionType().getMaxQuality();
    }

    /**
     * The URL is the app's base video string followed by the id, the quality comes from app
     * settings, and label becomes the video reference.
     */
    public void startVideoTest(String videoId, String label) {
        runVideoTest(buildVideoUri(videoId), VideoQuality.fromCode(AppSettings.getVideoQualityCode()), label);
    }

    private Uri buildVideoUri(String videoId) {
        return Uri.parse(context.getString(R.string.ro_video_url) + videoId);
    }

    public void runVideoTest(Uri videoUri, VideoQuality videoQuality, String deviceModel) {
        // Resetting finished lets the new run reach finish or a reasoned cancel again; the
        // controller is configured before the base test starts.
        this.finished = false;
        this.engine.setVideoUri(videoUri, true);
        this.engine.setVideoOption(videoQuality);
        this.engine.setVideoReference(deviceModel);
        super.start();
    }
}
