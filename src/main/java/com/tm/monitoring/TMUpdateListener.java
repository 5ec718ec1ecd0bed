/*
 * Callback interface signalling an app update or a fresh install.
 */
package com.tm.monitoring;

public interface TMUpdateListener
{
    public void onAppUpdate();
    public void onAppNewInstalled();
}
