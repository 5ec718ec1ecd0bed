/*
 * Fills nine view fields of a UsageFragment when constructed: two billing-cycle views, three usage
 * cards, the location-traffic view and three hint cards. Each field is paired with its layout id
 * and a description string passed to a Utils helper. a() nulls every field and the target, so a
 * second call throws.
 */
package com.tm.usage;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.BillingCycleView;
import com.tm.view.CardHint;
import com.tm.view.LocationTrafficView;
import com.tm.view.UsageCardView;

public class UsageFragment_ViewBinding implements Unbinder {
    private UsageFragment target;

    /**
     * The same source view supplies every field. No listeners are registered here, so unbinding
     * only has to clear fields.
     */
    public UsageFragment_ViewBinding(UsageFragment target, View source) {
        this.target = target;

        target.billingCycleViewSim1 = Utils.d(source, R.id.billingcycleSim1, "field 'billingCycleViewSim1'", BillingCycleView.class);
        target.billingCycleViewSim2 = Utils.d(source, R.id.billingcycleSim2, "field 'billingCycleViewSim2'", BillingCycleView.class);
        target.usageCardData = Utils.d(source, R.id.cardData, "field 'usageCardData'", UsageCardView.class);
        target.usageCardData2 = Utils.d(source, R.id.cardDataSim2, "field 'usageCardData2'", UsageCardView.class);
        target.usageCardWifi = Utils.d(source, R.id.cardWifi, "field 'usageCardWifi'", UsageCardView.class);
        target.locTrafficView = Utils.d(source, R.id.locTraffic, "field 'locTrafficView'", LocationTrafficView.class);
        target.usageAccessHint = Utils.d(source, R.id.usage_access_hint, "field 'usageAccessHint'", CardHint.class);
        target.invalidConfigurationHint = Utils.d(source, R.id.invalid_configuration_hint, "field 'invalidConfigurationHint'", CardHint.class);
        // The shutdown notice uses the app_shutdown_notice id even though the field is named
        // tmPlusShutdownNotice.
        target.tmPlusShutdownNotice = Utils.d(source, R.id.app_shutdown_notice, "field 'tmPlusShutdownNotice'", CardHint.class);
    }

    @Override
    public void a() {
        UsageFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            // The target is nulled first, so a repeated a() reaches the exception branch.
            this.target = null;
            target.billingCycleViewSim1 = null;
            target.billingCycleViewSim2 = null;
            target.usageCardData = null;
            target.usageCardData2 = null;
            target.usageCardWifi = null;
            target.locTrafficView = null;
            target.usageAccessHint = null;
            target.invalidConfigurationHint = null;
            target.tmPlusShutdownNotice = null;
        }
    }
}
