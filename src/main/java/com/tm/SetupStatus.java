package com.tm;

/**
 * Whether the setup wizard is still due: the wizard flag that TMActivity's start routing reads.
 */
public final class SetupStatus {

    private SetupStatus() {
    }

    public static boolean isSetupRequired() {
        return PreferenceStore.getWizardShow();
    }
}
