/*
 * Supplies the limits step of the setup pages. populate always adds one LimitItem from the mobile
 * data plan's limit. When the isExtended field is set, it also adds an item for the traffic plan
 * with its counter and one for the quota plan, in that order. The constructor's first argument
 * goes into mEnabled and picks the extended or simple fragment; the second, isDualSim, goes into
 * the isExtended field.
 */
package com.tm.setup;

import android.support.v4.app.Fragment;

import com.tm.fragments.wizard.SetupLimitsExtendedFragment;
import com.tm.fragments.wizard.SetupLimitsSimpleFragment;
import com.tm.monitoring.calls.billing.CallBilling;
import com.tm.util.dataplan.DataPlanManager;

import java.util.ArrayList;
import java.util.List;

public class LimitsPageProvider extends PageProvider {

    /**
     * Holds the constructor's isDualSim argument and decides whether populate adds one item or
     * three.
     */
    private boolean isExtended = false;
    private List<LimitItem> mLimits = new ArrayList<>();

    public LimitsPageProvider(boolean isExtended, boolean isDualSim) {
        this.mEnabled = isExtended;
        // Must be set before populate, which reads it.
        this.isExtended = isDualSim;

        populate();
    }

    @Override
    public Fragment getFragment(int position) {
        if (!mEnabled) {
            return SetupLimitsSimpleFragment.newInstance(position);
        } else {
            return SetupLimitsExtendedFragment.newInstance2(position);
        }
    }

    public void populate() {
        DataPlanManager dataLimits = DataPlanManager.getInstance();

        LimitItem simpleLimitItem = new LimitItem();
        simpleLimitItem.setValue(dataLimits.getMobileDataPlan().getLimit());
        mLimits.add(simpleLimitItem);

        if (isExtended) {

            LimitItem callLimitItem = new LimitItem();
            callLimitItem.setValue(dataLimits.getMobileTrafficPlan().getLimit());
            callLimitItem.setCounter(dataLimits.getMobileTrafficPlan().getCounter());
            mLimits.add(callLimitItem);

            LimitItem smsLimitItem = new LimitItem();
            smsLimitItem.setValue(dataLimits.getMobileQuotaPlan().getLimit());
            mLimits.add(smsLimitItem);
        }

    }

    public boolean isExtended() {
        return isExtended;
    }

    public List<LimitItem> getLimits() {
        return mLimits;
    }


    public class LimitItem {

        private long value;
        /**
         * Starts as a new CallBilling, so getCounter returns non-null until setCounter is given
         * null.
         */
        private CallBilling counter = new CallBilling();

        public long getValue() {
            return value;
        }

        public void setValue(long value) {
            // -1 is stored as 0, the same mapping AlarmItem uses for thresholds.
            if (value == -1) {
                this.value = 0;
            } else {
                this.value = value;
            }
        }

        public CallBilling getCounter() {
            return counter;
        }

        public void setCounter(CallBilling counter) {
            this.counter = counter;
        }
    }


}
