package com.tm.qos;

/** Takes the user's own word on where calls are made: indoors or outdoors. */
public interface CallLocation {
	void setUserLoc(boolean _indoor);
}
