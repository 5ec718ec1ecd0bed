/*
 * Keeps the device's SIM subscription list and whether more than one subscription is present.
 * Session ends and subscription changes each call updateSubscriptions. On API 22 and above, when
 * there is more than one subscription, it rebuilds the shared subscriptions list from
 * NetworkInfoAccess. It marks which entry holds the default data, voice and SMS subscription, adds
 * device and SIM identifiers through applyDetails and applyLine, and logs every entry when the set
 * differs from the previous refresh. The query methods and appendTo only read that state, so they
 * report what the last refresh left, or empty values before any refresh has run.
 */
package com.tm.sim;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.Nullable;
import android.telephony.SubscriptionInfo;

import com.tm.cell.CellSnapshot;
import com.tm.listener.PhoneStateEvents;
import com.tm.listener.SessionListener;
import com.tm.listener.SubscriptionListener;
import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkInfoAccess;
import com.tm.platform.api.NetworkState;
import com.tm.system.SystemInfo;

import java.util.ArrayList;
import java.util.List;

public class DualSimInfo implements SubscriptionListener, SessionListener {
    /**
     * Static and shared by all instances; it is -1 until a constructor sets it, and every version
     * check in this class compares against it.
     */
    private static int apiLevel = -1;
    private boolean enabled = false;
    private String simState = "";
    private List<SimSubscriptionEntry> subscriptions = new ArrayList<>();
    /**
     * Null until the first full refresh, which makes sameSubscriptions return false, so that first
     * refresh always logs.
     */
    private List<SimSubscriptionEntry> previousSubscriptions = null;

    public DualSimInfo() {
        apiLevel = ServiceLocator.getSdkVersion();
        // Registering as a session listener makes onSessionEnded trigger a refresh, as a
        // subscription listener onSubscriptionsChanged.
        CoreMediator.getInstance().getLocationTracker().registerListener((SessionListener) this);
        CoreMediator.getInstance().getLocationTracker().registerListener((SubscriptionListener) this);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isDualSimActive() {
        // Needs API above 21 as well as enabled; on API 21 updateSubscriptions can set enabled
        // from the SIM state, yet this still returns false.
        return (apiLevel > Build.VERSION_CODES.LOLLIPOP && this.enabled);
    }

    /**
     * True when any subscription has the flag for the requested service; an empty list, or any
     * other service type, gives false.
     */
    public boolean isServiceActive(final CellSnapshot.ServiceType serviceType) {
        if (!this.subscriptions.isEmpty()) {
            for (SubscriptionData subscriptionData : subscriptions) {
                if (serviceType == CellSnapshot.ServiceType.DATA && subscriptionData.isDataActive()) {
                    return true;
                }
                if (serviceType == CellSnapshot.ServiceType.VOICE && subscriptionData.isVoiceActive()) {
                    return true;
                }
                if (serviceType == CellSnapshot.ServiceType.SMS && subscriptionData.isSmsActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the live list, which updateSubscriptions clears and refills in place.
     */
    public List<SimSubscriptionEntry> getSubscriptions() {
        return subscriptions;
    }

    @Nullable
    public SubscriptionData getDataSubscription() {
        // Returns the first entry in platform list order that is flagged as the default data
        // subscription, or null when there is none; the voice and SMS lookups below search the
        // same way.
        if (this.subscriptions == null || this.subscriptions.isEmpty()) {
            return null;
        }
        for(final SimSubscriptionEntry entry : this.subscriptions) {
            if (entry.dataActive) {
                return entry;
            }
        }
        return null;
    }

    @Nullable
    public SubscriptionData getVoiceSubscription() {
        if (this.subscriptions == null || this.subscriptions.isEmpty()) {
            return null;
        }
        for(final SimSubscriptionEntry entry : this.subscriptions) {
            if (entry.voiceActive) {
                return entry;
            }
        }
        return null;
    }

    @Nullable
    public SubscriptionData getSmsSubscription() {
        if (this.subscriptions == null || this.subscriptions.isEmpty()) {
            return null;
        }
        for(final SimSubscriptionEntry entry : this.subscriptions) {
            if (entry.smsActive) {
                return entry;
            }
        }
        return null;
    }

    public void reportInfo() {
        logSubscriptions();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public synchronized void updateSubscriptions() {
        if (apiLevel > Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                // On API 21 only the SIM state is read: enabled becomes true for any non-null,
                // non-empty state name other than unknown, ignoring letter case, and no entries
                // are built.
                if (apiLevel == Build.VERSION_CODES.LOLLIPOP) {
                    NetworkState networkState = ServiceLocator.getSubscription();
                    simState = NetworkInfoAccess.simStateName(networkState.getSimState());
                    enabled = (simState != null && simState.length() > 0 && !simState.toLowerCase().equals("unknown"));
                }
                if (apiLevel > Build.VERSION_CODES.LOLLIPOP) {
                    NetworkInfoAccess networkInfoAccess = ServiceLocator.getNetworkInfo();
                    simState = networkInfoAccess.getSimState();
                    // From API 22, dual SIM means more than one subscription; with one or none,
                    // enabled turns false and the entries of an earlier refresh remain.
                    enabled = (networkInfoAccess.getSubscriptionCount() > 1);
                    if (enabled) {
                        final int defaultVoiceId = networkInfoAccess.getVoiceSubscriptionId();
                        final int defaultSmsId = networkInfoAccess.getSmsSubscriptionId();
                        final int defaultDataId = networkInfoAccess.getDataSubscriptionId();
                        final List<SubscriptionInfo> subscriptionList = networkInfoAccess.getSubscriptionInfoList();
                        if (subscriptionList != null && !subscriptionList.isEmpty()) {
                            // The list is cleared only once the platform has returned entries, so
                            // a null or empty result keeps the previous ones.
                            this.subscriptions.clear();
                            final long currentTimestamp = SystemInfo.getCurrentTimestamp();
                            final boolean userPermitted = CoreMediator.isUserPermitted();
                            for (SubscriptionInfo info : subscriptionList) {
                                final SimSubscriptionEntry simInf = new SimSubscriptionEntry(info, currentTimestamp);
                                // Each flag is set by matching the entry's id to the default for
                                // that service; with default data id 2 and voice and SMS id 1,
                                // entry 1 gets voice and SMS and entry 2 gets data.
                                simInf.dataActive = (simInf.subscriptionId == defaultDataId);
                                simInf.voiceActive = (simInf.subscriptionId == defaultVoiceId);
                                simInf.smsActive = (simInf.subscriptionId == defaultSmsId);
                                applyDetails(simInf, userPermitted);
                                applyLine(simInf);
                                this.subscriptions.add(simInf);
                            }
                            // Compared with SimSubscriptionEntry.equals, so a new timestamp alone
                            // does not cause logging.
                            if (!sameSubscriptions(this.previousSubscriptions, this.subscriptions)) {
                                logSubscriptions();
                            }
                            // A copy, because the next refresh clears the live list before
                            // comparing.
                            this.previousSubscriptions = new ArrayList<>(this.subscriptions);
                        }
                    }
                }
            }
            catch (Exception ex) {
                // Any failure is reported, and the fields keep what was set before it.
                CoreMediator.reportException(ex);
            }
        }
    }

    private void logSubscriptions() {
        if (this.subscriptions == null) {
            return;
        }
        for (final SimSubscriptionEntry simInf : this.subscriptions) {
            CoreMediator.getInstance().logEvent("SubInf", simInf.describe());
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void applyDetails(final SubscriptionData simInf, final boolean userPermitted) {
        try {
            if (apiLevel > Build.VERSION_CODES.LOLLIPOP_MR1) {
                NetworkState networkState = ServiceLocator.getSubscription();
                if (networkState == null) {
                    return;
                }
                String deviceId = networkState.getDeviceId(simInf.slotIndex);
                // tac is the first eight characters of the device id, or empty when there is none;
                // it is stored whether or not the user permitted it, unlike deviceId and simId.
                simInf.tac = (deviceId != null && deviceId.length() > 0) ? deviceId.substring(0, 8) : "";
                if (userPermitted) {
                    simInf.deviceId = deviceId;
                    simInf.simId = networkState.getSimSerialNumber(simInf.subscriptionId);
                }
            }
        }
        catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
    }

    private void applyLine(final SubscriptionData simInf) {
        try {
            NetworkState networkState = ServiceLocator.getSubscription();
            if (networkState == null) {
                return;
            }
            final String simId = networkState.getSimSerialNumber(simInf.subscriptionId);
            // simIdRaw drops the last six characters, so a 20-character serial keeps its first 14;
            // serials of six characters or fewer leave it unchanged.
            if (simId != null && simId.length() > 6) {
                simInf.simIdRaw = simId.substring(0, simId.length() - 6);
            }
        }
        catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
    }

    /**
     * Writes dualSIMInf{v{1}ds{0 or 1}dst{state}...}; a null builder is left alone.
     */
    public void appendTo(final StringBuilder builder) {
        if (builder != null) {
            builder.append("dualSIMInf").append('{');
            builder.append('v').append('{').append(1).append('}');
            builder.append("ds").append('{').append(this.enabled ? 1 : 0).append('}');
            builder.append("dst").append('{').append(this.simState).append('}');

            // Entries, numbered e0, e1 and so on, follow only when enabled.
            if (this.enabled && !this.subscriptions.isEmpty()) {
                for(int i = 0; i < this.subscriptions.size(); i++) {
                    builder.append(this.subscriptions.get(i).describeWithIndex(i));
                }
            }
            builder.append('}');
        }
    }

    /**
     * Screen-on does not affect subscriptions, so nothing is done here.
     */
    @Override
    public void onScreenOn(PhoneStateEvents.StateChange stateChange) {
    }

    @Override
    public void onSubscriptionsChanged() {
        updateSubscriptions();
    }

    @Override
    public void onSessionEnded(PhoneStateEvents.StateChange stateChange) {
        updateSubscriptions();
    }

    private boolean sameSubscriptions(List<SimSubscriptionEntry> subs1, List<SimSubscriptionEntry> subs2) {
        // Order does not matter: the sizes must be equal and every old entry must be found among
        // the new ones; either list being null gives false.
        return subs2 != null && subs1 != null && subs2.size() == subs1.size() && subs2.containsAll(subs1);
    }
}
