package com.tm.platform.api;

public interface SdkVersionAccess {

    int getSdkInt();
}
