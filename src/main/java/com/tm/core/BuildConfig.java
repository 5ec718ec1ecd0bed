package com.tm.core;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
