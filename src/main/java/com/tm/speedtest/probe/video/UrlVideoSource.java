package com.tm.speedtest.probe.video;

import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * A video played from a URL or a local URI; the format is taken from the file extension.
 */
public class UrlVideoSource extends VideoSource {

    private final String url;

    public UrlVideoSource(@NonNull String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @NonNull
    @Override
    public String getFormat() {
        String path = Uri.parse(url).getLastPathSegment();
        if (path != null) {
            int dot = path.lastIndexOf('.');
            if (dot >= 0 && dot < path.length() - 1)
                return path.substring(dot + 1).toLowerCase();
        }
        return "";
    }
}
