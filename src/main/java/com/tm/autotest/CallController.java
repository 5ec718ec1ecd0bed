package com.tm.autotest;

/**
 * Places and ends the call of an automatic call test.
 */
interface CallController {

    void startCall();

    void stopCall();

    void stopListening();
}
