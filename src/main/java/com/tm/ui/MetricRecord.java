package com.tm.ui;

import com.tm.monitoring.feedback.IncidentTicket;

import java.util.HashMap;

/**
 * An incident of the map: adds the provider, the report count and the last report time to
 * IncidentTicket. init() returns the count (held in state) and collectServiceState() returns
 * timestamp2, and both default to 0. The active flag is kept as the ticket status.
 */
public class MetricRecord extends IncidentTicket {
    private long timestamp2 = 0;
    private int state = 0;
    private double latitude2 = 0.0;
    private double rate = 0.0;
    private HashMap<Long, String> labels = new HashMap<>();
    private String provider;
    private String providerName;
    private long begin = 0;

    public int init() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long collectServiceState() {
        return timestamp2;
    }

    public void setTimestamp2(long timestamp2) {
        this.timestamp2 = timestamp2;
    }

    public void setLatitude2(double latitude2) {
        this.latitude2 = latitude2;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setCount(int count) {
        this.state = count;
    }

    public void setActive(int active) {
        setStatus(active);
    }

    public int getState() {
        return getStatus();
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getOperator() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public long getBegin() {
        return begin;
    }
}
