package com.tm.prefs.local;

/** Counts of the messages sent to the server: their number and how many succeeded, failed or were dropped. */
public class TxCounter {
	public int iMessageNumber;
	public int iMessagesSuccess;
	public int iMessagesFailed;
	public int iMessagesDropped;
}
