/*
 * Shared byte constants for a single and a doubled line break.
 */
package com.tm.util;

public class LineSeparators
{
	public static final byte[] CRLF = {0x0D, 0x0A}; // "\r\n"
	public static final byte[] DOUBLE_CRLF = {0x0D, 0x0A, 0x0D, 0x0A}; // "\r\n\r\n"
}
