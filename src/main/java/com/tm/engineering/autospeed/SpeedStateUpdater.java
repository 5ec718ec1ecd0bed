package com.tm.engineering.autospeed;

import android.view.View;

import com.tm.autotest.TestTask;
import com.tm.engineering.state.EventState;
import com.tm.prefs.local.Prefs;

/**
 * Shows a state of the automatic speed tests on the screen, on the UI thread.
 */
final class SpeedStateUpdater implements Runnable {

    private final AutomaticSpeedTestActivity activity;
    private final int message;
    private final TestTask task;

    SpeedStateUpdater(AutomaticSpeedTestActivity activity, int message, TestTask task) {
        this.activity = activity;
        this.message = message;
        this.task = task;
    }

    @Override
    public void run() {
        boolean on = Prefs.isAutoSpeedTestEnabled();
        activity.separatorView.setVisibility(on ? View.VISIBLE : View.GONE);
        String step = AutomaticSpeedTestActivity.getTaskName(task);
        EventState.show(message, activity.progressBar, activity.handler, step.isEmpty() ? "Test running" : "Running: " + step, on);
    }
}
