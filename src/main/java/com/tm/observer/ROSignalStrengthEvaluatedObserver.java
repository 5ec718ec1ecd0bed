/*
 * Chooses which of two signal-strength sources to pass on: samples delivered through
 * onSignalStrengthChanged (the SSC source) and samples built from the registered cell in the
 * cell-info list (the CIC source). Every sample from either path is first added to its
 * SignalSourceState. Each source's isReliable answer for the current network class then decides
 * whether the sample goes to the SignalStrengthEvaluatedListeners and to
 * Monitor.reportSignalStrength. On a new enough SDK, a signal-strength event also re-reads the
 * cached cell-info snapshot before handling its own sample, so one event refreshes both sources.
 * The observer is hooked into the shared observer registry only while it has at least one
 * listener.
 */
package com.tm.observer;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.VisibleForTesting;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.tm.device.DeviceInfo;
import com.tm.monitoring.Monitor;
import com.tm.network.NetworkTypeResolver;
import com.tm.signal.CdmaSignalStrength;
import com.tm.signal.GsmSignalStrength;
import com.tm.signal.LteSignalStrength;
import com.tm.signal.SignalSourceState;
import com.tm.signal.SignalStrengthSample;
import com.tm.signal.WcdmaSignalStrength;
import com.tm.system.ManagerProvider;
import com.tm.system.manager.CellInfoSnapshot;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ROSignalStrengthEvaluatedObserver extends ROObservable implements
                                                                    CellInfoChangedListener,
                                                                    SignalStrengthListener {

    /**
     * Guarded by this monitor in add, remove and getListeners; dispatch iterates a copied array,
     * so a listener may add or remove itself during a callback without disturbing the current
     * loop.
     */
    private List<SignalStrengthEvaluatedListener> listeners = new ArrayList<>();
    /**
     * Collects dBm values of samples from onSignalStrengthChanged; while it is reliable, or when
     * neither source is, that path is the one that reports.
     */
    private SignalSourceState                     sscSource;
    /**
     * Collects dBm values of samples built from cell info; that path notifies only when this
     * source is reliable and the SSC source is not.
     */
    private SignalSourceState                     cicSource;

    ROSignalStrengthEvaluatedObserver() {
        tag += this.getClass().getName();
        sscSource = new SignalSourceState(true, "SSC"); // SignalStrengthChanged
        cicSource = new SignalSourceState(false, "CIC"); // CellInfoChanged
    }

    /**
     * The first listener, counted before it is added, hooks this observer into the registry for
     * both signal-strength and cell-info callbacks; a listener already present is not added twice.
     */
    public void addListener(SignalStrengthEvaluatedListener listener) {
        synchronized (this) {
            if (listenerCount() == 0) {
                Logger.debug(tag, "Register ROSignalStrengthEvaluatedChangedListener");
                Monitor.getInstance().getObserverRegistry().addListener((SignalStrengthListener) this);
                Monitor.getInstance().getObserverRegistry().addListener((CellInfoChangedListener) this);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Unregistration runs whenever the list is empty after the removal, including when the given
     * listener was never in it.
     */
    public void removeListener(SignalStrengthEvaluatedListener listener) {
        synchronized (this) {
            listeners.remove(listener);
            if (listenerCount() == 0) {
                Logger.debug(tag, "Unregister ROSignalStrengthEvaluatedChangedListener");
                Monitor.getInstance().getObserverRegistry().removeListener((SignalStrengthListener) this);
                Monitor.getInstance().getObserverRegistry().removeListener((CellInfoChangedListener) this);
            }
        }
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfos) {
        // The snapshot only supplies the cell location here, used to match an LTE cell by id when
        // no cell reports itself registered; with no snapshot the location is null and the id
        // stays 0.
        CellInfoSnapshot cellInfoSnapshot = ManagerProvider.getCellInfoSnapshot();
        updateFromCellInfo(cellInfos, cellInfoSnapshot != null ? cellInfoSnapshot.getCellLocation() : null, "CIC");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onSignalStrengthChanged(SignalStrengthSample sss) {
        // Refreshing from the cached cell info first lets the CIC source record a value, and
        // possibly notify, before this event's own sample is judged below.
        CellInfoSnapshot cellInfoSnapshot = ManagerProvider.getCellInfoSnapshot();

        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfoSnapshot != null) { // JELLY_BEAN_MR2
            updateFromCellInfo(cellInfoSnapshot.getAllCellInfo(), cellInfoSnapshot.getCellLocation(), "SSC");
        }

        // The sample is recorded even when it is not forwarded, so SSC reliability keeps being
        // measured while the cell-info path is in use.
        applySample(sss, sscSource);

        int networkTypeInitial = NetworkTypeResolver.getNetworkType();
        // Reliability is judged per network class ordinal, not per raw network type.
        int networkType = NetworkTypeResolver.getNetworkClass(networkTypeInitial).ordinal();

        // The condition reduces to "SSC unreliable and CIC reliable", the same test
        // updateFromCellInfo uses to notify, so the SSC sample is dropped only when the cell-info
        // path is the one allowed to report; when both sources are unreliable the SSC sample is
        // still forwarded.
        if (!sscSource.isReliable(networkType)
            && (sscSource.isReliable(networkType) || cicSource.isReliable(networkType))) {
            Logger.debug(tag, "signal strength source is not usable");
        } else {
            Logger.debug(tag, "update signal level by signal strength source");
            notifySignalLevel(sss);
        }
    }

    /**
     * Builds a sample from the serving cell: first any entry flagged registered, mapped by its
     * concrete type to the matching sample class; otherwise, only on LTE, the LTE entry whose
     * identity equals the current cid. An entry of another CellInfo subtype, or no match, yields
     * no sample, and nothing is recorded or sent.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void updateFromCellInfo(List<CellInfo> cellInfos, CellLocation cellLocation, String caller) {

        Logger.debug(tag, "update cell info by caller: " + caller);

        if (cellInfos != null && (cellInfos.size() > 0)) {

            Logger.debug(tag, "number of cell info objects: " + cellInfos.size());

            int networkType = NetworkTypeResolver.getNetworkType();

            // Stays 0 when the location is missing or not a GsmCellLocation, in which case the LTE
            // fallback looks for a cell whose getCi() is 0.
            int cid = 0;
            if (cellLocation != null) {
                Logger.debug(tag, "current cell location: " + cellLocation.toString());

                if (cellLocation instanceof GsmCellLocation) {
                    // The mask keeps the low 28 bits, so a cid of -1 becomes 268435455 while a
                    // non-negative value up to 0xFFFFFFF is unchanged.
                    cid = ((GsmCellLocation) cellLocation).getCid() & 0xFFFFFFF;
                }
            }

            SignalStrengthSample roSignalStrength = null;

            CellInfo cellInfo = findRegisteredCell(cellInfos);
            if (cellInfo != null) {
                Logger.debug(tag, "find registered cell (1)");
                if (cellInfo instanceof CellInfoGsm) {
                    CellInfoGsm cig = (CellInfoGsm) cellInfo;
                    roSignalStrength = new GsmSignalStrength(cig.getCellSignalStrength());
                } else if (cellInfo instanceof CellInfoCdma) {
                    CellInfoCdma cic = (CellInfoCdma) cellInfo;
                    roSignalStrength = new CdmaSignalStrength(cic.getCellSignalStrength());
                } else if (cellInfo instanceof CellInfoLte) {
                    CellInfoLte cil = (CellInfoLte) cellInfo;
                    roSignalStrength = new LteSignalStrength(cil.getCellSignalStrength());
                } else if (cellInfo instanceof CellInfoWcdma) {
                    CellInfoWcdma ciw = (CellInfoWcdma) cellInfo;
                    roSignalStrength = new WcdmaSignalStrength(ciw.getCellSignalStrength());
                }
            } else {
                Logger.debug(tag, "find no registered cell (1)");
                // The fallback compares the raw network type, whereas the reliability check below
                // uses the network class.
                if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                    CellInfoLte cellInfoLte = findLteCellByCid(cellInfos, cid);
                    if (cellInfoLte != null) {
                        Logger.debug(tag, "find registered cell (2)");
                        roSignalStrength = new LteSignalStrength(
                            cellInfoLte.getCellSignalStrength());
                    } else {
                        Logger.debug(tag, "find no registered cell (2)");
                    }
                }
            }

            if (roSignalStrength != null) {
                // Recorded before the reliability check, so the CIC history grows even while SSC
                // is preferred.
                applySample(roSignalStrength, cicSource);

                int networkTypeCurrent = NetworkTypeResolver.getNetworkClass(networkType).ordinal();
                if (!sscSource.isReliable(networkTypeCurrent) && cicSource.isReliable(networkTypeCurrent)) {
                    Logger.debug(tag, "update signal level by cell info source");
                    notifySignalLevel(roSignalStrength);
                } else {
                    Logger.debug(tag, "cell info source is not usable (not reliable)");
                }
            } else {
                Logger.debug(tag, "cell info source is not usable (roSignalStrength is null)");

            }
        } else {
            Logger.debug(tag, "cell info source is not usable (list of cell info objects is null or empty)");
        }
    }

    /**
     * Every sample that reaches here also goes to Monitor.reportSignalStrength; listeners is
     * assigned at construction and never reassigned, so dispatch always runs.
     */
    private void notifySignalLevel(SignalStrengthSample ss) {
        if (listeners != null) {
            Logger.debug(tag, "update signal level: " + ss.getDbm() + " dBm");
            dispatchSignalLevel(ss);
        }
        Monitor.reportSignalStrength(ss);
    }

    /**
     * Only the dBm value of the sample feeds the source state; a null state is ignored.
     */
    private void applySample(SignalStrengthSample signalStrengthSample,
        SignalSourceState signalSourceState) {
        if (signalSourceState != null) {
            signalSourceState.addValue(signalStrengthSample.getDbm());
        }
    }

    /**
     * Returns the first entry flagged registered, in list order; a null list or no flagged entry
     * gives null.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private CellInfo findRegisteredCell(List<CellInfo> cellInfos) {

        // The serving cell is the one reported as registered.
        if (cellInfos != null) {

            for (final CellInfo cellInfo : cellInfos) {

                if (cellInfo.isRegistered()) {

                    return cellInfo;

                }

            }

        }

        return null;

    }

    /**
     * Returns the first non-null LTE entry whose getCi() equals cid, logging every non-null entry
     * it visits; a null list or no match gives null.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private CellInfoLte findLteCellByCid(List<CellInfo> cellInfos, int cid) {

        if (cellInfos != null) {

            for (final CellInfo cellInfo : cellInfos) {

                if (cellInfo != null) {

                    Logger.debug(tag + ".fRC2", cellInfo.toString());

                    if (cellInfo instanceof CellInfoLte) {

                        CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;

                        if (cellInfoLte.getCellIdentity().getCi() == cid) {

                            Logger.debug(tag + ".fRC2", "Cid matched :-)");

                            return cellInfoLte;

                        }

                    }

                }

            }

        }

        return null;

    }

    /**
     * Holding this monitor while calling out keeps add, remove and other dispatches on this
     * observer waiting until every listener has returned.
     */
    @VisibleForTesting
    protected synchronized void dispatchSignalLevel(SignalStrengthSample ss) {
        SignalStrengthEvaluatedListener[] l = getListeners();
        if (l != null) {
            for (SignalStrengthEvaluatedListener x : l) {
                x.onSignalStrengthEvaluated(ss);
            }
        }
    }

    /**
     * Returns a fresh copy taken under the lock, an empty array rather than null when there are no
     * listeners.
     */
    SignalStrengthEvaluatedListener[] getListeners() {
        synchronized (this) {
            SignalStrengthEvaluatedListener[] result = new SignalStrengthEvaluatedListener[listeners.size()];
            listeners.toArray(result);
            return result;
        }
    }

    @Override
    int listenerCount () {
        return listeners.size();
    }
}
