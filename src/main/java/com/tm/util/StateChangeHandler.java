/*
 * Reacts to level callbacks by flipping two preference flags; a level range change also runs the
 * upgrade steps from the old level to the new one.
 */
package com.tm.util;

import com.tm.PreferenceStore;
import com.tm.monitoring.LevelListener;

public class StateChangeHandler implements LevelListener {
	@Override
	public void onLevelChanged(int level) {
		PreferenceStore.setShowWhatsNew(false);
		PreferenceStore.setWizardShow(true);
	}

	@Override
	public void onLevelRangeChanged(int fromLevel, int toLevel) {
		PreferenceStore.setShowWhatsNew(true);
		PreferenceStore.setWizardShow(false);

		new VersionUpgradeHandler().upgrade(fromLevel, toLevel);
	}
}
