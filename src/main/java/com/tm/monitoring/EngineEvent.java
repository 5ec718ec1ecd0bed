package com.tm.monitoring;

import android.os.Bundle;

public class EngineEvent {
	EventType type;
	int typeOrdinal;
	// the message code and rule id the event engine uses
	final int id;
	Bundle data;
	
	public EngineEvent(EventType t){
		this.type=t;
		// Cached ordinal, which changes if EventType constants are reordered.
		typeOrdinal=type.ordinal();
		id=typeOrdinal;
		data=null;
	}
	
	public EngineEvent(EventType t, Bundle extra){
		this.type=t;
		typeOrdinal=type.ordinal();
		id=typeOrdinal;
		data=extra;
	}
	
	public enum EventType {TIME_EVENT, REDIALING_EVENT};


}
