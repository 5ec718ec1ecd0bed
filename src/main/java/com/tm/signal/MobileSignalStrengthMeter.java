/*
 * Receives signal strength callbacks from the telephony service, converts each reading to dBm
 * according to the current network type, and passes the dBm value, the unconverted value and a
 * network name to one registered callback. enableListener registers the inner Listener and
 * disableListener unregisters it. Each callback asks ToolsApi for the network type and a raw
 * strength, then hands both to the static signalStrengthChanged. The change callback is held in a
 * static field, so the one callback set through setOnVariableChangeListener receives readings from
 * every meter instance, and nothing is reported while it is null.
 */
package com.tm.signal;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.util.ToolsApi;

/**
 *         Listens for received signal strength and reports it in dBm
 *         together with the current network type
 */
public class MobileSignalStrengthMeter {

    private final static String TAG = "RO.MobileSignalStrengthMeter";
    /**
     * One listener object per meter; disableListener must pass this same instance with LISTEN_NONE
     * for the registration made in enableListener to be removed.
     */
    protected Listener mListener = new Listener();
    protected int mSignalStrength;
    private static OnVariableChangeListener mOnVariableChangeListener;

    public interface OnVariableChangeListener {
        /**
         * Receives the converted dBm value, the value as ToolsApi returned it, and a short network
         * name, which is null for network types the switch does not list.
         */
        void onVariableChange(int signalStrengthDbm, int signalStrengthPlain, String networkTypeString);
    }

    private class Listener extends PhoneStateListener {
        public Listener() {
        }

        @Override
        public void onSignalStrengthsChanged(
                final SignalStrength _signalStrength) {
            // The network type is read on every callback, so the conversion below matches the type
            // current at that moment.
            int networkType = ToolsApi.getNetworkType(TMCoreMediator.getAppContext());
            int signalStrength = ToolsApi.getSignalStrength(_signalStrength, networkType);
            signalStrengthChanged(signalStrength, networkType);
        }
    }

    public void enableListener() {
        TelephonyManager tm = (TelephonyManager) TMCoreMediator.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        LOG.dd(TAG, "Registered Signal Strength Listener ");
    }

    public void disableListener() {
        TelephonyManager tm = (TelephonyManager) TMCoreMediator.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mListener, PhoneStateListener.LISTEN_NONE);
        LOG.dd(TAG, "Deregistered Signal Strength Listener ");
    }

    private static void signalStrengthChanged(final int nSignalStrength, final int networkType) {
        String strNetworkType = null;
        int nSignalStrength_dBm;
        // GPRS, EDGE, UMTS, HSDPA, HSUPA and HSPA values are converted with the GSM formula; CDMA,
        // EVDO and LTE values are passed through unchanged as dBm; UNKNOWN, IDEN, EHRPD and any
        // unlisted type report 0 dBm, named "UNKNOWN" for the first three and null otherwise.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                nSignalStrength_dBm = 0;
                strNetworkType = "UNKNOWN";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                nSignalStrength_dBm = getGSMSignalStrengthDbm(nSignalStrength);
                strNetworkType = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                nSignalStrength_dBm = getGSMSignalStrengthDbm(nSignalStrength);
                strNetworkType = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                nSignalStrength_dBm = getGSMSignalStrengthDbm(nSignalStrength);
                strNetworkType = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                nSignalStrength_dBm = nSignalStrength;
                strNetworkType = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                nSignalStrength_dBm = nSignalStrength;
                strNetworkType = "EVDO";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                nSignalStrength_dBm = getGSMSignalStrengthDbm(nSignalStrength);
                strNetworkType = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                nSignalStrength_dBm = getGSMSignalStrengthDbm(nSignalStrength);
                strNetworkType = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                nSignalStrength_dBm = getGSMSignalStrengthDbm(nSignalStrength);
                strNetworkType = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                nSignalStrength_dBm = nSignalStrength;
                strNetworkType = "LTE";
                break;
            default:
                nSignalStrength_dBm = 0;
        }

        // Readings that arrive before a callback is set are discarded, not queued.
        if (mOnVariableChangeListener != null) {
            mOnVariableChangeListener.onVariableChange(nSignalStrength_dBm, nSignalStrength, strNetworkType);
        }
    }

    /**
     * Maps the plain value linearly to dBm in 2 dB steps starting at -113: 0 gives -113, and 20
     * gives -113 + 40 = -73.
     */
    private static int getGSMSignalStrengthDbm(final int nSignalStrength) {
        return (-113 + 2 * nSignalStrength);
    }

    /**
     * Replaces any earlier callback; passing null stops delivery for all meters at once.
     */
    public static void setOnVariableChangeListener(OnVariableChangeListener onVariableChangeListener) {
        mOnVariableChangeListener = onVariableChangeListener;
    }
}
