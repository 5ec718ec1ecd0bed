/*
 * Declares how a screen reports the app section it belongs to and tests a given section through
 * accepts.
 */
package com.tm.activities;

public interface SectionHost {

    boolean accepts(Section section);

    Section getSection();

    enum Section {
        INVALID,
        SPEED,
        USAGE,
        APPS,
        QUALITY,
        DEVICE,
        TASKS,
        SETTINGS,
        DEBUG,
    }
}
