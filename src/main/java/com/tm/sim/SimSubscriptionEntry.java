/*
 * Adds the ICC ID to a subscription record and defines equality over the ICC ID, MCC, MNC, slot
 * and the three default-service flags. DualSimInfo compares refreshes with this equals. So a
 * change in which SIM is the default for a service counts as a change, while a new timestamp,
 * carrier name or subscription id does not.
 */
package com.tm.sim;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.SubscriptionInfo;

import com.tm.platform.ServiceLocator;

public class SimSubscriptionEntry extends SubscriptionData {
    private String iccId = "";

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    SimSubscriptionEntry(final SubscriptionInfo subscriptionInfo, final long ts) {
        super(subscriptionInfo, ts);
        // The ICC ID is read only above API 21; on API 21 it stays empty.
        if (ServiceLocator.getSdkVersion() > Build.VERSION_CODES.LOLLIPOP) {
            this.iccId = subscriptionInfo.getIccId();
        }
    }

    public String getIccId() {
        return this.iccId;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public String toSummary() {
        final StringBuilder builder = new StringBuilder(1024);
        builder.append("si").append('{');
        if (this.carrierName != null) {
            builder.append("cn").append('{').append(this.carrierName.replace("{", "(").replace("}", ")")).append('}');
        }
        builder.append("mcc").append('{').append(this.mcc).append('}');
        builder.append("mnc").append('{').append(this.mnc).append('}');
        builder.append("ssi").append('{').append(this.slotIndex).append('}');
        builder.append("sid").append('{').append(this.subscriptionId).append('}');
        builder.append('}');
        return builder.toString();
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal entries hash alike; each step
        // multiplies by a different odd constant and adds the next field, with booleans as 0 or 1.
        int hash = 2 + this.iccId.hashCode();
        hash = hash * 3 + this.mcc;
        hash = hash * 5 + this.mnc;
        hash = hash * 11 + this.slotIndex;
        hash = hash * 13 + (this.dataActive ? 1 : 0);
        hash = hash * 17 + (this.smsActive ? 1 : 0);
        hash = hash * 19 + (this.voiceActive ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SimSubscriptionEntry)) {
            return false;
        }
        final SimSubscriptionEntry that = (SimSubscriptionEntry) obj;
        return this.iccId.equals(that.iccId) && this.mcc == that.mcc && this.mnc == that.mnc && this.slotIndex == that.slotIndex && this.dataActive == that.dataActive && this.smsActive == that.smsActive && this.voiceActive == that.voiceActive;
    }
}
