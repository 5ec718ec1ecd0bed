/*
 * Groups the VoLTE phone-state observer and the periodic test observer behind one object built
 * from a Context. Both observers are created in the constructor. Each register method starts one
 * of them, and unregisterAllListeners stops both.
 */
package com.evnedex.tmcore.hidden;

import android.content.Context;

public class ROHiddenAPIManager {

    protected String TAG = "RO.HIDDEN.API.MANAGER";
    
    private ROHiddenPhoneStateObserver roHiddenPhoneStateObserver = null;
    private ROHiddenTestObserver roHiddenTestObserver = null;
    
    public ROHiddenAPIManager(Context context) {
        roHiddenPhoneStateObserver = new ROHiddenPhoneStateObserver(context);
        roHiddenTestObserver = new ROHiddenTestObserver(context);
    }

    /**
     * Does nothing when the observer's reflection check failed, so callers need no check of their
     * own.
     */
    public void registerVoLteStateChangedListener() {
    	if(roHiddenPhoneStateObserver != null && roHiddenPhoneStateObserver.isHiddenApiAvailable()) {
    		// hidden PhoneStateListener.LISTEN_VOLTE_STATE event flag
    		roHiddenPhoneStateObserver.registerObserver(16384);
    	}
    }
    
    public void registerROHiddenTestListener() {
    	if(roHiddenTestObserver != null) {
    		roHiddenTestObserver.registerObserver();
    	}
    }

    public void unregisterAllListeners() {
    	if(roHiddenPhoneStateObserver != null) {
    		roHiddenPhoneStateObserver.unregisterObserver();
    	}
    	
    	if(roHiddenTestObserver != null) {
    		roHiddenTestObserver.unregisterObserver();
    	}
    }
}
