package com.tm.speedtest;

import android.content.DialogInterface;

import com.tm.monitoring.MeasurementStore;

/**
 * Deletes the stored results once the user confirms, and empties the list.
 */
final class DeleteConfirmListener implements DialogInterface.OnClickListener {

    private final HistoryActivity activity;

    DeleteConfirmListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MeasurementStore.getInstance().deleteSpeedTestHistory();
        activity.adapter.clear();
        activity.refreshButtons();
    }
}
