package com.tm.view;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
