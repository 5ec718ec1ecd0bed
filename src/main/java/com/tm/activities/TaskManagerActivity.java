package com.tm.activities;

import android.os.Bundle;

import com.evnedex.tmplus.R;

/**
 * Tasks section. The footer offers it only below API 21, where the running processes can be
 * listed.
 */
public class TaskManagerActivity extends TMActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_manager);
    }

    @Override
    public SectionHost.Section getSection() {
        return SectionHost.Section.TASKS;
    }
}
