/*
 * Records connectivity callbacks as compact text events and hands them in batches to the core
 * event log under the tag "NwOb". register subscribes to cell updates and network callbacks and
 * records START; unregister undoes both and records STOP. Each callback goes through addEvent,
 * which formats the event, queues it up to a cap and calls flushEvents. Formatting adds the latest
 * data-capable cell and signal, which the cell listener methods keep in connectionState and
 * dataSession.
 */
package com.tm.traffic2;

import android.annotation.TargetApi;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.telephony.ServiceState;
import android.text.format.DateUtils;

import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.system.SystemInfo;
import com.tm.listener.CellListener;
import com.tm.monitoring.CoreMediator;
import com.tm.signal.SignalInfo;
import com.tm.platform.ServiceLocator;
import com.tm.util.DateHelper;
import com.tm.util.SystemInfoBuilder;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkEventTrace extends ConnectivityManager.NetworkCallback implements CellListener {
    /**
     * Holds formatted event strings waiting to be logged; it holds at most 51, the last being the
     * limit marker.
     */
    private List<String> pendingEvents = new ArrayList<>();
    private final String tag = "NwOb";
    /**
     * Time of the previous addEvent call, not of the previous flush; it starts at zero, so the
     * first event is logged at once.
     */
    private long lastFlushTime = 0;
    private SignalInfo dataSession = null;
    private CellData connectionState = null;


    /**
     * Starts the registration process for the NetworkTrace
     * API level 24 is required to support all event listeners
     */
    @RequiresApi(Build.VERSION_CODES.N)
    public void register() {
        // Both register and unregister do nothing below API 24, so no START or STOP event is
        // recorded there.
        if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.N) {
            CoreMediator.getInstance().getLocationTracker().registerCellListener(this);
            ServiceLocator.getConnectivity().registerNetworkCallback(this);

            recordEvent(NetworkEvent.START);
        }
    }


    @RequiresApi(Build.VERSION_CODES.N)
    public void unregister() {
        if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.N) {
            CoreMediator.getInstance().getLocationTracker().unregisterCellListener(this);
            ServiceLocator.getConnectivity().unregisterNetworkCallback(this);

            recordEvent(NetworkEvent.STOP);
        }

    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        recordNetworkEvent(NetworkEvent.ON_AVAILABLE, network);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        super.onLosing(network, maxMsToLive);
        // A 3000 ms grace time gives max{3000}, which ends up in the event's ex{} part.
        StringBuilder extra = new StringBuilder(128).append("max{").append(maxMsToLive).append("}");
        addEvent(NetworkEvent.ON_LOSING, network, extra.toString());
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        recordNetworkEvent(NetworkEvent.ON_LOST, network);
    }

    @Override
    public void onUnavailable() {
        super.onUnavailable();
        recordEvent(NetworkEvent.ON_UNAVAILABLE);
    }

    /**
     * Capability and link-property changes are only passed to the base class; no event is recorded
     * for them.
     */
    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties);
    }

    private void recordEvent(NetworkEvent event) {
        recordNetworkEvent(event, null);
    }

    private void recordNetworkEvent(NetworkEvent event, Network network) {
        addEvent(event, network, "");
    }

    private synchronized void addEvent(NetworkEvent event, Network network, String extra) {

        String eventDef = formatEvent(event, network, extra);

        // Example: events 1 to 50 are queued, the 51st is replaced by one LIMIT_REACHED marker
        // (size 51), and later events are dropped until a flush clears the queue.
        if (pendingEvents.size() < 50) {
            pendingEvents.add(eventDef);
        } else if (pendingEvents.size() == 50) {
            // Mark that the event limit has been reached
            pendingEvents.add(formatEvent(NetworkEvent.LIMIT_REACHED, null, ""));
        }

        // Runs for every event, including dropped ones, so each call also moves lastFlushTime.
        flushEvents(pendingEvents);
    }

    private String formatEvent(NetworkEvent event, Network network, String extra) {
        // A null network (START, STOP, ON_UNAVAILABLE, LIMIT_REACHED) gives a null NetworkInfo,
        // which is passed to appendNetworkInfo as is.
        final NetworkInfo networkInfo = (network != null) ? ServiceLocator.getConnectivity().getNetworkInfo(network) : null;
        final StringBuilder eventDef = new StringBuilder(128);
        eventDef.append("e{");
        // Output shape: e{ev{code}ts{hex time}, then network info, then the optional ex{}, c{},
        // cOp{}, cTs{}, signal text and sa{} parts, then the closing brace.
        try {
            eventDef.append("ev{");
            eventDef.append(event.getCode());
            eventDef.append("}");

            eventDef.append("ts{");
            eventDef.append(DateHelper.formatHexTime(SystemInfo.getCurrentTimestamp()));
            eventDef.append("}");

            SystemInfoBuilder.appendNetworkInfo(eventDef, "nwi", networkInfo, true);

            if (extra != null && extra.length() > 0) {
                eventDef.append("ex{");
                eventDef.append(extra);
                eventDef.append("}");
            }

            if (connectionState != null) {
                eventDef.append("c{");
                eventDef.append(connectionState.toString());
                eventDef.append("}");

                eventDef.append("cOp{");
                eventDef.append(connectionState.getOperator().getOperatorCode());
                eventDef.append("}");

                eventDef.append("cTs{");
                eventDef.append(DateHelper.formatHexTime(connectionState.getTimestamp()));
                eventDef.append("}");
            }

            if (dataSession != null) {
                eventDef.append(dataSession.toLogString());
            }

            ServiceState serviceState = CoreMediator.getInstance().getServiceState();
            if (serviceState != null) {
                eventDef.append("sa{");
                eventDef.append(serviceState.getState());
                eventDef.append("}");
            }


        } catch (Exception e) {
            CoreMediator.reportException(e);
        } finally {
            // Appended in finally, so an exception partway still closes the outer e{ and yields an
            // event that lacks only the later parts.
            eventDef.append("}");
        }

        return eventDef.toString();
    }

    private void flushEvents(List<String> events) {
        long currentTimestamp = SystemInfo.getCurrentTimestamp();
        // Logs only when the current time is at least 10 minutes from the previous call, in either
        // direction. Because lastFlushTime moves on every call, events less than 10 minutes apart
        // keep piling up. They are written by the first event that follows a gap of 10 minutes or
        // more.
        if (Math.abs(currentTimestamp - this.lastFlushTime) >= 10 * DateUtils.MINUTE_IN_MILLIS) {
            if (!events.isEmpty()) {
                StringBuilder tmpEvents = new StringBuilder(1024);
                for (String e : events) {
                    tmpEvents.append(e);
                }

                CoreMediator.getInstance().logEvent(tag, tmpEvents.toString());
                // Clears the shared pendingEvents list passed in, which also resets the 50-event
                // cap.
                events.clear();
            }
        }
        this.lastFlushTime = currentTimestamp;
    }

    @Override
    public void onCellInfoChanged(CellSnapshot cellInfo) {
    }

    @Override
    public void onCellLocationChanged(CellData loc) {
        // Only cells serving data are kept; the latest one fills the c{}, cOp{} and cTs{} parts of
        // later events.
        if (loc.getServiceTypes().contains(CellSnapshot.ServiceType.DATA)) {
            this.connectionState = loc;
        }
    }

    @Override
    public void onSignalStrengthChanged(SignalInfo signal) {
        // The latest data-capable signal reading is appended to later events through toLogString.
        if (signal.getSupportedTypes().contains(CellSnapshot.ServiceType.DATA)) {
            this.dataSession = signal;
        }
    }

    /**
     * The numeric code, not the constant name, is written into each event's ev{} part.
     */
    private enum NetworkEvent {
        START(0),
        STOP(1),
        ON_AVAILABLE(2),
        ON_LOSING(3),
        ON_LOST(4),
        ON_UNAVAILABLE(5),
        ON_CAPABILITIES_CHANGED(6),
        ON_LINK_PROPS_CHANGED(7),
        LIMIT_REACHED(8);

        int code = -1;


        NetworkEvent(int i) {
            this.code = i;
        }

        int getCode() {
            return code;
        }
    }

}
