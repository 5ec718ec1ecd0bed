/*
 * Runs one video speed test and feeds its progress to a view. startTest shows network info, builds
 * a VideoSpeedTest with this object as its listener and starts it. The listener callbacks then
 * forward each figure to a view method, and the flags cancelled, finished and paused track the run
 * so visibility changes and late results are handled. After onDestroy the view, context and test
 * are null, and every callback that touches the view checks for that first.
 */
package com.tm.speedtest;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.SurfaceHolder;

import com.tm.cell.CellLocation2;
import com.tm.monitoring.CoreMediator;
import com.tm.network.NetworkTypes;
import com.tm.system.ConnectivityUtil;
import com.tm.video.VideoSpeedTest;
import com.tm.video.VideoTestBuilder;
import com.tm.video.VideoTestListener;
import com.tm.video.VideoTestResult;
import com.tm.stlib.ROSpeedTestListener;

public class VideoTestPresenter implements VideoTestContract.VideoTestPresenterContract, VideoTestListener {

    private static final String TAG = "g";

    private VideoTestContract.VideoTestView view;

    private Context context;

    private VideoSpeedTest videoTest;

    /**
     * Set by onCancelled and cleared by onStartBytes. While it is set, onResult shows nothing and
     * visibility changes no longer cancel.
     */
    private boolean cancelled = false;

    /**
     * Set by onFinalBytes and cleared by onStartBytes; it stops onVisibilityChanged from
     * cancelling a completed run.
     */
    private boolean finished = false;

    /**
     * Holds the last isVisible value passed while a run was active; onCancelled uses it to choose
     * between showFinished and showCancelled.
     */
    private boolean paused = false;

    /**
     * Value received by onStartBytes, which onResult later shows as the test uid.
     */
    private long startTime;

    public VideoTestPresenter(@NonNull VideoTestContract.VideoTestView videoTestFragment,
                              @NonNull Context context) {
        this.view = videoTestFragment;
        this.context = context;
    }

    @Override
    public boolean startTest(SurfaceHolder surfaceHolder, String videoUrl, String label) {
        view.setLoading(true);
        reportDeviceInfo();
        // Returns false when building or starting throws; the exception is reported, not rethrown.
        boolean started = true;
        try {
            this.videoTest = new VideoTestBuilder(context, surfaceHolder, this).build();
            videoTest.startVideoTest(videoUrl, label);
        }
        catch (Exception e) {
            CoreMediator.reportException(e);
            started = false;
        }
        return started;
    }

    private void reportDeviceInfo() {
        // A mobile connection shows cell info and the current network type name. Any other
        // connection calls showMobileNetwork, and no connection passes an empty name.
        if (ConnectivityUtil.isMobileConnected()) {
            final CellLocation2 cellLocation = ConnectivityUtil.getCellLocation();
            view.showDeviceInfo(cellLocation.getCellInfo(), NetworkTypes.getTypeName(NetworkTypes.getCurrentType()));
        } else if (ConnectivityUtil.isConnected()) {
            view.showMobileNetwork();
        } else {
            view.showNetworkName("");
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // Acts only during a run. paused takes isVisible and the test is cancelled either way, so
        // onCancelled later shows finished if the view was visible and cancelled if it was hidden.
        if (videoTest != null && !cancelled && !finished) {
            this.paused = isVisible;
            videoTest.cancel();
        }
    }

    @Override
    public void onDestroy() {
        // Drops all references, so later callbacks find a null view and return early.
        this.context = null;
        this.view = null;
        this.videoTest = null;
    }

    @Override
    public void onReady() {
        Log.d(TAG, "onYoutubeStreamQueryStart()");
    }

    @Override
    public void onLowBandwidth() {
        Log.d(TAG, "onYoutubeStreamQueryEnd()");
    }

    @Override
    public void onLoadTime(long time_ms) {
        Log.d(TAG, "onVideoLoaded(): loadTime_ms = [" + time_ms + "]");
        // View and test are nulled together in onDestroy, so this check also keeps the videoTest
        // calls below from running on null.
        if (view == null) {
            Log.e(TAG, "onVideoLoaded: view is already released!");
            return;
        }
        view.showLoadTime(time_ms);

        // Quality and elapsed time restart at 0 for the new playback.
        view.showVideoQuality(0);
        view.showElapsedTime(0);

        view.setLoading(false);
        // The size is shown only when both values are positive, with playback quality as width and
        // max quality as height; 1280 and 720 give "1280x720".
        if (videoTest.getPlaybackQuality() > 0 && videoTest.getMaxQuality() > 0) {
            view.setVideoSize(videoTest.getPlaybackQuality(), videoTest.getMaxQuality());
            view.showVideoSize(videoTest.getPlaybackQuality() + "x" + videoTest.getMaxQuality());
        } else {
            Log.e(TAG, "onVideoLoaded(): illegal video size reported");
        }
        // The test's duration is what gets passed as download speed.
        view.showDownloadSpeed(videoTest.getDuration());
    }

    @Override
    public void onDownloadStarted() {
        Log.d(TAG, "onVideoTransferStart()");
    }

    @Override
    public void onDownloadStopped() {
        Log.d(TAG, "onVideoTransferEnd()");
        if (view != null) {
            view.showTransferDone();
        }
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onVideoPlaybackStart()");
    }

    @Override
    public void onResumed() {
        Log.d(TAG, "onVideoPlaybackEnd()");
    }

    @Override
    public void onQualityChanged(int quality) {
        // The quality value is shown as buffering progress.
        if (view != null) {
            view.showBufferingProgress(quality);
        }
    }

    @Override
    public void onBufferingTime(int pctg) {
        // The percentage is shown as playback time.
        if (view != null) {
            view.showPlaybackTime(pctg);
        }
    }

    @Override
    public void onBufferDuration(long totalBufferingTime_ms) {
        // The total buffering time goes to showPing.
        if (view != null) {
            view.showPing(totalBufferingTime_ms);
        }
    }

    @Override
    public void onUploadTime(long startTime_ms) {
        // The start time goes to the playback position display.
        if (view != null) {
            view.showPlaybackPosition(startTime_ms);
        }
    }

    @Override
    public void onDownloadTime(long totalTransferedBytes) {
        // The transferred byte total goes to the upload speed display.
        if (view != null) {
            view.showUploadSpeed(totalTransferedBytes);
        }
    }

    @Override
    public void onPlayTime(long elapsedTime_ms) {
        if (view != null) {
            view.showElapsedTime(elapsedTime_ms);
            // Every update past 5000 ms calls showPlaybackStarted again, so the view must cope
            // with repeats.
            if (elapsedTime_ms > 5000) {
                view.showPlaybackStarted();
            }
        }
    }

    @Override
    public void onSeekTime(int quality) {
        // The seek callback's value is shown as video quality.
        if (view != null) {
            view.showVideoQuality(quality);
        }
    }

    @Override
    public void onFinalBytes(long totalRTTs_ns) {
        Log.d(TAG, "onVideoTestDidFinish(): " + totalRTTs_ns);
        // Stops onVisibilityChanged from cancelling after the run is done.
        finished = true;
    }

    @Override
    public void onStartBytes(long bytestTransfered) {
        Log.d(TAG, "onVideoTestDidStart(): " + bytestTransfered);
        // A new run resets both flags and records this value for onResult.
        startTime = bytestTransfered;
        finished = false;
        cancelled = false;
        if (view != null) {
            view.showTestStarted();
        }
    }

    @Override
    public void onSkipped(ROSpeedTestListener.SkipReason reason) {
        Log.d(TAG, "onVideoTestDidNotStart() called with: reason = [" + reason + "]");
        if (view != null) {
            VideoTestContract.VideoTestView.SkipReason skipReason = mapSkipReason(reason);
            view.showSkipReason(skipReason);
        }
    }

    /**
     * Each listed library reason maps to one view reason; any other value becomes UNKNOWN.
     */
    private static VideoTestContract.VideoTestView.SkipReason mapSkipReason(ROSpeedTestListener.SkipReason skipReason) {
        switch (skipReason) {
            case DATA_COLLECTION_INACTIVE:
                return VideoTestContract.VideoTestView.SkipReason.INACTIVE;
            case DEACTIVATED_REMOTELY:
                return VideoTestContract.VideoTestView.SkipReason.KILL_SWITCH;
            case IN_ROAMING:
                return VideoTestContract.VideoTestView.SkipReason.ROAMING;
            case NETWORK_NOT_CONNECTED:
                return VideoTestContract.VideoTestView.SkipReason.NO_NETWORK;
            case MISSING_PERMISSIONS:
                return VideoTestContract.VideoTestView.SkipReason.MISSING_PERMISSIONS;
            case SERVER_NOT_AVAILABLE:
                return VideoTestContract.VideoTestView.SkipReason.SERVER_UNAVAILABLE;
            default:
                return VideoTestContract.VideoTestView.SkipReason.UNKNOWN;
        }
    }

    @Override
    public void onCancelled(long totalCancelTime, VideoSpeedTest.VideoCancelReason cancelReason) {
        Log.d(TAG, "onVideoTestDidCancel() called with: uid = [" + totalCancelTime + "], reason = [" + cancelReason + "]");
        // Set even when the view is gone, so a following onResult shows nothing.
        cancelled = true;
        if (view != null) {
            if (!paused) {
                view.setLoading(false);
                view.showCancelled();
            } else {
                view.showFinished();
            }
        }
    }

    @Override
    public void onResult(VideoTestResult videoTestResult) {
        Log.d(TAG, "onVideoTestTaskFinished(): result = [" + videoTestResult + "]");
        // A cancelled run shows no uid.
        if (!cancelled) {
            if (view != null) {
                view.showTestUid(startTime);
            }
        }
    }
}
