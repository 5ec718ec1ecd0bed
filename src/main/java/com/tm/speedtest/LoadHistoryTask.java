package com.tm.speedtest;

/**
 * Fills the history list once its view is laid out.
 */
final class LoadHistoryTask implements Runnable {

    private final HistoryActivity activity;

    LoadHistoryTask(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        HistoryActivity.loadHistory(activity);
    }
}
