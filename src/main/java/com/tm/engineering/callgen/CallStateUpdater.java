package com.tm.engineering.callgen;

import android.view.View;

import com.tm.engineering.state.EventState;
import com.tm.prefs.local.Prefs;

/**
 * Shows a state of the call sequence on the screen, on the UI thread.
 */
final class CallStateUpdater implements Runnable {

    private final CallgeneratorActivity activity;
    private final int eventState;

    CallStateUpdater(CallgeneratorActivity activity, int eventState) {
        this.activity = activity;
        this.eventState = eventState;
    }

    @Override
    public void run() {
        if (activity.progressBar == null) {
            return;
        }
        boolean on = Prefs.getCallMode() != CallMode.OFF;
        if (activity.buttonsView != null) {
            activity.buttonsView.setVisibility(on ? View.VISIBLE : View.GONE);
        }
        EventState.show(eventState, activity.progressBar, activity.handler, "Call running", on);
    }
}
