package com.tm.util;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.LevelListener;
import com.tm.storage.prefs.Prefs;
import com.tm.system.SystemInfo;

public class OptInOutHandler implements LevelListener {

	private enum OptState {
		OPT_IN,
		OPT_OUT,
		UNKNOWN
	}

	/**
	 * Written to Prefs as the opt-in and the opt-out state respectively.
	 */
	private final int version = 1;
	private final int defaultValue = 0;

	public void initOptIn() {
		OptState timestampEntry = getOptState();
		// Only a state that was never set triggers the default opt-in. A stored opt-out is kept.
		if (timestampEntry == OptState.UNKNOWN && CoreMediator.getClientConfig().isOptInByDefault() == true) {
			optInNow();
		}
	}

	//Store the opt-in state unless already opted in
	public void optInNow() {
		if (!isOptedIn()) {
			Prefs.setOptInState(version);
		}
	}

	//Store the opt-out state if currently opted in
	public void optOutNow() {
		if (isOptedIn()) {
			Prefs.setOptInState(defaultValue);
		}
	}

	//Sends the opt-in message once no opt-in timestamp is stored yet
	public void sendInitialMessage() {
		long stored = Prefs.getOptInTimestamp();
		// A negative value means no timestamp. sendStatusTo writes -1, which re-arms this message.
		if (stored < 0) {
			long uploadTime = SystemInfo.getCurrentTimestamp();
			String msg = formatMessage(1, uploadTime, 0);
			CoreMediator.getInstance().sendOptInMessage(msg);
			Prefs.setOptInTimestamp(uploadTime);
		}
	}

	//Sends the opt-out message without a listener
	public void sendStatus() {
		sendStatusTo(null);
	}

	//Sends the opt-out message and resets the stored timestamp
	public void sendStatusTo(Settable listener) {
		long uploadTime = SystemInfo.getCurrentTimestamp();
		// Opt-out messages carry count 0 and an opt-in time of 0.
		String msg = formatMessage(0, 0, uploadTime);
		CoreMediator.getInstance().sendOptOutMessage(msg, listener);
		//Reset marker
		Prefs.setOptInTimestamp(-1);
	}

	/**
	 * Format is OptInOut{count|in|out} with both times as hex from DateHelper.
	 */
	private static String formatMessage(int optedInCount, long inTimeStamp, long outTimestamp) {
		return "OptInOut{" + optedInCount + "|" + DateHelper.formatHexTime(inTimeStamp) + "|" + DateHelper.formatHexTime(outTimestamp) + "}";
	}

	public static boolean isOptedIn() {
		Boolean optedIn = Prefs.getOptInState();
		return optedIn != null && optedIn == true;
	}

	private static OptState getOptState() {
		Boolean optedIn = Prefs.getOptInState();
		if (optedIn == null) {
			return OptState.UNKNOWN;
		} else if (optedIn == true) {
			return OptState.OPT_IN;
		} else {
			return OptState.OPT_OUT;
		}
	}

	@Override
	public void onLevelRangeChanged(int previousLevel, int newLevel) {
		// Only changes that start below 724 refresh the timestamp. The new level is not examined.
		if (previousLevel < 724) {
			Prefs.setOptInTimestamp(SystemInfo.getCurrentTimestamp());
		}
	}

	@Override
	public void onLevelChanged(int newLevel) {
	}
}
