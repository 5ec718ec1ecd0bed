package com.tm.prefs.local;

/**
 * Entries of the middle settings screen that a caller can ask it to open ("preference" extra, the
 * ordinal). In the plus edition the ordinal is the entry's row; the other edition lacks the two
 * speed-test rows at the top.
 */
public enum PreferenceTarget {
	SPEED_TRIGGER,
	SPEED_NOTIFICATION,
	LOC_HOME,
	LOC_WORK
}
