package com.tm.autotest;

import java.util.ArrayList;
import java.util.List;

/**
 * The tasks the {@link TestManager} runs; in a periodic plan each task runs again every interval.
 */
public class TestPlan {

    public boolean periodic;

    final List<TestTask> tasks = new ArrayList<>();

    public void addTask(TestTask task) {
        tasks.add(task);
    }
}
