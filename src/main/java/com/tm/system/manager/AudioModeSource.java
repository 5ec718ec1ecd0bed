package com.tm.system.manager;

/**
 * The system manager calls that the middle generation's observers make.
 */
public interface AudioModeSource {
	int getMode();
}
