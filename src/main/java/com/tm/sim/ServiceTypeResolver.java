/*
 * Decides which of voice, data and SMS a cell location serves on this device. Without an active
 * dual-SIM state, every cell gets all three. On API 24 and above, the cell's operator code is
 * compared with the network operator of the NetworkState objects for data, voice and SMS. Below
 * that, the cell's MCC and MNC are matched against the subscriptions held by DualSimInfo.
 */
package com.tm.sim;

import android.os.Build;
import android.support.annotation.NonNull;

import com.tm.cell.CellSnapshot;
import com.tm.cell.CellLocation2;
import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkState;

import java.util.HashSet;

public class ServiceTypeResolver {
    @NonNull
    public static HashSet<CellSnapshot.ServiceType> getServices(final CellLocation2 cellLocation) {
        final HashSet<CellSnapshot.ServiceType> serviceSet = new HashSet<>();
        final DualSimInfo dualSimInfo = CoreMediator.getInstance().getDualSimInfo();
        // When DualSimInfo is missing or dual SIM is inactive, a cell is treated as carrying every
        // service.
        if (dualSimInfo == null || !dualSimInfo.isDualSimActive()) {
            serviceSet.add(CellSnapshot.ServiceType.VOICE);
            serviceSet.add(CellSnapshot.ServiceType.DATA);
            serviceSet.add(CellSnapshot.ServiceType.SMS);
        }
        else if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.N) {
            return getServicesByOperator(cellLocation.getOperatorCode());
        }
        else {
            return getServicesByCell(cellLocation.getMcc(), cellLocation.getMnc());
        }
        return serviceSet;
    }

    @NonNull
    private static HashSet<CellSnapshot.ServiceType> getServicesByOperator(final String oc) {
        final HashSet<CellSnapshot.ServiceType> serviceSet = new HashSet<>();
        final NetworkState connectionQueries = ServiceLocator.getDataQueries();
        // Each service is added on its own, so one operator can get several; when none match, the
        // set stays empty, as this path has no all-three fallback.
        if (connectionQueries != null && oc.equals(connectionQueries.getNetworkOperator())) {
            serviceSet.add(CellSnapshot.ServiceType.DATA);
        }
        final NetworkState voiceQueries = ServiceLocator.getVoiceQueries();
        if (voiceQueries != null && oc.equals(voiceQueries.getNetworkOperator())) {
            serviceSet.add(CellSnapshot.ServiceType.VOICE);
        }
        final NetworkState smsQueries = ServiceLocator.getSmsQueries();
        if (smsQueries != null && oc.equals(smsQueries.getNetworkOperator())) {
            serviceSet.add(CellSnapshot.ServiceType.SMS);
        }
        return serviceSet;
    }

    @NonNull
    private static HashSet<CellSnapshot.ServiceType> getServicesByCell(final int mcc, final int mnc) {
        final DualSimInfo dualSimInfo = CoreMediator.getInstance().getDualSimInfo();
        final HashSet<CellSnapshot.ServiceType> serviceSet = new HashSet<>();
        if (dualSimInfo != null) {
            for (SubscriptionData subscriptionData : dualSimInfo.getSubscriptions()) {
                if (subscriptionData.getMcc() != mcc || subscriptionData.getMnc() != mnc) {
                    continue;
                }
                if (subscriptionData.isDataActive()) {
                    serviceSet.add(CellSnapshot.ServiceType.DATA);
                }
                // Voice is added for a matching entry if it is the default voice subscription or
                // if no subscription is, and SMS likewise. Example: SIM A 262/1 is default data
                // and SIM B 262/2 is default voice and SMS; cell 262/1 gives {DATA}, and cell
                // 262/2 gives {VOICE, SMS}.
                if (subscriptionData.isVoiceActive() || !dualSimInfo.isServiceActive(CellSnapshot.ServiceType.VOICE)) {
                    serviceSet.add(CellSnapshot.ServiceType.VOICE);
                }
                if (subscriptionData.isSmsActive() || !dualSimInfo.isServiceActive(CellSnapshot.ServiceType.SMS)) {
                    serviceSet.add(CellSnapshot.ServiceType.SMS);
                }
                // A matching entry that contributed nothing marks the cell as not in service.
                if (serviceSet.isEmpty()) {
                    serviceSet.add(CellSnapshot.ServiceType.NOT_IN_SERVICE);
                }
            }
        }
        // No entry matched the cell's MCC and MNC, for example cell 262/3 above, so all three
        // services are assumed.
        if (serviceSet.isEmpty()) {
            serviceSet.add(CellSnapshot.ServiceType.VOICE);
            serviceSet.add(CellSnapshot.ServiceType.DATA);
            serviceSet.add(CellSnapshot.ServiceType.SMS);
        }
        return serviceSet;
    }
}
