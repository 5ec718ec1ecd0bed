package com.tm.speedtest.probe.video;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Size;

/**
 * A video the video test plays.
 */
public abstract class VideoSource {

    @Nullable
    private Size resolution;

    /**
     * Size of the video, null until the player knows it.
     */
    @Nullable
    public Size getResolution() {
        return resolution;
    }

    public void setResolution(@Nullable Size resolution) {
        this.resolution = resolution;
    }

    /**
     * Container format, "" when unknown.
     */
    @NonNull
    public abstract String getFormat();
}
