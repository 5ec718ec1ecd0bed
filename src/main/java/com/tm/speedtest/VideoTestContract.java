/*
 * Declares the video test screen. The presenter starts a test on a SurfaceHolder for a video id
 * and label, reacts to visibility changes and is released on destroy. The view has one display
 * method per measured figure or test state, plus a skip reason when a test did not run.
 */
package com.tm.speedtest;

import android.view.SurfaceHolder;

public interface VideoTestContract {
    interface VideoTestView {
        /**
         * Causes for a test not running, passed to showSkipReason.
         */
        enum SkipReason {
            INACTIVE,
            KILL_SWITCH,
            NO_NETWORK,
            SERVER_UNAVAILABLE,
            ROAMING,
            MISSING_PERMISSIONS,
            /**
             * Fallback for any cause not listed above.
             */
            UNKNOWN
        }

        void showElapsedTime(long elapsedTime_ms);

        void showLoadTime(long loadTime_ms);

        void setLoading(boolean pending);

        void showVideoQuality(int quality);

        void showDownloadSpeed(long downloadSpeed);

        void showPlaybackPosition(long timestamp_ms);

        void showPing(long totalBufferingTime_ms);

        void showUploadSpeed(long transferedBytes);

        void showBufferingProgress(int pctg);

        void showPlaybackTime(long elapsedTime_ms);

        void showFinished();

        void showTransferDone();

        void showTestStarted();

        void showPlaybackStarted();

        void showTestUid(long uid);

        void showVideoSize(String size);

        void showDeviceInfo(String cellInfo, String networkTypeName);

        void showCancelled();

        void showNetworkName(String caption);

        void showMobileNetwork();

        void setVideoSize(int width, int height);

        void showSkipReason(SkipReason skipReason);

    }

    interface VideoTestPresenterContract {
        boolean startTest(SurfaceHolder holder, String videoId, String label);

        void onVisibilityChanged(boolean isVisible);

        void onDestroy();
    }

}
