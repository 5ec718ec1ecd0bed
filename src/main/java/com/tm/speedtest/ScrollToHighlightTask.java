package com.tm.speedtest;

/**
 * Scrolls the history list to the highlighted result.
 */
final class ScrollToHighlightTask implements Runnable {

    private final HistoryActivity activity;

    ScrollToHighlightTask(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.listView.setSelection(activity.highlightIndex);
    }
}
