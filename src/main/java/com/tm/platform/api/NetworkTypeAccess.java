package com.tm.platform.api;

public interface NetworkTypeAccess {
}
