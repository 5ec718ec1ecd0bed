package com.tm.privacy;

/**
 * What the private keys mode sends with the measurements: the user's number and which ids.
 */
public class PrivateKeysArgs {

	public enum Mode {
		USER_ONLY
	}

	public enum State {
		OFF, ON, UPDATED
	}

	public String msisdn = "";

	public boolean includeSubscriberIds;

	public boolean includeDeviceIds;

	public boolean includeNumber;

	public State state = State.OFF;

	Mode mode = Mode.USER_ONLY;

	/**
	 * The record sent to the server, in the key{value} form of the other records.
	 */
	String toRecord() {
		final StringBuilder sb = new StringBuilder("PrivateKeys{");
		sb.append("mode{").append(mode.ordinal()).append('}');
		sb.append("state{").append(state.ordinal()).append('}');
		sb.append("sub{").append(includeSubscriberIds ? 1 : 0).append('}');
		sb.append("dev{").append(includeDeviceIds ? 1 : 0).append('}');
		sb.append("num{").append(includeNumber ? msisdn : "").append('}');
		return sb.append('}').toString();
	}
}
