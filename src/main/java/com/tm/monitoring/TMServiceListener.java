/*
 * Callback interface with one method for service start and one for service termination.
 */
package com.tm.monitoring;

public interface TMServiceListener
{
    public void onServiceStarted();

    public void onServiceTerminated();
}
