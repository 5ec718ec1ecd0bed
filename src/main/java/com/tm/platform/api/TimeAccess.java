package com.tm.platform.api;

import java.util.Date;

public interface TimeAccess {

    long currentTimeMillis();

    long elapsedRealtime();

    long uptimeMillis();

    long nanoTime();

    Date currentDate();
}
