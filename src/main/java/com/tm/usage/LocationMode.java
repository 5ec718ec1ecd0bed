package com.tm.usage;

/**
 * How the usage screen counts data by location; told when the user opts in from the location card.
 */
public interface LocationMode {

    void onOptInClicked();
}
