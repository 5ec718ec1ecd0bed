/*
 * Creates a VideoSpeedTest from a context, a display surface and a listener, using the
 * configuration returned by SpeedTestController.getInstance. The constructor checks the context
 * and listener, then rewrites that configuration so only the video test is enabled. build checks
 * all four inputs again and throws NullPointerException naming the first one missing, in the order
 * context, listener, config, surface.
 */
package com.tm.video;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.SurfaceHolder;

import com.tm.speedtest2.SpeedTestConfig;
import com.tm.speedtest2.SpeedTestController;

public class VideoTestBuilder {
    private final Context context;
    private final SurfaceHolder surfaceHolder;
    private final VideoTestListener listener;
    private final SpeedTestConfig config;

    /**
     * A null surfaceHolder is accepted here and rejected only by build.
     */
    public VideoTestBuilder(@NonNull Context context, @NonNull SurfaceHolder surfaceHolder, @NonNull VideoTestListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Parameter context must not be null.");
        } else if (listener == null) {
            throw new IllegalArgumentException("Parameter listener must not be null.");
        } else {
            this.context = context;
            this.listener = listener;
            this.config = SpeedTestController.getInstance();
            this.surfaceHolder = surfaceHolder;
            // Runs in the constructor, so the config is already video-only before build hands it
            // to the test.
            applyDefaults();
        }
    }

    @NonNull
    public VideoSpeedTest build() {
        if (this.context == null) {
            throw new NullPointerException("Invalid null object: 'context'.");
        } else if (this.listener == null) {
            throw new NullPointerException("Invalid null object: 'listener'.");
        } else if (this.config == null) {
            throw new NullPointerException("Invalid null object: 'stConfig'.");
        } else if (this.surfaceHolder != null) {
            return new VideoSpeedTest(this.context, this.surfaceHolder, this.listener, this.config);
        } else {
            throw new NullPointerException("Invalid null object: 'surfaceHolder'.");
        }
    }

    /**
     * Disables the ping, download, upload, website, extra-step and background tests and enables
     * only the video test. With the extra step off, VideoSpeedTest plans a third step of 0 and
     * skips it.
     */
    private void applyDefaults() {
        this.config.setPingTestEnabled(false);
        this.config.setDownloadTestEnabled(false);
        this.config.setUploadTestEnabled(false);
        this.config.setWebsiteTestEnabled(false);
        this.config.setExtraStepEnabled(false);
        this.config.setBackgroundTestEnabled(false);
        this.config.setVideoTestEnabled(true);
    }
}
