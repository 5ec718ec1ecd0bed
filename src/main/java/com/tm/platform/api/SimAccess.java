package com.tm.platform.api;

public interface SimAccess {
}
