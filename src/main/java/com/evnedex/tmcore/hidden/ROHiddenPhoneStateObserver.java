/*
 * Listens for VoLTE service state changes through telephony callbacks that the public SDK does not
 * expose, and forwards each change inside the app as a local broadcast carrying the state's text.
 * The constructor looks up the TelephonyManager and runs a reflection check. A listener is created
 * only if that check passes, so every later call that needs it skips telephony when the check
 * failed. The register and unregister methods keep a list of event flags and push the OR of all of
 * them to TelephonyManager.listen, since each listen call replaces the previous mask.
 */
package com.evnedex.tmcore.hidden;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.VoLteServiceState;

import java.util.ArrayList;
import java.util.List;

public class ROHiddenPhoneStateObserver {

    protected String TAG = "RO.HIDDEN.PHONE.STATE.OBSERVER";

    private final String RO_HIDDEN_VOLTE_SERVICE_STATE_CHANGED_ACTION = "com.ro.tmc.volte.ssc";
    private final String EXTRA_VOLTE_SERVICE_STATE_INFO = "EXTRA_VOLTE_SSI";

    private Context context = null;

    protected PhoneStateListener listener = null;

    private TelephonyManager telephonyManager = null;
    private List<Integer> registeredPhoneStateEvents = new ArrayList<Integer>();

    private boolean isHiddenApiAvailable = false;

    public ROHiddenPhoneStateObserver(Context context) {
        // TAG ends up as the fixed prefix directly followed by the fully qualified class name,
        // with no separator.
        TAG += this.getClass().getName();

        this.context = context;
        this.telephonyManager = this.getTelephonyManager();
        
        isHiddenApiAvailable = evaluateHiddenAPI();

        if (isHiddenApiAvailable) {
            this.listener = new PhoneStateListener() {

                // A method with this signature takes effect only as an override of the platform
                // callback, whose presence evaluateHiddenAPI confirmed; null states are dropped
                // rather than broadcast.
                public void onVoLteServiceStateChanged(VoLteServiceState voLteState) {
                    if (voLteState != null) {
                        sendMessage(RO_HIDDEN_VOLTE_SERVICE_STATE_CHANGED_ACTION, EXTRA_VOLTE_SERVICE_STATE_INFO, voLteState.toString());
                    }
                }
            };
            
        }
    }

    /**
     * evaluate if the hidden APIs of the PhoneStateListener and VoLteServiceState classes are available.
     * 
     * @return true if both classes have what they need
     */
    private boolean evaluateHiddenAPI() {
        // All three flags must end up true: the flag field and callback method on
        // PhoneStateListener, and the VoLteServiceState class.
        boolean isFieldAvailable = false;
        boolean isMethodeAvailable = false;
        boolean isVoLteStateListenerAvailable = false;

        Object functionalObject = new PhoneStateListener();
        Reflection ref = null;

        if (functionalObject != null) {
        	Class clazz = null;
        	try {
                // Looking up the object's own class name yields PhoneStateListener here; the
                // instance is kept only as the Reflection target.
                clazz = Class.forName(functionalObject.getClass().getName());
        	
	            if(clazz != null) {
	            	ref = new Reflection(functionalObject, clazz);
	            }
        	} catch (ClassNotFoundException e) { }
        }

        if (ref != null) {
            // Both lookups are case-insensitive substring matches on each member's text form, as
            // done in Reflection.
            isFieldAvailable = ref.containsDeclaredField("LISTEN_VOLTE_STATE");
            isMethodeAvailable = ref.containsDeclaredMethod("onVoLteServiceStateChanged");
        }

        try {
            // Loading by name only checks that the class exists; a ClassNotFoundException means
            // the platform lacks it.
            Class.forName("android.telephony.VoLteServiceState");
            isVoLteStateListenerAvailable = true;
        } catch (ClassNotFoundException e) {
            isVoLteStateListenerAvailable = false;
        }

        return (isFieldAvailable && isMethodeAvailable && isVoLteStateListenerAvailable);
    }

    public boolean isHiddenApiAvailable() {
        return this.isHiddenApiAvailable;
    }

    /**
     * start to listen to the defined phone state event
     */
    public void registerObserver(Integer phoneStateEvent) {
        // indexOf returns -1 for an unrecorded event, so duplicates are ignored; a null event is
        // recorded once but never passed to listen.
        if (this.registeredPhoneStateEvents != null && this.registeredPhoneStateEvents.indexOf(phoneStateEvent) <= -1) {
            this.registeredPhoneStateEvents.add(phoneStateEvent);

            if (this.listener != null && phoneStateEvent != null && this.telephonyManager != null) {
                // Each listen call replaces the whole event mask, so all recorded events are OR-ed.
                this.telephonyManager.listen(this.listener, combinedEvents());
            }
        }
    }
    
    /**
     * stop to listen to the defined phone state event
     */
    public void unregisterObserver(Integer phoneStateEvent) {
        if (this.registeredPhoneStateEvents != null && this.registeredPhoneStateEvents.indexOf(phoneStateEvent) > -1) {
            // Because phoneStateEvent is an Integer, this calls List.remove(Object) and removes by
            // value, not by index; an int argument would pick remove(int) instead.
            this.registeredPhoneStateEvents.remove(phoneStateEvent);

            // re-register the remaining events
            if (this.telephonyManager != null && this.listener != null) {
                // Clears the listener, then registers the remaining events again, OR-ed together.
                // With none left, it stays cleared.
                this.telephonyManager.listen(this.listener, PhoneStateListener.LISTEN_NONE);

                this.telephonyManager.listen(this.listener, combinedEvents());
            }
        }
    }

    public void unregisterObserver() {
        if (telephonyManager != null && this.listener != null) {
            telephonyManager.listen(this.listener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private int combinedEvents() {
        // Starts from LISTEN_NONE (0) and ORs in every non-null recorded flag, e.g. a list holding
        // only 16384 yields 16384 and an empty list yields 0.
        int events = PhoneStateListener.LISTEN_NONE;
        for (Integer event : this.registeredPhoneStateEvents) {
            if (event != null) events |= event;
        }
        return events;
    }

    private TelephonyManager getTelephonyManager() {
        TelephonyManager result = null;

        // A null context leaves the TelephonyManager null, which each listen call checks first.
        if (this.context != null) {
            result = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        return result;
    }

    private void sendMessage(String msgKey, String paramKey, String paramValue) {
        Intent intent = new Intent(msgKey);
        intent.putExtra(paramKey, paramValue);

        // LocalBroadcastManager delivers only to receivers registered with it inside this process,
        // not system-wide.
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

}
