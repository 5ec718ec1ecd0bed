package com.tm.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.evnedex.tmplus.R;
import com.tm.adapter.TaskManagerAdapter;
import com.tm.ui.ProcessInfo;
import com.tm.util.TrafficFormat;
import com.tm.util.taskkiller.TaskActionModeCallback;
import com.tm.util.taskkiller.TaskKiller;

import java.util.ArrayList;
import java.util.List;

/**
 * Tasks section: lists the running background and service processes of other apps and ends the
 * ones selected. The footer offers it only below API 21, where the running processes can be
 * listed.
 */
public class TaskManagerActivity extends TMActivity implements TaskKiller.TaskKillCallback,
        TaskActionModeCallback.TaskActionListener {

    private final MultiSelector multiSelector = new MultiSelector();
    private TaskManagerAdapter adapter;
    private TaskActionModeCallback actionModeCallback;
    private TextView summary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_manager);

        summary = findViewById(R.id.task_summary);
        RecyclerView tasks = findViewById(R.id.rv_tasks);
        tasks.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TaskManagerAdapter(this, new ArrayList<ProcessInfo>(), multiSelector);
        tasks.setAdapter(adapter);
        actionModeCallback = new TaskActionModeCallback(multiSelector, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TaskKiller.scanRunningTasks(this, this);
    }

    /**
     * Called by the adapter on the long click that selects the first task.
     */
    public void onSelectionModeStarted() {
        startSupportActionMode(actionModeCallback);
    }

    public void onSelectionChanged() {
        actionModeCallback.updateTitle(multiSelector.getSelectedPositions().size());
    }

    @Override
    public void onEndTasksRequested() {
        TaskKiller.killTasks(this, adapter.getSelectedTasks());
        TaskKiller.scanRunningTasks(this, this);
    }

    @Override
    public void onActionModeDestroyed() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onScanFinished(int taskCount, long totalMemory, long availableMemory) {
        summary.setText(getString(R.string.task_manager_totals, taskCount,
                TrafficFormat.formatBytes(this, totalMemory, 0),
                TrafficFormat.formatBytes(this, availableMemory, 0)));
    }

    @Override
    public void onTasksListed(List<ProcessInfo> tasks) {
        adapter.setTasks(tasks);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onScanFailed() {
        summary.setText(R.string.task_manager_summary);
        onTasksListed(new ArrayList<ProcessInfo>());
    }

    @Override
    public SectionHost.Section getSection() {
        return SectionHost.Section.TASKS;
    }
}
