/*
 * Builds the three setup steps in a fixed order: cycle, limits and alarm. Each step's extended
 * flag comes from PreferenceStore, and the mode value from CoreMediator goes to the limits step as
 * its second argument.
 */
package com.tm.setup;

import com.tm.PreferenceStore;
import com.tm.monitoring.CoreMediator;

import java.util.ArrayList;
import java.util.List;

public class SetupPages {

    /**
     * Field initializers run before the constructor body, so this value is ready when
     * LimitsPageProvider receives it.
     */
    private boolean isExtended = CoreMediator.getInstance().isExtended();
    private List<PageProvider> mPages = new ArrayList<>();


    public SetupPages() {
        mPages.add(new CyclePageProvider(PreferenceStore.getTimeViewState()));
        mPages.add(new LimitsPageProvider(PreferenceStore.getUsageViewState(),isExtended));
        mPages.add(new AlarmPageProvider(PreferenceStore.getAlarmViewState()));
    }
    
    

    public List<PageProvider> getPages() {
        return mPages;
    }

    public boolean isExtended() {
        return isExtended;
    }
}
