/*
 * Base receiver for the observers. It holds a log tag that subclasses extend with their class
 * name, wraps registering and unregistering this receiver on a context, and offers empty
 * registerEvent and unregisterEvent hooks that phone state subclasses override. startPolling and
 * stopPolling only delegate to those hooks.
 */
package com.tm.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Basic implementation of the observer pattern part.
 */

public abstract class ROObservable extends BroadcastReceiver {

	/**
	 * Subclass constructors append their full class name to this prefix.
	 */
	protected String tag = "RO.OBSERVABLE.";
    protected IntentFilter intentFilter = null;

    abstract int listenerCount();

    public void registerFilter(IntentFilter intentFilter, Context context){
        if(intentFilter != null && context != null){
            // A null filter or context leaves the receiver unregistered, without an error.
            context.registerReceiver(ROObservable.this, intentFilter);
        }
    }

	public void registerEvent(Integer events) {

	}


	public void onStart() {


	}


	public void unregisterEvent(Integer events) {


	}

	/**
	 * The middle generation's other name for registerEvent.
	 */
	public void startPolling(Integer events) {
		registerEvent(events);
	}

	/**
	 * The middle generation's other name for unregisterEvent.
	 */
	public void stopPolling(Integer events) {
		unregisterEvent(events);
	}

	public void unregister(Context context) {
		if(context!=null) {
            context.unregisterReceiver(ROObservable.this);
        }
	}

    @Override
    public void onReceive(Context _context, Intent intent) {
    }

}
