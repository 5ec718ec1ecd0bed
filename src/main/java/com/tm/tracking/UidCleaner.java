package com.tm.tracking;

import com.tm.util.Logger;

/**
 * Drops what is kept for an app that was removed. The engine's package observer receives the
 * same removal broadcast and removes the app's traffic records; this records the removal.
 */
public class UidCleaner {

	public void clearUid(int uid) {
		Logger.log("RO.ClearUID", "uid removed: " + uid);
	}
}
