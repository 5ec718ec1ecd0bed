package com.tm.monitoring;

/**
 * A part of the engine that writes its own block into the messages sent to the server: its tag,
 * the header of its block and an optional callback that appends data when a message is sent.
 */
public interface TMMessage {

	String getTag();

	String getHeader();

	CallBack getCallBack();

	/** Appends data to a block at sending time. */
	interface CallBack {
		String onSend();
	}
}
