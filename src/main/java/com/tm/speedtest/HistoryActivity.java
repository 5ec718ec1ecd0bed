/*
 * Screen listing stored speed-test results, with buttons to open a map, export to CSV, and clear
 * the history after confirmation. onCreate attaches an empty adapter and posts the load to the
 * list's message queue. loadHistory then fills the adapter, notes the entry matching the launch
 * intent's timestamp when the "toogle" extra is true, and scrolls to it through another posted
 * task. refreshButtons dims and disables export and delete while the list is empty; it runs both
 * on resume and after loading.
 */
package com.tm.speedtest;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evnedex.tmplus.R;
import com.tm.monitoring.MeasurementStore;
import com.tm.speedtest2.model.NetworkType;
import com.tm.speedtest2.model.NetworkType;
import com.tm.tracking.ActivityTracker;
import com.tm.util.ConfirmationDialog;
import com.tm.util.DialogHelper;
import com.tm.util.settings.CsvExporter;

public final class HistoryActivity extends ListActivity {

    HistoryAdapter adapter;
    ListView listView;
    /**
     * Set from the "toogle" extra. highlightIndex stays 0 unless a stored result's timestamp
     * equals the "time" extra.
     */
    boolean highlight;
    int highlightIndex;

    /**
     * Opacity comes from setAlpha on newer versions and from a white SRC_IN color filter
     * otherwise. The alpha byte of #CCFFFFFF is 204 and of #4DFFFFFF is 77, so both paths give the
     * same levels. The map button stays at 204 in every case; export and delete drop to 77 and
     * stop taking clicks when the list is empty.
     */
    final void refreshButtons() {
        ImageView imageView1 = (ImageView) findViewById(R.id.evnedex_speedtest_map_iv);
        ImageView imageView2 = (ImageView) findViewById(R.id.evnedex_speedtest_export_iv);
        ImageView imageView3 = (ImageView) findViewById(R.id.evnedex_speedtest_delete_iv);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            imageView1.setAlpha(204);

            if (listView.getCount() > 0) {
                imageView2.setAlpha(204);
                imageView3.setAlpha(204);
            } else {
                imageView2.setAlpha(77);
                imageView3.setAlpha(77);
            }
        } else {
            imageView1.setColorFilter(Color.parseColor("#CCFFFFFF"), PorterDuff.Mode.SRC_IN);

            if (listView.getCount() > 0) {
                imageView2.setColorFilter(Color.parseColor("#CCFFFFFF"), PorterDuff.Mode.SRC_IN);
                imageView3.setColorFilter(Color.parseColor("#CCFFFFFF"), PorterDuff.Mode.SRC_IN);
            } else {
                imageView2.setColorFilter(Color.parseColor("#4DFFFFFF"), PorterDuff.Mode.SRC_IN);
                imageView3.setColorFilter(Color.parseColor("#4DFFFFFF"), PorterDuff.Mode.SRC_IN);
            }
        }

        if (listView.getCount() > 0) {
            findViewById(R.id.evnedex_speedtest_export).setClickable(true);
            findViewById(R.id.evnedex_speedtest_delete).setClickable(true);
        } else {
            findViewById(R.id.evnedex_speedtest_export).setClickable(false);
            findViewById(R.id.evnedex_speedtest_delete).setClickable(false);
        }
    }

    // Fills the list with the stored results and remembers the entry whose
    // timestamp matches the "time" extra, if highlighting was requested.
    static void loadHistory(HistoryActivity activity) {
        NetworkType[] results = MeasurementStore.getInstance().getSpeedTestHistory();
        // Notification is off during the loop and a single notifyDataSetChanged follows, so the
        // list is refreshed once after all results are added.
        activity.adapter.setNotifyOnChange(false);
        Intent intent = activity.getIntent();
        long time = intent.getLongExtra("time", 0L);
        activity.highlight = intent.getBooleanExtra("toogle", false);

        for (int i = 0; i < results.length; i++) {
            // If several results share the timestamp, the last one wins.
            if (activity.highlight && results[i].getTimestamp() == time) {
                activity.highlightIndex = i;
            }
            activity.adapter.add(results[i]);
        }

        activity.adapter.setNotifyOnChange(true);
        activity.adapter.notifyDataSetChanged();
        // Buttons are refreshed here because onResume may have run before the list had any
        // entries.
        activity.refreshButtons();

        if (activity.highlight) {
            activity.listView.post(new ScrollToHighlightTask(activity));
        }
    }

    public final void deleteData(View view) {
        ConfirmationDialog confirmationDialog = new ConfirmationDialog();
        confirmationDialog.setTitle(getString(R.string.evnedex_general_warning_hint));
        confirmationDialog.setMessage(getString(R.string.evnedex_speedo_history_clear_confirm));
        confirmationDialog.setOnConfirmListener(new DeleteConfirmListener(this));
        confirmationDialog.setStyle(DialogHelper.getDefaultStyle());
        DialogHelper.show(this, confirmationDialog);
    }

    public final void exportData(View view) {
        new CsvExporter(getApplicationContext()).exportSpeedTests();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test_history_list);
        listView = getListView();
        adapter = new HistoryAdapter(this);
        listView.setAdapter(adapter);
        // Posting defers the load until after onCreate returns; it then runs on the main thread.
        listView.post(new LoadHistoryTask(this));
        listView.setOnItemClickListener(new ItemClickListener(this));

    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected final void onResume() {
        super.onResume();
        refreshButtons();
        ActivityTracker.getTracker(this).track();
    }

    public final void showMap(View view) {
        startActivity(new Intent(getApplicationContext(), HistoryMapActivity.class));
    }

}
