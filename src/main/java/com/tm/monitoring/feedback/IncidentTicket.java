/*
 * Holds one user-reported incident: id, time, position, type, status and comment, plus a snapshot
 * of cell location, service state and cell text taken while it is constructed. The constructor
 * sets defaults, builds the id from the local id and the current time, then runs the radio
 * collectors. The timestamp stays 0 until set, which makes a new ticket look older than 24 hours
 * to the pruning in IncidentManager. The comment is exposed raw and Base64-encoded.
 */
package com.tm.monitoring.feedback;

import android.support.annotation.NonNull;
import android.telephony.ServiceState;
import android.util.Base64;

import com.tm.storage.prefs.Prefs;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceMonitor;
import com.tm.platform.ServiceLocator;
import com.tm.system.SystemInfo;
import com.tm.util.SystemInfoBuilder;

import java.io.UnsupportedEncodingException;

public class IncidentTicket {

    private String ticketId;
    private long timestamp;
    private double latitude;
    private double longitude;
    private int type;
    /**
     * IncidentManager treats 0 as open and sets 1 when resolving.
     */
    private int status;
    private String comment;

    private String tag;
    private String summary;

    /**
     * Stays null when no service state was available, and the logged subtag then omits it.
     */
    private Integer serviceState = null;
    private String cellInfo;
    private CharSequence signalStrength;

    public IncidentTicket() {
        ticketId = "";
        timestamp = 0;
        latitude = 0.0;
        longitude = 0.0;
        type = -1;
        status = 0;
        comment = "";
        summary = "";
        tag = "";
        serviceState = null;
        cellInfo = "";
        signalStrength = "";
        // Id is "<localId>#<current ms>", replacing the empty default above; two tickets made in
        // the same millisecond share an id.
        ticketId = Prefs.getLocalId() + "#" + SystemInfo.getCurrentTimestamp();
        init();
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(@NonNull String ticketId) {
        this.ticketId = ticketId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }


    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @NonNull
    public String getComment() {
        return comment;
    }

    public void setComment(@NonNull String comment) {
        this.comment = comment;
    }

    @NonNull
    public String getEncodedComment() {
        return encodeBase64(comment);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @NonNull
    public String getSummary() {
        return summary;
    }

    public void setSummary(@NonNull String summary) {
        this.summary = summary;
    }

    @NonNull
    public String getTag() {
        return tag;
    }

    public void setTag(@NonNull String tag) {
        this.tag = tag;
    }

    @NonNull
    private String encodeBase64(@NonNull String input) {
        try {
            // NO_WRAP keeps the output free of line breaks; if UTF-8 is rejected the exception is
            // reported and "" is returned.
            return Base64.encodeToString(input.getBytes("utf-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            CoreMediator.reportException(e);
        }
        return "";
    }

    private void init() {
        collectCellInfo();
        collectServiceState();
        collectSignalStrength();
    }

    private void collectServiceState() {
        TraceMonitor engine = CoreMediator.getEngine();
        if(engine != null) {
            ServiceState ss = engine.getServiceState();
            if(ss != null) {
                // The int state code is stored; it stays null without an engine or a service
                // state.
                serviceState = ss.getState();
            }
        }
    }

    private void collectSignalStrength() {
        TraceMonitor engine = CoreMediator.getEngine();
        // Overwrites the "" default with null when there is no engine.
        signalStrength = engine != null ? engine.getCellText() : null;
    }

    private void collectCellInfo() {
        try {
            // On any exception, cellInfo keeps its "" default and the exception is reported.
            cellInfo = SystemInfoBuilder.describeCellLocation(ServiceLocator.getSubscription().getCellLocation(), true);
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }

    public Integer getServiceState() {
        return serviceState;
    }

    public String getCellInfo() {
        return cellInfo;
    }

    public CharSequence getSignalStrength() {
        return signalStrength;
    }
}
