/*
 * Callbacks for a single level value and for a range of levels.
 */
package com.tm.monitoring;

public interface  LevelListener {
	void onLevelChanged(int level);

	void onLevelRangeChanged(int levelFrom, int levelTo);
}
