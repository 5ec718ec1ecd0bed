/*
 * Emits a local broadcast with the current time in milliseconds about every cycleTimespan (1000
 * ms) while registered. registerObserver posts a delayed message, and handleMessage broadcasts and
 * posts the next one. This forms a self-repeating chain that unregisterObserver ends by removing
 * the pending message.
 */
package com.evnedex.tmcore.hidden;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

public class ROHiddenTestObserver implements Handler.Callback{
	
	protected String TAG = "RO.HIDDEN.TEST.OBSERVER";
	
	private Handler mHandler;
	private final int TEST_NEW_CYCLE = 1;
		
    private final String RO_HIDDEN_TEST_CHANGED_ACTION = "com.ro.tmc.tc";
    private final String EXTRA_TEST_INFO = "EXTRA_TEST_INFO";
    
	private Context context = null;
    
    private long cycleTimespan = 1000l;
       
    public ROHiddenTestObserver(Context context) {
    	// Handler(Callback) binds to the constructing thread's Looper, so this object must be
    	// created on a thread that has one, and messages run there.
    	this.mHandler = new Handler(this);
    	this.cycleTimespan = 1000l; //Frequency [ms]
    	this.context = context;
    }

	@Override
	public boolean handleMessage(Message msg) {
		try {
			if (msg != null) {
				switch (msg.what) {
					case TEST_NEW_CYCLE:
						sendMessage(RO_HIDDEN_TEST_CHANGED_ACTION, EXTRA_TEST_INFO, System.currentTimeMillis());
						mHandler.sendEmptyMessageDelayed(TEST_NEW_CYCLE, cycleTimespan);
						break;
					default:
				}
			}
		} catch(Exception ex) {
		}
		return false;
	}
	
	public void registerObserver() {
		if(this.mHandler != null) {
			// Each call starts its own chain, so calling it twice gives two broadcasts per cycle
			// until unregisterObserver removes all pending TEST_NEW_CYCLE messages.
			this.mHandler.sendEmptyMessageDelayed(TEST_NEW_CYCLE, cycleTimespan);
		}
	}
	
    public void unregisterObserver() {
        if (this.mHandler != null) {
        	this.mHandler.removeMessages(TEST_NEW_CYCLE);
        }
    }
    
    private void sendMessage(String msgKey, String paramKey, long paramValue) {
        Intent intent = new Intent(msgKey);
        intent.putExtra(paramKey, paramValue);

        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

}
