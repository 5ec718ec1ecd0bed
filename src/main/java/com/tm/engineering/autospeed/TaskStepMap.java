package com.tm.engineering.autospeed;

/**
 * Which name {@link AutomaticSpeedTestActivity#getTaskName} gives each step: the entry at step - 1
 * is the case of its switch.
 */
final class TaskStepMap {

    static final int[] steps = {1, 2, 3, 4, 5, 6};

    private TaskStepMap() {
    }
}
