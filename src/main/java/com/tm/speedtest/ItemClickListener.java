package com.tm.speedtest;

import android.view.View;
import android.widget.AdapterView;

import com.tm.activities.TestHistoryDetailActivity;

/**
 * Opens the detail of the result tapped in the history list.
 */
final class ItemClickListener implements AdapterView.OnItemClickListener {

    private final HistoryActivity activity;

    ItemClickListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.startActivity(TestHistoryDetailActivity.createIntent(activity, activity.adapter.getItem(position)));
    }
}
