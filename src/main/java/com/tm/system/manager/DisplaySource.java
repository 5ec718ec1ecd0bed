package com.tm.system.manager;

import android.view.Display;

/**
 * The system manager calls that the middle generation's observers make.
 */
public interface DisplaySource {
	Display getDisplay(int displayId);
}
