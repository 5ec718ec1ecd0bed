package com.tm.speedtest2.probe.quality;

/**
 * Size of the played video: the playback quality is its width, the maximum quality its height
 * (shown as "WxH"). 0 when unknown.
 */
public class ConnectionType {

    private final int width;
    private final int height;

    public ConnectionType(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getPlaybackQuality() {
        return width;
    }

    public int getMaxQuality() {
        return height;
    }
}
