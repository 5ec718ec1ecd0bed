package com.tm.engineering.autospeed;

import android.widget.CompoundButton;

import com.tm.prefs.local.Prefs;

/**
 * Stores whether the automatic tests stream the video.
 */
final class VideoTaskListener implements CompoundButton.OnCheckedChangeListener {

    VideoTaskListener(AutomaticSpeedTestActivity activity) {
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        Prefs.setVideoTaskEnabled(checked);
    }
}
