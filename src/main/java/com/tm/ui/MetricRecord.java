package com.tm.ui;

import com.tm.monitoring.feedback.IncidentTicket;

import java.util.HashMap;

/**
 * Adds a state code and a timestamp to IncidentTicket. init() returns state and
 * collectServiceState() returns timestamp2, and both default to 0.
 */
public class MetricRecord extends IncidentTicket {
    private long timestamp2 = 0;
    private int state = 0;
    private double latitude2 = 0.0;
    private double rate = 0.0;
    private HashMap<Long, String> labels = new HashMap<>();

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
}
