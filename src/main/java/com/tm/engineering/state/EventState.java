package com.tm.engineering.state;

import android.os.Handler;
import android.widget.ProgressBar;

import com.tm.engineering.gui.SettingsLayoutProgressBar;

/**
 * States that the engineering screens show for their test sequence.
 */
public final class EventState {

    public static final int IDLE = 0;
    public static final int SCHEDULED = 1;
    public static final int RUNNING = 2;
    public static final int FINISHED = 3;
    public static final int FAILED = 4;
    public static final int CANCELLED = 5;

    private EventState() {
    }

    /**
     * Shows the state in the screen's progress row. While a sequence is on, the screen's tick
     * (message 0 of its handler) counts down to the next start; after a run it resumes 3 s later,
     * so that the outcome stays readable.
     *
     * @param running what runs, shown while the state is RUNNING
     * @param sequenceOn whether the sequence goes on after a run
     */
    public static void show(int state, SettingsLayoutProgressBar row, Handler ticks, String running, boolean sequenceOn) {
        ticks.removeMessages(0);
        ProgressBar bar = row.getProgressBar();
        switch (state) {
            case SCHEDULED:
                row.clearAnimation();
                ticks.sendEmptyMessage(0);
                break;
            case RUNNING:
                row.clearAnimation();
                bar.setIndeterminate(true);
                row.setSummary(running);
                break;
            case FINISHED:
            case FAILED:
            case CANCELLED:
                row.completeWithBlink();
                row.setSummary(state == FINISHED ? "Last test finished" : state == FAILED ? "Last test failed" : "Last test cancelled");
                if (sequenceOn) {
                    ticks.sendEmptyMessageDelayed(0, 3000);
                }
                break;
            default:
                row.clearAnimation();
                bar.setIndeterminate(false);
                row.setProgress(0);
                row.setSummary("Idle");
                break;
        }
    }
}
