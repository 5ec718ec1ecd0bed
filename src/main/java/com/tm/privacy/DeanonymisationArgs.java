package com.tm.privacy;

/**
 * The private keys that the user turns on for himself.
 */
public class DeanonymisationArgs extends PrivateKeysArgs {

	public DeanonymisationArgs() {
		mode = Mode.USER_ONLY;
	}
}
