package com.tm.platform.api;

public interface AudioAccess {

    int getMode();

    void setStreamVolume(int streamType, int index, int flags);
}
