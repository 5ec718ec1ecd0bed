/*
 * Supplies the alarm step of the setup pages. populate builds four AlarmItems from DataPlanManager
 * in a fixed order: mobile, roaming, call and quota. Each item gets a plan's warning flag and warn
 * percent, and whether an alarm sound is on for that plan's id; the mobile and roaming items both
 * read the mobile data plan. The inherited mEnabled flag picks the extended or the simple fragment
 * for a position.
 */
package com.tm.setup;

import android.support.v4.app.Fragment;

import com.tm.fragments.wizard.SetupAlarmExtendedFragment;
import com.tm.fragments.wizard.SetupAlarmSimpleFragment;
import com.tm.util.dataplan.DataPlanManager;
import com.tm.util.notification.AlarmSoundUtils;

import java.util.ArrayList;
import java.util.List;

public class AlarmPageProvider extends PageProvider {

    /**
     * Filled by the constructor's populate call. populate appends without clearing.
     */
    private List<AlarmItem> mItems = new ArrayList<>();

    public AlarmPageProvider(boolean isExtended) {
        this.mEnabled = isExtended;

        populate();
    }

    @Override
    public Fragment getFragment(int position) {
        if (!mEnabled) {
            return SetupAlarmSimpleFragment.newInstance(position);
        } else {
            return SetupAlarmExtendedFragment.newInstance(position);
        }
    }

    public void populate() {
        DataPlanManager dataLimits = DataPlanManager.getInstance();

        // setEnabled runs before setThreshold on purpose. Disabling resets the threshold, and the
        // plan's percent then overwrites it: warning off with 80 percent ends with enabled false
        // and threshold 80.
        AlarmItem mobileItem = new AlarmItem();
        mobileItem.setEnabled(dataLimits.getMobileDataPlan().isWarnEnabled());
        mobileItem.setThreshold(dataLimits.getMobileDataPlan().getWarnPercent());
        mobileItem.setActive(AlarmSoundUtils.isAlarmSoundEnabled(dataLimits.getMobileDataPlan().getId()));
        mItems.add(mobileItem);

        AlarmItem roamingItem = new AlarmItem();
        roamingItem.setEnabled(dataLimits.getMobileDataPlan().isWarnEnabled());
        roamingItem.setThreshold(dataLimits.getMobileDataPlan().getWarnPercent());
        roamingItem.setActive(AlarmSoundUtils.isAlarmSoundEnabled(dataLimits.getMobileDataPlan().getId()));
        mItems.add(roamingItem);

        AlarmItem callItem = new AlarmItem();
        callItem.setEnabled(dataLimits.getMobileTrafficPlan().isWarnEnabled());
        callItem.setThreshold(dataLimits.getMobileTrafficPlan().getWarnPercent());
        callItem.setActive(AlarmSoundUtils.isAlarmSoundEnabled(dataLimits.getMobileTrafficPlan().getId()));
        mItems.add(callItem);

        AlarmItem quotaItem = new AlarmItem();
        quotaItem.setEnabled(dataLimits.getMobileQuotaPlan().isWarnEnabled());
        quotaItem.setThreshold(dataLimits.getMobileQuotaPlan().getWarnPercent());
        quotaItem.setActive(AlarmSoundUtils.isAlarmSoundEnabled(dataLimits.getMobileQuotaPlan().getId()));
        mItems.add(quotaItem);
    }

    public List<AlarmItem> getItems() {
        return mItems;
    }

    /**
     * Settings for one alarm row. Turning enabled off routes -1 through setThreshold, which stores
     * 0.
     */
    public class AlarmItem {

        boolean enabled;
        int threshold;
        boolean active;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;

            if (!enabled) {
                setThreshold(-1);
            }
        }

        public int getThreshold() {
            return threshold;
        }

        public void setThreshold(int threshold) {
            // -1 means unset and is stored as 0; for example, -1 becomes 0 and 75 stays 75. Other
            // negative values are kept as they are.
            if (threshold == -1) {
                this.threshold = 0;
            } else {
                this.threshold = threshold;
            }
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }
    }
}
