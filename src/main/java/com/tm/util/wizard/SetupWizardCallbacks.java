package com.tm.util.wizard;

/**
 * Interface for callbacks from setup wizard
 */
public interface SetupWizardCallbacks {

    void onWizardNext();

    void onWizardBack();
}
