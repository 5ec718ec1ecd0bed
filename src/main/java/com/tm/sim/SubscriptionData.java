/*
 * Holds one SIM subscription's platform details plus the fields DualSimInfo fills in: the default
 * voice, SMS and data flags, the device id and its first eight characters, and the SIM serial in
 * full and shortened form. Fields are package-private; DualSimInfo writes them directly and
 * SimSubscriptionEntry reads them. describeWithIndex turns them into the braced record that is
 * logged and reported.
 */
package com.tm.sim;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.SubscriptionInfo;

import com.tm.system.SystemInfo;
import com.tm.platform.ServiceLocator;
import com.tm.util.DateHelper;

public class SubscriptionData {
    /**
     * Defaults mark unset values: empty strings, -1 for numbers, and false for flags.
     */
    String carrierName = "";
    String displayName = "";
    String countryIso = "";
    int dataRoaming = -1;
    int mcc = -1;
    int mnc = -1;
    int slotIndex = -1;
    int subscriptionId = -1;
    /**
     * The platform object's whole toString; it is not part of describeWithIndex.
     */
    String infoString = "";
    boolean voiceActive = false;
    boolean smsActive = false;
    boolean dataActive = false;
    String deviceId = "";
    String tac = "";
    /**
     * Stays -1 when the platform constructor skips filling, since only the no-argument constructor
     * uses the current time.
     */
    long timestamp = -1;
    String simId = "";
    String simIdRaw = "";

    SubscriptionData() {
        this.timestamp = SystemInfo.getCurrentTimestamp();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    SubscriptionData(final SubscriptionInfo subscriptionInfo, final long ts) {
        // Fields are copied only above API 21 with non-null info; otherwise every field, the
        // timestamp included, keeps its default. Null carrier and display names become empty
        // strings, and describeWithIndex calls replace on both.
        if (ServiceLocator.getSdkVersion() > Build.VERSION_CODES.LOLLIPOP && subscriptionInfo != null) {
            this.timestamp = ts;
            this.carrierName = subscriptionInfo.getCarrierName() == null ? "" : subscriptionInfo.getCarrierName().toString();
            this.countryIso = subscriptionInfo.getCountryIso();
            this.dataRoaming = subscriptionInfo.getDataRoaming();
            this.displayName = subscriptionInfo.getDisplayName() == null ? "" : subscriptionInfo.getDisplayName().toString();
            this.mcc = subscriptionInfo.getMcc();
            this.mnc = subscriptionInfo.getMnc();
            this.slotIndex = subscriptionInfo.getSimSlotIndex();
            this.subscriptionId = subscriptionInfo.getSubscriptionId();
            this.infoString = subscriptionInfo.toString();
        }
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }

    public int getMcc() {
        return mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public boolean isVoiceActive() {
        return voiceActive;
    }

    public boolean isSmsActive() {
        return smsActive;
    }

    public boolean isDataActive() {
        return dataActive;
    }

    public String describe() {
        // The same record with index 0, so it always starts with e0.
        return describeWithIndex(0);
    }

    /**
     * Builds "eN{v{1}ts{...}cn{...}...}" with every value in braces. Braces in the carrier and
     * display names become parentheses; other values are appended as they are. The timestamp goes through
     * DateHelper.formatHexTime.
     */
    public String describeWithIndex(int index) {
        final StringBuilder builder = new StringBuilder(1024);
        builder.append('e').append(index).append('{');
        builder.append('v').append('{').append(1).append('}');
        builder.append("ts").append('{').append(DateHelper.formatHexTime(timestamp)).append('}');
        builder.append("cn").append('{').append(carrierName.replace('{', '(').replace('}', ')')).append('}');
        builder.append("dn").append('{').append(displayName.replace('{', '(').replace('}', ')')).append('}');
        builder.append("ci").append('{').append(countryIso).append('}');
        builder.append("dr").append('{').append(dataRoaming).append('}');
        builder.append("mcc").append('{').append(mcc).append('}');
        builder.append("mnc").append('{').append(mnc).append('}');
        builder.append("ssi").append('{').append(slotIndex).append('}');
        builder.append("sid").append('{').append(subscriptionId).append('}');
        builder.append("dv").append('{').append(voiceActive ? 1 : 0).append('}');
        builder.append("dsms").append('{').append(smsActive ? 1 : 0).append('}');
        builder.append("dd").append('{').append(dataActive ? 1 : 0).append('}');
        builder.append("devid").append('{').append(deviceId).append('}');
        builder.append("tac").append('{').append(tac).append('}');
        builder.append("siid").append('{').append(simId).append('}');
        builder.append("siidr").append('{').append(simIdRaw).append('}');
        builder.append('}');
        return builder.toString();
    }
}
