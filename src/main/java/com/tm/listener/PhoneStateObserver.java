/*
 * Bridges one Android PhoneStateListener to overridable hook methods and keeps the list of ids
 * that listener is registered with. The constructor builds the listener; each of its callbacks
 * calls the platform super implementation, then forwards the same arguments to a hook on this
 * observer. The hooks do nothing until a subclass overrides the ones it needs. registerFlags and
 * unregisterFlags pass that single listener to NetworkState.listen from ServiceLocator, and
 * registeredIds stops repeated calls with one id from registering it twice.
 */
package com.tm.listener;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkState;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Observer which observes the phone state.
 *
 * @param <Listener> type of the listener
 */
public abstract class PhoneStateObserver<Listener> extends Observable<Listener> {

    /**
     * The single listener shared by every id; both NetworkState.listen calls below receive this
     * same instance.
     */
    private PhoneStateListener phoneStateListener = null;
    /**
     * Ids in registration order, without duplicates; unregisterFlags replays the remaining ones.
     */
    private final List<Integer> registeredIds = new ArrayList<>();

    PhoneStateObserver() {
        // Hook names differ from the platform callback names, for example onCellLocationChanged
        // forwards to onCellLocationChanged4, so subclasses override the hook rather than a
        // PhoneStateListener method.
        phoneStateListener = new PhoneStateListener() {

            @Override
            public void onCallForwardingIndicatorChanged(boolean cfi) {
                super.onCallForwardingIndicatorChanged(cfi);
                PhoneStateObserver.this.onCallForwardingChanged(cfi);
            }

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                PhoneStateObserver.this.onCallStateChanged(state, incomingNumber);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            public void onCellInfoChanged(List<CellInfo> cellInfo) {
                super.onCellInfoChanged(cellInfo);
                PhoneStateObserver.this.onCellInfosChanged(cellInfo);
            }

            @Override
            public void onCellLocationChanged(CellLocation location) {
                super.onCellLocationChanged(location);
                PhoneStateObserver.this.onCellLocationChanged4(location);
            }

            @Override
            public void onDataActivity(int direction) {
                super.onDataActivity(direction);
                PhoneStateObserver.this.onDataActivityChanged(direction);
            }

            @Override
            public void onDataConnectionStateChanged(int state) {
                super.onDataConnectionStateChanged(state);
                PhoneStateObserver.this.onDataConnectionState(state);
            }

            @Override
            public void onDataConnectionStateChanged(int state, int networkType) {
                super.onDataConnectionStateChanged(state, networkType);
                PhoneStateObserver.this.onDataConnectionStateChanged2(state, networkType);
            }

            @Override
            public void onMessageWaitingIndicatorChanged(boolean mwi) {
                super.onMessageWaitingIndicatorChanged(mwi);
                PhoneStateObserver.this.onMessageWaitingChanged(mwi);
            }

            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                super.onServiceStateChanged(serviceState);
                PhoneStateObserver.this.onServiceStateChanged(serviceState);
            }

            @Override
            public void onSignalStrengthChanged(int asu) {
                super.onSignalStrengthChanged(asu);
                PhoneStateObserver.this.onSignalStrengthChanged(asu);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                PhoneStateObserver.this.onSignalStrengthsChanged2(signalStrength);
            }

        };
    }

    public void registerFlags(Integer subscriptionId) {
        // indexOf returns -1 for an absent id, so only new ids pass; a second call with 7 just
        // logs that the listener is already registered and does not call listen again.
        if(registeredIds != null && registeredIds.indexOf(subscriptionId) <= -1) {

            registeredIds.add(subscriptionId);

            // A null id is still recorded in registeredIds but is never passed to listen.
            if (phoneStateListener != null && subscriptionId != null) {

                // If ServiceLocator has no NetworkState, the id stays recorded even though nothing
                // was registered with the platform.
                NetworkState networkState = ServiceLocator.getSubscription();
                if (networkState != null) {
                    networkState.listen(phoneStateListener, subscriptionId);
                    Logger.log(tag, "Register listener successful");
                }

            }
        } else {
            Logger.log(tag, "Listener already registered");
        }

    }

    public void unregisterFlags(Integer subscriptionId) {
        if(registeredIds != null && registeredIds.indexOf(subscriptionId) > -1) {
            // The argument is an Integer, so List.remove(Object) runs and removes the id value
            // rather than the element at that index; with ids [3, 7], removing 3 leaves [7].
            registeredIds.remove(subscriptionId);
            NetworkState networkState = ServiceLocator.getSubscription();
            if (networkState != null) {
                // Resets the listener with LISTEN_NONE, then calls listen again for every id still
                // recorded, so removing 3 from [3, 7] ends with one listen call for 7.
                networkState.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                for (Integer id : registeredIds) {
                    networkState.listen(phoneStateListener, id);
                }
                Logger.log(tag, "Unregister listener successful");
            }
        }
    }

    /**
     * Empty defaults; each is called from the matching callback above, after its super call.
     */
    public void onCallForwardingChanged(boolean cfi) {
        // override this method
    }

    public void onCallStateChanged(int state, String incomingNumber) {
        // override this method
    }

    public void onCellLocationChanged4(CellLocation location) {
        // override this method
    }

    public void onCellInfosChanged(List<CellInfo> cellInfo) {
        // override this method
    }

    public void onServiceStateChanged(ServiceState serviceState) {
        // override this method
    }

    public void onSignalStrengthsChanged2(SignalStrength signalStrength) {
        // override this method
    }

    public void onDataActivityChanged(int direction) {
        // override this method
    }

    public void onMessageWaitingChanged(boolean mwi) {
        // override this method
    }

    public void onDataConnectionState(int state) {
        // override this method
    }

    public void onDataConnectionStateChanged2(int state, int networkType) {
        // override this method
    }

    public void onSignalStrengthChanged(int asu) {
        // override this method
    }

}
