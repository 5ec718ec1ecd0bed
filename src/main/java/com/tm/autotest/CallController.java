package com.tm.autotest;

/**
 * Runs a task of the automatic tests; a call controller places and ends the call of an automatic
 * call test.
 */
interface CallController {

    /**
     * Runs the task: a call controller places its call.
     */
    default void execute() {
        startCall();
    }

    // A task that places no call has none to start, end or follow.

    default void startCall() {
    }

    default void stopCall() {
    }

    default void stopListening() {
    }

    // A task that cannot wait ignores pause and resume.

    default void pause() {
    }

    default void resume() {
    }
}
