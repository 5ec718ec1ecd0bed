package com.tm.platform.api;

public interface AppOpsAccess {

    int checkOp(String op, int uid, String packageName);
}
