package com.tm.monitoring;

import android.os.Bundle;

public class EngineEvent {
	EventType type;
	int typeOrdinal;
	Bundle data;
	
	public EngineEvent(EventType t){
		this.type=t;
		// Cached ordinal, which changes if EventType constants are reordered.
		typeOrdinal=type.ordinal();
		data=null;
	}
	
	public EngineEvent(EventType t, Bundle extra){
		this.type=t;
		typeOrdinal=type.ordinal();
		data=extra;
	}
	
	public enum EventType {TIME_EVENT, REDIALING_EVENT};


}
