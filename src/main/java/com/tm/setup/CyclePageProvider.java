/*
 * Supplies the billing-cycle step of the setup pages. It holds one CycleItem for each CycleType in
 * a list indexed by the enum's ordinal. populate copies period, start time, start day, duration
 * and end time from three DataPlanManager plans, and SIMPLE and DATA both copy the mobile data
 * plan. Every item starts disabled. selectType turns exactly one on, or none for null, and
 * findEnabledType reports the first enabled type or null. mEnabled chooses the extended or the
 * simple fragment.
 */
package com.tm.setup;

import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.Fragment;

import com.tm.fragments.wizard.SetupCycleExtendedFragment;
import com.tm.fragments.wizard.SetupCycleSimpleFragment;
import com.tm.limit.CallLimit;
import com.tm.limit.DataLimit;
import com.tm.limit.Limit;
import com.tm.limit.SmsLimit;
import com.tm.util.dataplan.DataPlanManager;

import java.util.ArrayList;
import java.util.List;

public class CyclePageProvider extends PageProvider {

    /**
     * Position i holds the item for the CycleType with ordinal i.
     */
    private List<CycleItem> mCycleItems = new ArrayList<>(CycleType.values().length);

    public CyclePageProvider(boolean isExtended) {
        this.mEnabled = isExtended;

        populate();
    }

    @Override
    public Fragment getFragment(int position) {
        if (!mEnabled) {
            return SetupCycleSimpleFragment.newInstance(position);
        } else {
            return SetupCycleExtendedFragment.newInstance(position);
        }
    }

    public void populate() {
        // Clearing first lets a repeated populate replace the items instead of appending to them.
        mCycleItems.clear();

        DataPlanManager dataLimits = DataPlanManager.getInstance();
        DataLimit mobileData = dataLimits.getMobileDataPlan();
        CallLimit voice = dataLimits.getMobileTrafficPlan();
        SmsLimit sms = dataLimits.getMobileQuotaPlan();

        CycleItem simple = new CycleItem();
        // Field mapping: period to usage, start time to firstValue, start day to count, duration
        // days to total, end time to secondValue.
        simple.setUsage(mobileData.getPeriod());
        simple.setFirstValue(mobileData.getStartTime());
        simple.setCount(mobileData.getStartDay());
        simple.setTotal(mobileData.getDurationDays());
        simple.setSecondValue(mobileData.getEndTime());
        putItem(CycleType.SIMPLE, simple);

        CycleItem data = new CycleItem();
        data.setUsage(mobileData.getPeriod());
        data.setFirstValue(mobileData.getStartTime());
        data.setCount(mobileData.getStartDay());
        data.setTotal(mobileData.getDurationDays());
        data.setSecondValue(mobileData.getEndTime());
        putItem(CycleType.DATA, data);

        CycleItem voiceItem = new CycleItem();
        voiceItem.setUsage(voice.getPeriod());
        voiceItem.setFirstValue(voice.getStartTime());
        voiceItem.setCount(voice.getStartDay());
        voiceItem.setTotal(voice.getDurationDays());
        voiceItem.setSecondValue(voice.getEndTime());
        putItem(CycleType.VOICE, voiceItem);

        CycleItem smsItem = new CycleItem();
        smsItem.setUsage(sms.getPeriod());
        smsItem.setFirstValue(sms.getStartTime());
        smsItem.setCount(sms.getStartDay());
        smsItem.setTotal(sms.getDurationDays());
        smsItem.setSecondValue(sms.getEndTime());
        putItem(CycleType.SMS, smsItem);
    }

    public CycleItem getItem(CycleType cycleType) {
        // Throws IndexOutOfBoundsException if the item has not been put. The constructor's
        // populate puts all four.
        return mCycleItems.get(cycleType.ordinal());
    }

    @Nullable
    public CycleType findEnabledType() {
        for (CycleType cycleType : CycleType.values()) {
            if (getItem(cycleType).isEnabled())
                return cycleType;
        }

        return null;
    }

    public void selectType(CycleType type) {
        // Afterwards only the given type is enabled; for example, selectType(VOICE) leaves SIMPLE,
        // DATA and SMS disabled.
        for (CycleType current : CycleType.values()) {
            getItem(current).setEnabled(current == type);
        }
    }

    @VisibleForTesting
    void putItem(CycleType type, CycleItem item) {
        int position = type.ordinal();
        if (mCycleItems.size() <= position) {
            mCycleItems.add(position, item);
        } else {
            mCycleItems.set(position, item);
        }
    }

    public enum CycleType {
        SIMPLE, DATA, VOICE, SMS;
    }

    /**
     * Plain holder for one cycle's settings; enabled defaults to false.
     */
    public static class CycleItem {

        private Limit.Period usage;
        private int count;
        private long firstValue;
        private long secondValue;
        private int total;
        private boolean enabled;

        public Limit.Period getUsage() {
            return usage;
        }

        public void setUsage(Limit.Period usage) {
            this.usage = usage;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public long getFirstValue() {
            return firstValue;
        }

        public void setFirstValue(long firstValue) {
            this.firstValue = firstValue;
        }

        public void setSecondValue(long secondValue) {
            this.secondValue = secondValue;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
