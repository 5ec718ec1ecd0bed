/*
 * Wraps a single PhoneStateListener and keeps its telephony event mask in step with the events
 * subclasses request. The anonymous listener forwards each platform callback, after its super
 * call, to a hook on this class whose default does nothing; subclasses override only the hooks
 * they need. registerEvent and unregisterEvent record event flags in a list and call listen again
 * with the OR of all recorded flags, because each listen call replaces the previous mask. The
 * telephony source is fetched from ManagerProvider on each of these calls.
 */
package com.tm.observer;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.tm.system.ManagerProvider;
import com.tm.system.manager.CellInfoSnapshot;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ROPhoneStateObserver extends ROObservable {

	/**
	 * Each flag appears here at most once; this list alone determines the combined mask passed to
	 * listen.
	 */
	private List<Integer> registeredEvents = new ArrayList<Integer>();
	/**
	 * One listener instance is reused for every listen call, so its mask can be replaced or
	 * cleared.
	 */
	protected PhoneStateListener phoneStateListener = null;


	ROPhoneStateObserver() {
        tag += getClass().getName();

		phoneStateListener = new PhoneStateListener() {

			@Override
			public void onCallForwardingIndicatorChanged(boolean callForwarding) {
				super.onCallForwardingIndicatorChanged(callForwarding);
				ROPhoneStateObserver.this
						.onCallForwardingChanged(callForwarding);
			}

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);
				ROPhoneStateObserver.this
						.onCallStateChanged2(state, incomingNumber);

			}

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onCellInfoChanged(List<CellInfo> cellInfo) {
                super.onCellInfoChanged(cellInfo);
                ROPhoneStateObserver.this
                        .onCellInfoChanged2(cellInfo);
            }

			@Override
			public void onCellLocationChanged(CellLocation cellLocation) {
                super.onCellLocationChanged(cellLocation);

                ROPhoneStateObserver.this
                        .onCellLocationChanged2(cellLocation);

			}

			@Override
			public void onDataActivity(int direction) {
				super.onDataActivity(direction);
				ROPhoneStateObserver.this.onDataActivity2(direction);
			}

			@Override
			public void onDataConnectionStateChanged(int state) {
				super.onDataConnectionStateChanged(state);
				ROPhoneStateObserver.this.onDataConnectionState(state);
			}

			// Both data connection callbacks are overridden: the one-argument form goes to
			// onDataConnectionState and the two-argument form to onDataConnectionStateWithType, so
			// a subclass chooses its hook by the arguments it needs.
			@Override
			public void onDataConnectionStateChanged(int state, int networkType) {
				super.onDataConnectionStateChanged(state, networkType);
				ROPhoneStateObserver.this.onDataConnectionStateWithType(state,
						networkType);
			}

			@Override
			public void onMessageWaitingIndicatorChanged(boolean mwi) {
				super.onMessageWaitingIndicatorChanged(mwi);
				ROPhoneStateObserver.this.onMessageWaitingChanged(mwi);
			}

			@Override
			public void onServiceStateChanged(ServiceState serviceState) {
				super.onServiceStateChanged(serviceState);
				ROPhoneStateObserver.this.onServiceStateChanged2(serviceState);
			}

			@Override
			public void onSignalStrengthChanged(int asu) {
				super.onSignalStrengthChanged(asu);
				ROPhoneStateObserver.this.onSignalStrengthChanged2(asu);
			}

			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
			@Override
			public void onSignalStrengthsChanged(
					android.telephony.SignalStrength signalStrength) {
				super.onSignalStrengthsChanged(signalStrength);
				ROPhoneStateObserver.this
						.onSignalStrengthsChanged2(signalStrength);

			}

		};
	}

	public void onCallForwardingChanged(boolean callForwarding) {
	}

	public void onCallStateChanged2(int state, String incomingNumber) {
	}

	public void onCellInfoChanged2(List<CellInfo> cellInfo) {
	}

    public void onDataActivity2(int direction) {
	}

    public void onDataConnectionState(int state) {
	}

    public void onDataConnectionStateWithType(int dataStatus, int state) {
    }

    public void onMessageWaitingChanged(boolean mwi) {
	}

    public void onServiceStateChanged2(ServiceState serviceStat) {
	}

    public void onSignalStrengthChanged2(int strength) {
	}

    public void onSignalStrengthsChanged2(SignalStrength signalStrength) {
	}

    public void onCellLocationChanged2(CellLocation cellLocation) {
	}

	/**
	 * ORs every recorded flag onto LISTEN_NONE. For example, recorded LISTEN_CELL_LOCATION and
	 * LISTEN_DATA_ACTIVITY give a mask with both bits set, and an empty list yields LISTEN_NONE.
	 */
	private int combinedEvents() {
		int mask = PhoneStateListener.LISTEN_NONE;
		for (Integer event : registeredEvents) {
			if (event != null) {
				mask |= event;
			}
		}
		return mask;
	}

    @Override
	int listenerCount() {
		// Phone state observers count their listeners in subclasses; this base count is fixed at
		// zero.
		return 0;
	}

	@Override
	public void registerEvent(Integer events) {
		// indexOf compares with Integer.equals, so a flag that is already recorded counts as
		// registered even when it arrives as a different boxed instance.
		if (registeredEvents != null && registeredEvents.indexOf(events) <= -1) {
			// The flag is recorded even when listen cannot be called below, so a later call with
			// the same flag is ignored until the flag is unregistered.
			registeredEvents.add(events);

			if (phoneStateListener != null && events != null) {
                CellInfoSnapshot cellSnaptshot = ManagerProvider
                        .getTelephonyManager();
				if (cellSnaptshot != null) {
					// All recorded flags are OR-ed and passed here, since each listen call replaces
					// the whole event mask.
					cellSnaptshot.listen(phoneStateListener,
							combinedEvents());
					Logger.debug(tag, "Register listener successful");
				}
			}

		} else {
			Logger.debug(tag, "Listener already registered");
		}
	}

	@Override
	public void unregisterEvent(Integer events) {
		if (registeredEvents != null) {
			if (registeredEvents.indexOf(events) > -1) {
				// The argument is an Integer, so this removes by value through remove(Object), not
				// by index.
				registeredEvents.remove(events);

                CellInfoSnapshot cellSnaptshot = ManagerProvider
                        .getTelephonyManager();
				if (cellSnaptshot != null) {
					// clear all events, then listen again for the remaining ones
					cellSnaptshot.listen(phoneStateListener,
							PhoneStateListener.LISTEN_NONE);
					// Passes the flags that remain after removal, OR-ed together. If none remain, the
					// listener stays at LISTEN_NONE.
					cellSnaptshot.listen(phoneStateListener,
							combinedEvents());
					Logger.debug(tag, "Unregister listener successful");
				}
			}
		}
	}
}
